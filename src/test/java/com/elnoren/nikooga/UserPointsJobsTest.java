/*
 * Drives the app's sign-in reward, points screen, lucky-draw wheel, prize history and invite QR
 * screen through Robolectric activities against the shared test server, then checks both the views
 * and the server's stored user record. Each test first signs a fresh user in through the base
 * helpers, starts screens with start(), follows the activity the app launches with next() or
 * nextIntent(), and waits for asynchronous replies with waitFor, toast() or message().
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LuckView;
import com.elnoren.customclass.User;
import com.elnoren.pullrefresh.XListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.UserApi;

/** Jobs 15 to 20: daily sign-in, points, the lucky draw, prizes and the invite QR code. */
public class UserPointsJobsTest extends UserTestBase {

	@Test
	public void dailySignInAddsPointsOnceADayShownInMyPoints() {
		// The returned record is the server's own copy, so reading u.points later shows the
		// balance the server holds, not what the app displays.
		Store.User u = signInUser();
		// Both main screens are built before any sign-in, so each starts with the daily label
		// showing; the second one plays a screen left open from before the first sign-in.
		RemindActivity main = start(RemindActivity.class), earlier = start(RemindActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.remind_tvdaily).getVisibility());
		click(main, R.id.remind_tvdaily);
		// toast() also resets the recorded toasts, so the refusal checked below cannot be matched
		// by this earlier toast.
		toast("签到成功，用户积分+10");
		assertEquals(View.GONE, main.findViewById(R.id.remind_tvdaily).getVisibility());
		assertTrue(com.elnoren.customclass.User.getInstance(app()).signedDaily);
		// The assertion holds only if a new user starts at zero points and one sign-in adds
		// exactly DAILY_POINTS.
		assertEquals(UserApi.DAILY_POINTS, u.points);
		// a main screen that still shows the label: the second sign-in is refused (166)
		click(earlier, R.id.remind_tvdaily);
		toast("今天已经签到过了");
		// Even a refused sign-in hides the label on that stale screen.
		assertEquals(View.GONE, earlier.findViewById(R.id.remind_tvdaily).getVisibility());
		// The balance is unchanged, so the server credited the day only once.
		assertEquals(UserApi.DAILY_POINTS, u.points);

		UserActivity ua = start(UserActivity.class);
		click(ua, R.id.user_btn_luck);
		// next() builds MyPointActivity from the intent the user screen actually sent, so any
		// extras it passes are kept.
		MyPointActivity mp = next(MyPointActivity.class);
		// The points load asynchronously, so the label is polled until it reads 10, one daily
		// reward.
		waitFor(() -> text(mp, R.id.mypoint_tvpoint).equals("我的积分\t\t10"));
	}

	@Test
	public void aUserReadFromPreferencesWithoutAPostListKeepsTodaysSignIn() throws Exception {
		signInUser();
		// With the saved post list gone, the user must be rebuilt from the remaining preference
		// keys alone.
		prefs().edit().remove("postStr").commit();
		freshProcess(); // the app starts again from the preferences
		RemindActivity main = start(RemindActivity.class);
		click(main, R.id.remind_tvdaily);
		toast("签到成功，用户积分+10");
		// The singleton read after the restart still records today's sign-in.
		assertTrue(User.getInstance(app()).signedDaily);
	}

	@Test
	public void aWheelOfSevenPrizesIsDrawnAllRound() {
		LuckView wheel = new LuckView(app());
		// Every slice uses Color.GREEN, the colour the final pixel check expects.
		for (int i = 0; i < 7; i++)
			wheel.addItem("" + i, "奖品" + i, null, Color.GREEN, Color.WHITE, 20, 0);
		wheel.show(true);
		// Exact 400 by 400 specs put the wheel's centre at (200, 200).
		wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 400, 400);
		Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(b));
		// Seven slices of 360/7, about 51.4 degrees each, make the last one span about 308.6 to
		// 360 degrees when the first starts at 0.
		double last = Math.toRadians(358.5); // inside the seventh slice, just before the first
		// At radius 100 the point is x = 200 + 100·cos(358.5°) ≈ 299.97 and y = 200 +
		// 100·sin(358.5°) ≈ 197.38, truncated to (299, 197); a green pixel there shows the slices
		// cover the full circle with no gap before the first.
		assertEquals(Color.GREEN, b.getPixel((int) (200 + 100 * Math.cos(last)), (int) (200 + 100 * Math.sin(last))));
	}

	@Test
	public void luckyDrawFromThePointsItemOfTheMainGrid() throws Exception {
		Store.User u = signInUser();
		RemindActivity main = start(RemindActivity.class);
		GridView grid = main.findViewById(R.id.remind_gridview);
		// getView builds the cell and performClick fires the cell's own listener rather than the
		// GridView's item-click path.
		grid.getAdapter().getView(12, null, grid).performClick(); // 积分活动
		LuckActivity l = next(LuckActivity.class);
		JSONObject game = server.users.data.getJSONObject("game");
		// The rule text comes from the server's game data, so it is polled until the reply has
		// been applied.
		waitFor(() -> text(l, R.id.luck_tvrule).equals(game.optString("description")));
		// The wheel is expected to hold 6 prizes from that game.
		assertEquals(6, ((LuckView) l.findViewById(R.id.luck_lv)).getItems().size());
		click(l, R.id.id_start_btn);
		// A new user's balance is below the 10-point cost, so the draw is refused with a toast.
		toast("积分不足，每次抽奖需要10积分");

		// The balance is set on the server record, which the next draw reads.
		u.points = 30;
		click(l, R.id.id_start_btn);
		// message() waits for the win dialog and returns its text, the description of the prize
		// drawn.
		String won = message();
		JSONArray prizes = game.getJSONArray("prizes");
		int got = -1;
		for (int i = 0; i < prizes.length(); i++)
			if (prizes.getJSONObject(i).getString("description").equals(won))
				got = i;
		// The cost is taken and the prize's points added; a prize worth 5 gives 30 - 10 + 5 = 25,
		// and one without "points" gives optInt 0, so 20.
		assertEquals(30 - 10 + prizes.getJSONObject(got).optInt("points"), u.points);
		// OK closes the win dialog so the prize button below can be clicked.
		answer(true);
		click(l, R.id.luck_btnprize);
		nextIntent(MyPrizeActivity.class);
	}

	@Test
	public void myPrizesShowTenAtATimeOrNone() throws Exception {
		Store.User u = signInUser();
		MyPrizeActivity p = start(MyPrizeActivity.class);
		// A user without history sees the empty label once the list request finishes.
		waitFor(() -> p.findViewById(R.id.myprize_list_tvempty).getVisibility() == View.VISIBLE);

		for (int i = 0; i < 12; i++) {
			long id = server.store.nextId();
			server.users.history.add(new JSONObject().put("id", id).put("idStr", "" + id).put("prize", "奖品" + i)
					.put("created", "2024-05-0" + (i % 9 + 1) + "T08:00:00+08:00").put("imageUrl", Consts.HttpHostName2 + "/files/prize_1.png")
					.put("userIdStr", u.idStr));
		}
		// A new screen is started because the first one has already loaded the empty list.
		MyPrizeActivity q = start(MyPrizeActivity.class);
		XListView lv = q.findViewById(R.id.myprize_lv);
		// XListView wraps its adapter with header and footer rows, so
		// getWrappedAdapter().getCount() counts only prize rows.
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		// The first page holds 10 of the 12 prizes.
		waitFor(() -> a.getWrappedAdapter().getCount() == 10);
		// The check expects one header row at position 0, so position 1 is the first prize row,
		// and that row is the last prize added.
		assertEquals("奖品11", ((android.widget.TextView) a.getView(1, null, lv).findViewById(R.id.prize_item_name)).getText().toString());
		// The last adapter position is the footer, which loads the next page when clicked.
		a.getView(a.getCount() - 1, null, lv).performClick(); // the "more" footer
		// The second page adds the remaining 2 rows, making 12.
		waitFor(() -> a.getWrappedAdapter().getCount() == 12);
		assertEquals(View.GONE, q.findViewById(R.id.myprize_list_tvempty).getVisibility());
	}

	@Test
	public void inviteQrCodeIsCopiedAndSharedToWeChatAndQQ() throws Exception {
		Store.User u = signInUser();
		UserActivity ua = start(UserActivity.class);
		click(ua, R.id.user_btn_qrcode);
		QRCodeActivity q = next(QRCodeActivity.class);
		assertEquals(u.invCode, text(q, R.id.qrcode_tvcode));
		// The QR image for Android must decode to the download address of the app's APK.
		assertEquals(Consts.HttpHostName + "/nikooga.apk", decode(q, R.id.qrcode_ivandroid));
		click(q, R.id.qrcode_tvcopy);
		toast("已经复制到剪切板");
		assertEquals(u.invCode, ((ClipboardManager) q.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// The share dialog lists three targets: items 0 and 1 send to WeChat, item 2 to QQ.
		for (int item = 0; item < 3; item++) {
			click(q, R.id.qrcode_ivshare);
			ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv);
			// The position and the id are both passed as item.
			choices.performItemClick(choices.getAdapter().getView(item, null, choices), item, item);
			if (item < 2) {
				// WXAPIFactory.lastReq holds the request most recently sent to WeChat.
				SendMessageToWX.Req r = WXAPIFactory.lastReq;
				// Item 0 shares to a chat session and item 1 to the timeline.
				assertEquals(item == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, r.scene);
				Bitmap shared = BitmapFactory.decodeFile(((WXImageObject) r.message.mediaObject).imagePath);
				// The shared image is saved at 450 pixels wide and sent by path, with a non-empty
				// thumbnail alongside.
				assertEquals(450, shared.getWidth());
				assertTrue(r.message.thumbData.length > 0);
			} else
				assertEquals(((WXImageObject) WXAPIFactory.lastReq.message.mediaObject).imagePath,
						Tencent.lastShareParams.getString("imageLocalUrl"));
		}
	}

	/**
	 * Reads the bitmap of the given ImageView and returns the text of the barcode ZXing finds in
	 * it; MultiFormatReader.decode throws if no code is recognised.
	 */
	private static String decode(QRCodeActivity q, int id) throws Exception {
		Bitmap b = ((BitmapDrawable) ((ImageView) q.findViewById(id)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		// getPixels fills the array row by row in ARGB ints, with a stride of one bitmap width.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))))
				.getText();
	}
}

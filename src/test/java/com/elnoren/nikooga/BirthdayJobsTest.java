/*
 * Tests the birthday features through Robolectric-driven activities: which birthdays the main
 * screen shows, how the birthday list filters and refreshes, adding and editing a contact,
 * deleting and restoring contacts, and sending wishes. Each test first calls signInTemporaryUser,
 * then builds contacts either only in the local table (local) or on the server as well (both). It
 * then drives the screens through their views, dialogs and menus. The results are checked in three
 * places: the started intents, the rows read back through db(), and the server copy read through
 * onServer by uuid. Background work is awaited with waitFor, waitIdle or waitTasks before anything
 * is asserted.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.db.Contact;
import com.elnoren.dialog.MyDateHelper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** Birthdays on the main screen, the birthday list, and deleting and restoring contacts. */
public class BirthdayJobsTest extends ContactTestBase {

	@Test
	public void mainScreenShowsUpcomingBirthdaysSoonestFirst() {
		signInTemporaryUser();
		Activity main = start(RemindActivity.class, null);
		// a temporary user who never opened birthday management sees no birthday section
		assertEquals(View.GONE, main.findViewById(R.id.remind_birthday_body).getVisibility());
		main.finish();

		// Setting "setbirthday" makes the section eligible to show, so the next launch can display
		// the contacts created below.
		MySharedPreferences.getInstance(app()).edit().putBoolean("setbirthday", true).commit();
		Calendar g = inDays(5);
		local("阳历五天", false, 1990, g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH), 10);
		Calendar t = Calendar.getInstance();
		// convertSolar2Lunar takes day, month (1-based, hence the +1) and year. The array is read
		// back with the day at index 0, the month at index 1 and the leap flag at index 3.
		int[] l = MyDateHelper.convertSolar2Lunar(t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.MONTH) + 1, t.get(Calendar.YEAR));
		// A year of -1 gives no age, which is why the first row shows "过生日" with no number of
		// years.
		Contact today = local("农历今天", true, -1, l[1], l[0], 0);
		// The leap flag must match today's lunar month, or the lunar birthday would not fall on
		// today.
		today.setIsLeap(l[3] == 1);
		db().update(today);
		Calendar far = inDays(20);
		local("二十天后", false, 1980, far.get(Calendar.MONTH) + 1, far.get(Calendar.DAY_OF_MONTH), 10);
		Calendar g3 = inDays(3);
		local("提前一天", false, 2000, g3.get(Calendar.MONTH) + 1, g3.get(Calendar.DAY_OF_MONTH), 1);

		// Launched again so the section is built after the preference and the contacts exist.
		main = start(RemindActivity.class, null);
		final ViewGroup ll = main.findViewById(R.id.remind_llbirthday);
		// Rows are added asynchronously, so the test waits for more than one child before reading
		// them.
		waitFor(() -> ll.getChildCount() > 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.remind_birthday_body).getVisibility());
		// Of the four contacts, only the two whose distance is within their last local argument
		// appear: today with 10, and five days with 10. Twenty days with 10 and three days with 1
		// are left out. Today's birthday sorts ahead of the one in five days.
		assertEquals(List.of("农历今天", "阳历五天"), names(ll));
		assertEquals(3, ll.getChildCount()); // a divider between the two rows
		View first = ll.getChildAt(0), second = ll.getChildAt(2);
		assertEquals("今", text(first, R.id.birthday_contact_item_tvdays));
		assertEquals("过生日", text(first, R.id.birthday_contact_item_tvage));
		assertEquals((l[3] == 1 ? "闰" : "") + MyDateHelper.getChinaMonth(l[1]) + MyDateHelper.getChinaDay(l[0]),
				text(first, R.id.birthday_contact_item_tvbirthday));
		assertEquals("5", text(second, R.id.birthday_contact_item_tvdays));
		// The age is the year of the coming birthday minus the birth year. For example, a birthday
		// falling in 2025 reads "后过35岁生日".
		assertEquals("后过" + (g.get(Calendar.YEAR) - 1990) + "岁生日", text(second, R.id.birthday_contact_item_tvage));
		assertEquals((g.get(Calendar.MONTH) + 1) + "月" + g.get(Calendar.DAY_OF_MONTH) + "日", text(second, R.id.birthday_contact_item_tvbirthday));

		// Tapping a main-screen row opens the contact read-only, identified by its database id.
		second.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AddContactActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isReadOnly", false));
		assertEquals("阳历五天", db().findById(open.getLongExtra("id", -1), Contact.class).getName());

		// a main screen closed before its birthdays are loaded
		CountDownLatch hold = holdTasks();
		// The activity is set up and destroyed while tasks are held. Releasing the latch lets the
		// pending load finish against a destroyed screen, and the test passes only if that raises
		// nothing.
		Robolectric.buildActivity(RemindActivity.class).setup().destroy();
		hold.countDown();
		waitTasks();
	}

	@Test
	public void birthdayListFiltersByPinyinLetterAndRefreshes() {
		signInTemporaryUser();
		Calendar a = inDays(10), b = inDays(2);
		local("李四", false, 1985, a.get(Calendar.MONTH) + 1, a.get(Calendar.DAY_OF_MONTH), 10);
		// A year of -1 still shows a row, just without an age.
		local("王五", false, -1, b.get(Calendar.MONTH) + 1, b.get(Calendar.DAY_OF_MONTH), 10);
		// Month and day 0 mean no birthday is set. This row sorts after the dated ones and belongs
		// under "#" because its name starts with a digit.
		local("1号", true, -1, 0, 0, 10);
		BirthdayActivity list = openList(null);
		// Sorted by days to the next birthday: two days, then ten, then the undated contact last.
		assertEquals(List.of("王五", "李四", "1号"), listNames());
		ListView lv = list.findViewById(R.id.birthday_list_listview);
		// Position 3 is the third contact, "1号", because adapter position 0 is the header.
		View noDate = lv.getAdapter().getView(3, null, lv); // row 0 is the pull-to-refresh header
		assertEquals("请设置", text(noDate, R.id.birthday_contact_item_tvbirthday));
		assertEquals(View.INVISIBLE, noDate.findViewById(R.id.birthday_contact_item_tvdays).getVisibility());

		// the side bar: "★", A..Z, "#" from top to bottom
		View bar = list.findViewById(R.id.birthday_slidebar);
		// The bar is measured at exactly 560 pixels for 28 entries (★, 26 letters, #), so each
		// entry is 20 pixels tall.
		bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 40, 560);
		// y = 20 * 12 + 10 = 250 lies in slot 12. Counting ★ as 0 and A as 1, slot 12 is L, so
		// only 李四 (pinyin initial L) remains.
		touch(bar, MotionEvent.ACTION_DOWN, 20 * 12 + 10); // L
		assertEquals("L", ((TextView) list.findViewById(R.id.birthday_float_letter)).getText().toString());
		waitFor(() -> listNames().equals(List.of("李四")));
		touch(bar, MotionEvent.ACTION_MOVE, 20 * 27 + 10); // #
		waitFor(() -> listNames().equals(List.of("1号")));
		// Slot 6 is F, and no contact starts with it, so the list empties and the empty bar shows.
		touch(bar, MotionEvent.ACTION_MOVE, 20 * 6 + 10); // F: nobody
		waitFor(() -> listNames().isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.birthday_emptybar).getVisibility());
		// Returning to slot 0 (★) and lifting the finger shows all three contacts again.
		touch(bar, MotionEvent.ACTION_MOVE, 10); // ★
		touch(bar, MotionEvent.ACTION_UP, 10);
		waitFor(() -> listNames().size() == 3);

		// a contact stored meanwhile shows after a pull to refresh
		local("赵六", false, -1, b.get(Calendar.MONTH) + 1, b.get(Calendar.DAY_OF_MONTH), 10);
		// Dragging the list from y 10 to 600 pulls the header far enough to trigger a reload from
		// the local table.
		touch(lv, MotionEvent.ACTION_DOWN, 10);
		touch(lv, MotionEvent.ACTION_MOVE, 300);
		touch(lv, MotionEvent.ACTION_MOVE, 600);
		touch(lv, MotionEvent.ACTION_UP, 600);
		waitFor(() -> listNames().size() == 4);
		// 赵六 has the same date as 王五, so it sorts right after it at index 1.
		assertEquals("赵六", listNames().get(1));

		// a tap opens the contact for editing
		lv.performItemClick(null, 1, 1);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(AddContactActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("王五", db().findById(edit.getLongExtra("id", -1), Contact.class).getName());
		assertFalse(edit.getBooleanExtra("isReadOnly", false));
	}

	@Test
	public void firstVisitWithNoContactsOffersImportAndAddMenu() {
		signInTemporaryUser();
		RemindActivity main = start(RemindActivity.class, null);
		ViewGroup grid = main.findViewById(R.id.remind_gridview);
		((android.widget.GridView) grid).getAdapter().getView(0, null, grid).performClick(); // 生日管家
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("importContact", false));
		// Visiting the birthday entry records the preference that later makes the main-screen
		// section eligible.
		assertTrue(MySharedPreferences.getInstance(app()).contains("setbirthday"));

		// Started with the same intent, so the import offer is shown in a dialog as soon as the
		// list opens.
		BirthdayActivity list = openList(intent);
		assertEquals(View.VISIBLE, list.findViewById(R.id.birthday_emptybar).getVisibility());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否马上从通讯录导入联系人生日？", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		// Accepting the dialog opens the address-book contact screen.
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		assertEquals(ContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.findViewById(R.id.birthday_tvadd).performClick();
		// Menu item 0 adds a contact by hand.
		tapMenu(0);
		assertEquals(AddContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The hardware menu key opens the same menu; its item 1 imports from the address book.
		list.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
		tapMenu(1);
		assertEquals(ContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addContactWithLeapLunarBirthdayAndAvatarThenEdit() throws Exception {
		signInTemporaryUser();
		AddContactActivity add = start(AddContactActivity.class, null);
		((EditText) add.findViewById(R.id.addcontact_edtname)).setText("小明");
		((EditText) add.findViewById(R.id.addcontact_edtmobile)).setText("13800001111");
		// One tap on the gender field turns it to 男.
		add.findViewById(R.id.addcontact_edtgender).performClick();
		assertEquals("男", ((EditText) add.findViewById(R.id.addcontact_edtgender)).getText().toString());

		// birthday: lunar (the default) 2023, leap second month, 15th
		add.findViewById(R.id.addcontact_edtbirthday).performClick();
		Dialog date = ShadowDialog.getLatestDialog();
		NumberPicker y = date.findViewById(R.id.numpicker_year);
		// The year is chosen by its label because its index depends on the picker's range.
		pick(date, R.id.numpicker_year, indexOf(y, "2023年"));
		pick(date, R.id.numpicker_month, indexOf(date.findViewById(R.id.numpicker_month), "闰二月"));
		// The day picker is 0-based, so index 14 selects the 15th, shown as 十五.
		pick(date, R.id.numpicker_date, 14);
		date.findViewById(R.id.datapicker_btnok).performClick();
		assertEquals("农历2023年闰二月十五", ((EditText) add.findViewById(R.id.addcontact_edtbirthday)).getText().toString());

		add.findViewById(R.id.addcontact_edtsetting).performClick();
		// Menu item 2 sets a three-day reminder.
		tapMenu(2);
		assertEquals("提前3天提醒", ((EditText) add.findViewById(R.id.addcontact_edtsetting)).getText().toString());

		// avatar: a photo taken, cropped to its centre square
		add.findViewById(R.id.addcontact_ivimg).performClick();
		// The avatar tap starts the crop screen for a result, and that same intent is used to
		// deliver the result back at the end.
		Intent toCrop = shadowOf(add).getNextStartedActivityForResult().intent;
		CropPictureActivity crop = start(CropPictureActivity.class, toCrop);
		crop.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
		// A 200 by 120 photo is returned from the camera. Its centre square is 120 by 120, so the
		// crop's width equals the shorter side.
		Bitmap photo = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
		shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Child 1 of the content view is the preview overlay added after the photo, and its child
		// 1 is the confirm button.
		ViewGroup preview = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(1);
		preview.getChildAt(1).performClick(); // 确定
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(120, ((Bitmap) shadowOf(crop).getResultIntent().getParcelableExtra("imgData")).getWidth());
		shadowOf(add).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		add.findViewById(R.id.addcontact_btnok).performClick();
		// Saving runs in the background; the screen finishes only after the server accepts.
		waitFor(add::isFinishing);
		List<Contact> saved = db().findAll(Contact.class);
		assertEquals(1, saved.size());
		Contact c = saved.get(0);
		JSONObject s = onServer(c.getUuid());
		assertEquals("小明", s.getString("name"));
		assertEquals("13800001111", s.getString("mobile"));
		assertEquals("男", s.getString("gender"));
		assertEquals(2023, s.getInt("birthdayYear"));
		// On the server a leap month is stored as a negative month: leap second month becomes -2.
		// Locally it is stored as month 2 with the leap flag set.
		assertEquals(-2, s.getInt("birthdayMonth"));
		assertEquals(15, s.getInt("birthdayDay"));
		assertEquals(1, s.getInt("isLunar"));
		assertEquals(3, s.getInt("aheadDays"));
		// The avatar was uploaded, so the server holds a URL while the local row keeps the photo
		// file path.
		assertTrue(s.getString("avatarUrl").startsWith("http"));
		assertTrue(c.getIsLunar() && c.getIsLeap() && c.getBirthmonth() == 2 && c.getBirthday() == 15 && c.getBirthyear() == 2023);
		assertTrue(new java.io.File(c.getPhoto()).exists());
		// The portrait-changed flag is cleared once the photo has been uploaded.
		assertFalse(c.getPortraitChanged());
		assertTrue(broadcastSent("com.elnoren.nikooga.BIRTHDAYRECEIVER"));

		// edit: the stored values show, a change is saved on the server and in the same row
		Intent edit = new Intent(app(), AddContactActivity.class).putExtra("id", c.getId());
		AddContactActivity ed = start(AddContactActivity.class, edit);
		assertEquals("农历2023年闰二月十五", ((EditText) ed.findViewById(R.id.addcontact_edtbirthday)).getText().toString());
		assertEquals("提前3天提醒", ((EditText) ed.findViewById(R.id.addcontact_edtsetting)).getText().toString());
		assertEquals("13800001111", ((EditText) ed.findViewById(R.id.addcontact_edtmobile)).getText().toString());
		((EditText) ed.findViewById(R.id.addcontact_edtname)).setText("小明明");
		ed.findViewById(R.id.addcontact_btnok).performClick();
		waitFor(ed::isFinishing);
		assertEquals("小明明", onServer(c.getUuid()).getString("name"));
		assertEquals(-2, onServer(c.getUuid()).getInt("birthdayMonth"));
		// Still one row: an edit updates the existing contact by id rather than adding one.
		assertEquals(1, db().findAll(Contact.class).size());
		assertEquals("小明明", db().findById(c.getId(), Contact.class).getName());
	}

	@Test
	public void addContactRefusesEmptyNameAndBadMobileAndKeepsNothingOnServerError() throws Exception {
		signInTemporaryUser();
		AddContactActivity add = start(AddContactActivity.class, null);
		add.findViewById(R.id.addcontact_btnok).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addcontact_edtname)).setText("老王");
		((EditText) add.findViewById(R.id.addcontact_edtmobile)).setText("1234");
		add.findViewById(R.id.addcontact_btnok).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.addcontact_edtmobile)).setText("");

		String token = User.getInstance(app()).Authorization;
		// A wrong token makes the server refuse. The screen stays open and nothing is written
		// locally, shown by the empty table.
		User.getInstance(app()).Authorization = "expired";
		add.findViewById(R.id.addcontact_btnok).performClick();
		waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertTrue(db().findAll(Contact.class).isEmpty());

		// saved with the defaults: 女, ten days ahead, no birthday, a built-in avatar
		User.getInstance(app()).Authorization = token;
		add.findViewById(R.id.addcontact_btnok).performClick();
		waitFor(add::isFinishing);
		Contact c = db().findAll(Contact.class).get(0);
		JSONObject s = onServer(c.getUuid());
		assertEquals("女", s.getString("gender"));
		assertEquals(10, s.getInt("aheadDays"));
		assertEquals(0, s.getInt("birthdayMonth"));
		assertEquals(c.getPhoto(), s.getString("avatarUrl"));
		// Without a chosen image the photo is a small number, below 30, used as-is as the server's
		// avatar value.
		assertTrue(Integer.parseInt(c.getPhoto()) < 30);
	}

	@Test
	public void deleteSelectedContactsOnServerThenLocally() throws Exception {
		signInTemporaryUser();
		Contact a = both("甲", "", false, 1990, 3, 1), b = both("乙", "", false, 1990, 4, 1), c = both("丙", "", false, 1990, 5, 1);
		BirthdayActivity list = openList(null);
		ListView lv = list.findViewById(R.id.birthday_list_listview);
		// The +1 turns list indices into adapter positions, which count the header as row 0.
		int ia = listNames().indexOf("甲") + 1, ic = listNames().indexOf("丙") + 1; // row 0 is the header
		// A long press on the header returns false and does not start delete mode.
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0)); // the header: no delete mode
		assertEquals(View.GONE, list.findViewById(R.id.birthday_lldelete).getVisibility());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, ia, ia);
		assertEquals(View.VISIBLE, list.findViewById(R.id.birthday_lldelete).getVisibility());
		assertEquals("已选择1条", ((TextView) list.findViewById(R.id.birthday_tvselCount)).getText().toString());
		// A second tap on a selected row clears it, leaving nothing selected, so the delete button
		// only shows a toast.
		lv.performItemClick(null, ia, ia); // unselects
		list.findViewById(R.id.birthday_item_tvdelete).performClick();
		assertEquals("请先选中需要删除的项", ShadowToast.getTextOfLatestToast());
		lv.performItemClick(null, ia, ia);
		lv.performItemClick(null, ic, ic);
		list.findViewById(R.id.birthday_item_tvdelete).performClick();
		// BirthdayActivity.mList is read directly as the visible list; one entry left means both
		// deletions finished.
		waitFor(() -> BirthdayActivity.mList.size() == 1);
		assertEquals("乙", BirthdayActivity.mList.get(0).getName());
		assertEquals(View.GONE, list.findViewById(R.id.birthday_lldelete).getVisibility());
		// A deleted contact stays on the server with state -1, and a kept one has state 0.
		// Locally, only the kept row remains.
		assertEquals(-1, onServer(a.getUuid()).getInt("state"));
		assertEquals(-1, onServer(c.getUuid()).getInt("state"));
		assertEquals(0, onServer(b.getUuid()).getInt("state"));
		assertEquals(List.of(b.getId()), ids(db().findAll(Contact.class)));
		assertTrue(broadcastSent("com.elnoren.nikooga.BIRTHDAYRECEIVER"));

		// the server refuses: the error's message shows and the contact stays
		User.getInstance(app()).Authorization = "expired";
		// Position 1 is now 乙, the only contact left.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		list.findViewById(R.id.birthday_item_tvdelete).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("删除失败"));
		// The toast is "删除失败 ," followed by the server's error message.
		assertEquals("删除失败 ,请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db().findAll(Contact.class).size());
	}

	@Test
	public void restoreFromServerReplacesLocalContacts() throws Exception {
		signInTemporaryUser();
		Contact x = both("云端甲", "13900000001", false, 1991, 7, 8);
		// Month -6 on the server means a leap sixth month, restored below as month 6 with the leap
		// flag.
		Contact y = both("云端乙", "", true, 2025, -6, 10); // leap sixth month
		// Clearing only the local table leaves the two server contacts, so a restore has something
		// different to bring back.
		db().deleteAll(Contact.class);
		local("本地丙", false, -1, 1, 1, 10);
		BirthdayActivity list = openList(null);
		assertEquals(List.of("本地丙"), listNames());

		// the server refuses: the local table is kept
		String token = User.getInstance(app()).Authorization;
		User.getInstance(app()).Authorization = "expired";
		list.findViewById(R.id.birthday_tvadd).performClick();
		// Menu item 5 restores the contacts from the server.
		tapMenu(5);
		waitIdle();
		// With a refused request, the local table is not replaced.
		assertEquals(List.of("本地丙"), names(db().findAll(Contact.class)));

		User.getInstance(app()).Authorization = token;
		list.findViewById(R.id.birthday_tvadd).performClick();
		tapMenu(5);
		waitIdle();
		List<Contact> now = db().findAll(Contact.class);
		assertEquals(2, now.size());
		// After the restore the local table holds exactly the server's two contacts; 本地丙 is gone.
		assertTrue(listNames().containsAll(List.of("云端甲", "云端乙")) && listNames().size() == 2);
		Contact ly = find(y);
		assertTrue(ly.getIsLunar() && ly.getIsLeap() && ly.getBirthmonth() == 6 && ly.getBirthday() == 10 && ly.getBirthyear() == 2025);
		assertEquals("13900000001", find(x).getMobile());
		// A successful restore records a last-update time under a key that ends with the user's
		// IDStr.
		assertNotNull(MySharedPreferences.getInstance(app()).getString("lastUpdateTime" + User.getInstance(app()).IDStr, null));
	}

	@Test
	public void viewContactAndSendWishes() throws Exception {
		signInTemporaryUser();
		Calendar g = inDays(4);
		Contact c = local("寿星", false, 1990, g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH), 10);
		c.setMobile("13700001234");
		db().update(c);
		Intent view = new Intent(app(), AddContactActivity.class).putExtra("id", c.getId()).putExtra("isReadOnly", true);
		AddContactActivity a = start(AddContactActivity.class, view);
		// The read-only view shows the days left in its title, disables the fields, and hides the
		// save button and the prompt.
		assertEquals("4天后过生日", ((TextView) a.findViewById(R.id.addcontact_tvtitle)).getText().toString());
		assertFalse(a.findViewById(R.id.addcontact_edtname).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.addcontact_btnok).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.addcontact_tvask).getVisibility());
		assertEquals("公历1990年" + (g.get(Calendar.MONTH) + 1) + "月" + g.get(Calendar.DAY_OF_MONTH) + "日",
				((EditText) a.findViewById(R.id.addcontact_edtbirthday)).getText().toString());

		// WeChat: a text message with the wishes
		a.findViewById(R.id.addcontact_call).performClick();
		tapMenu(0);
		Intent wx = shadowOf(a).getNextStartedActivity();
		// WeChat is started with style 4. The send screen then hides the URL field and shows the
		// wishes text.
		assertEquals(4, wx.getIntExtra("style", 0));
		BirthDayUrlActivity send = start(BirthDayUrlActivity.class, wx);
		assertEquals("微信消息", ((TextView) send.findViewById(R.id.birthdayurl_tvtitle)).getText().toString());
		assertEquals(View.GONE, send.findViewById(R.id.birthdayurl_tvurl).getVisibility());
		String wishes = ((EditText) send.findViewById(R.id.birthdayurl_edtcontent)).getText().toString();
		assertTrue(wishes.endsWith("祝你生日快乐！"));
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		assertEquals(wishes, ((WXTextObject) WXAPIFactory.lastReq.message.mediaObject).text);
		// The message goes as plain text to a single chat scene.
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);
		assertTrue(send.isFinishing());

		// QQ: the text goes to QQ's share screen
		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
		// QQ is registered as a handler for plain-text ACTION_SEND so the share path can find it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), qq);
		a.findViewById(R.id.addcontact_call).performClick();
		tapMenu(1);
		send = start(BirthDayUrlActivity.class, shadowOf(a).getNextStartedActivity());
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		// The send screen starts a chooser, whose EXTRA_INTENT carries the intent aimed at QQ with
		// the wishes.
		Intent target = shadowOf(send).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mobileqq.activity.JumpActivity", target.getComponent().getClassName());
		assertEquals(wishes, target.getStringExtra(Intent.EXTRA_TEXT));

		// SMS to the contact's mobile (the host has no SMS service to choose the SIM: name one)
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		a.findViewById(R.id.addcontact_call).performClick();
		tapMenu(2);
		send = start(BirthDayUrlActivity.class, shadowOf(a).getNextStartedActivity());
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13700001234", sms.getDestinationAddress());
		// The sent text is the wishes with a tab appended.
		assertEquals(wishes + "\t", sms.getText());

		// a call
		a.findViewById(R.id.addcontact_call).performClick();
		tapMenu(3);
		Intent call = shadowOf(a).getNextStartedActivity();
		// The call uses ACTION_CALL with a tel: URI built from the stored mobile.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700001234", call.getDataString());

		// without a mobile number no SMS nor call
		c.setMobile("");
		db().update(c);
		// Reopened so the screen reads the now-empty mobile.
		a = start(AddContactActivity.class, view);
		// Menu items 2 and 3 are SMS and call. Without a mobile, each shows the toast and starts
		// nothing.
		for (int item : new int[] { 2, 3 }) {
			a.findViewById(R.id.addcontact_call).performClick();
			tapMenu(item);
			assertEquals("请先填写正确的手机号", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

}

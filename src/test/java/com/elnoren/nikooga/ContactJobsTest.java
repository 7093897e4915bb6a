/*
 * Robolectric tests of the birthday-contact features, run against the stub server through the
 * helpers of ContactTestBase. The tests cover several paths. One sends a friend a link asking for
 * their birthday, and checks the link request the server recorded and the message handed to the
 * WeChat, QQ or SMS sender. Another imports phone contacts from the PhoneBook provider. Another
 * reviews entries that friends filled in through such a link. Others check the contact and tag
 * syncs that run on sign-in and on the main screen, and the JPush receiver. Several helpers, such
 * as fill, link and post, make the same HTTP calls the app or a browser makes, so the server's
 * state can be arranged directly.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;
import com.elnoren.db.TagCategory;
import com.elnoren.loader.SyncService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Asking friends for birthdays, importing the phone's contacts, friend-filled birthdays, sync, tags and pushes. */
public class ContactJobsTest extends ContactTestBase {

	/** The phone's contacts: {id, name, number or null, birthday or null}. */
	static final String[][] PHONE = { { "1", "张伟", "138-0000 0001", "1990-05-03" }, { "2", "李娜", "13800000002", null },
			{ "3", "王芳", null, "--07-15" }, { "4", "已有", "13800000004", null }, { "5", " ", "13800000005", "1988-01-01" } };

	/** The phone book's provider: contacts, their numbers and birthday events, as ContactActivity queries them. */
	public static class PhoneBook extends QueryProvider {
		/**
		 * Every query answers from PHONE, filling each requested column by its name. A column
		 * whose name contains "id" gets the contact id as a Long, "display_name" gets the name,
		 * and any other column gets the number on a path ending in "phones" and the birthday
		 * otherwise.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			for (String[] p : PHONE) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = projection[i].contains("id") ? (Object) Long.valueOf(p[0]) : projection[i].equals("display_name") ? p[1]
							: path.endsWith("phones") ? p[2] : p[3];
				// The contacts path lists every person. Number and birthday queries keep only rows
				// whose second column is not null. For example, 王芳 has no number, so she is absent
				// from the phones result.
				if (path.endsWith("contacts") || row[1] != null)
					c.addRow(row);
			}
			return c;
		}
	}

	/** A friend opens the link and fills in the form (the link's page, posted as a browser would). */
	static String fill(String url, String name, String mobile, int y, int m, int d, boolean lunar) throws Exception {
		// The fields match the fill page's form. A year of -1 is passed through unchanged, and
		// isLunar is sent only when true.
		AjaxParams p = new AjaxParams();
		p.put("name", name);
		p.put("mobile", mobile);
		p.put("birthdayYear", "" + y);
		p.put("birthdayMonth", "" + m);
		p.put("birthdayDay", "" + d);
		if (lunar)
			p.put("isLunar", "1");
		// The server answers with JSON; idStr is the id of the stored entry.
		return new JSONObject((String) new FinalHttp().postSync(url, p)).getString("idStr");
	}

	/** A birthday link of the signed-in user (as CreateBirthdayUrl makes them). */
	static String link(int source, String to) throws Exception {
		FinalHttp fh = new FinalHttp();
		// The link belongs to whoever the current token signs in as, so an expired token makes
		// this call fail.
		fh.addHeader("Authorization", User.getInstance(app()).Authorization);
		AjaxParams p = new AjaxParams();
		p.put("source", "" + source);
		p.put("to", to);
		// source records which channel the link was made for, and to holds a contact's uuid or "".
		return new JSONObject((String) fh.postSync(Util.GetApiURL(Consts.CreateBirthdayUrl), p)).getString("url");
	}

	/** Asks for a link through the birthday list's menu item and opens the screen that sends it. */
	static BirthDayUrlActivity askFromList(BirthdayActivity list, int item) {
		list.findViewById(R.id.birthday_tvadd).performClick();
		// After the menu tap, the link is fetched asynchronously, so the helper waits for the
		// started intent before building the send screen from it.
		tapMenu(item);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return start(BirthDayUrlActivity.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void askFriendsForBirthdayByWeChatMomentsQqAndSms() throws Exception {
		signInTemporaryUser();
		String text = "我说怎么总感觉少了谁，今天整理生日才发现漏了你的。点个链接帮我填写一下吧。";
		BirthdayActivity list = openList(null);

		BirthDayUrlActivity send = askFromList(list, 2); // WeChat friends
		// The label shows the link after the prefix "询问链接:", which is stripped here.
		String url = ((TextView) send.findViewById(R.id.birthdayurl_tvurl)).getText().toString().replace("询问链接:", "");
		assertTrue(url.contains("/birthday/fill?token="));
		// The token after '=' keys the server's record of links. Menu item 2 produced source 1.
		assertEquals(1, server.contacts.links.get(url.substring(url.indexOf('=') + 1)).getInt("source"));
		assertEquals(text, ((TextView) send.findViewById(R.id.birthdayurl_edtcontent)).getText().toString());
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		// The SDK classes record their last request, so the test reads back what the app sent.
		assertEquals(url, ((WXWebpageObject) WXAPIFactory.lastReq.message.mediaObject).webpageUrl);
		assertEquals(text, WXAPIFactory.lastReq.message.description);
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);

		send = askFromList(list, 3); // Moments
		assertEquals("朋友圈消息", ((TextView) send.findViewById(R.id.birthdayurl_tvtitle)).getText().toString());
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);
		// For Moments the text goes into the title, where the friends message used the
		// description.
		assertEquals(text, WXAPIFactory.lastReq.message.title);

		send = askFromList(list, 4); // QQ
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		assertEquals("qq", Tencent.lastShareTarget);
		assertTrue(Tencent.lastShareParams.getString("targetUrl").contains("/birthday/fill?token="));
		// The QQ share carries an image file that must exist and be non-empty.
		assertTrue(new File(Tencent.lastShareParams.getString("imageUrl")).length() > 0);

		// by SMS from a stored contact: the link is about that contact
		Contact c = both("老朋友", "13600001111", false, 1980, 1, 2);
		AddContactActivity edit = start(AddContactActivity.class, new Intent(app(), AddContactActivity.class).putExtra("id", c.getId()));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.addcontact_tvask).getVisibility());
		edit.findViewById(R.id.addcontact_tvask).performClick();
		tapMenu(2);
		waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		Intent sms = shadowOf(edit).getNextStartedActivity();
		// Asking from a stored contact starts the send screen in style 6 and creates a link with
		// source 6 whose "to" is that contact's uuid.
		assertEquals(6, sms.getIntExtra("style", 0));
		url = sms.getStringExtra("url");
		JSONObject l = server.contacts.links.get(url.substring(url.indexOf('=') + 1));
		assertEquals(c.getUuid(), l.getString("to"));
		assertEquals(6, l.getInt("source"));
		send = start(BirthDayUrlActivity.class, sms);
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1); // the host has no SMS service to choose the SIM
		send.findViewById(R.id.birthdayurl_btnsend).performClick();
		assertEquals("13600001111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The SMS body is the text, a tab, then the link. It is split by divideMessage, and the
		// shadow records only the last part sent, so only that part is compared.
		List<String> parts = SmsManager.getDefault().divideMessage(text + "\t" + url);
		assertEquals(parts.get(parts.size() - 1), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		// the server refuses
		User.getInstance(app()).Authorization = "expired";
		// With the token refused, the link request fails with a toast and no send screen opens.
		list.findViewById(R.id.birthday_tvadd).performClick();
		tapMenu(2);
		waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void importPhoneContactsInOneRequest() throws Exception {
		signInTemporaryUser();
		// This registers PhoneBook under the contacts authority, so ContactActivity's queries
		// reach it.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		// A local contact with the same number as PHONE's fourth row makes that row show as
		// already added.
		Contact had = local("已有", false, -1, 0, 0, 10);
		had.setMobile("13800000004");
		db().update(had);
		BirthdayActivity list = openList(null);
		list.findViewById(R.id.birthday_tvadd).performClick();
		tapMenu(1);
		ContactActivity imp = start(ContactActivity.class, shadowOf(list).getNextStartedActivity());
		waitIdle();
		ListView lv = imp.findViewById(R.id.contact_lvcontact);
		// All five phone contacts are listed, including those without a number or a birthday.
		assertEquals(5, lv.getAdapter().getCount());
		// contacts with a birthday first
		assertEquals("1990年5月3日", rowText(lv, 0, R.id.sys_contact_item_tvbirthday));
		// The shown number has its dash and space removed: "138-0000 0001" becomes "13800000001".
		assertEquals("13800000001", rowText(lv, 0, R.id.sys_contact_item_tvphone));
		// A birthday without a year, such as "--07-15", is shown as month and day only.
		assertEquals("7月15日", rowText(lv, 1, R.id.sys_contact_item_tvbirthday));
		int mine = -1;
		for (int i = 0; i < 5; i++)
			if (rowText(lv, i, R.id.sys_contact_item_tvname).equals("已有"))
				mine = i;
		assertEquals("已添加", rowText(lv, mine, R.id.sys_contact_item_ivexists));

		// choose 张伟, 王芳 and the nameless one (the server refuses it); 李娜 is not chosen
		for (int i = 0; i < 5; i++)
			if (!List.of("李娜", "已有").contains(rowText(lv, i, R.id.sys_contact_item_tvname)))
				lv.performItemClick(null, i, i);
		// Tapping an already-added row does not choose it.
		lv.performItemClick(null, mine, mine); // already added: stays unchosen
		imp.findViewById(R.id.contact_tvOK).performClick();
		waitFor(imp::isFinishing);
		List<Contact> all = db().findAll(Contact.class);
		// Of the three chosen, the one whose name is a single space is refused by the server, so
		// only 张伟 and 王芳 are stored after the existing contact.
		assertEquals(List.of("已有", "张伟", "王芳"), names(all));
		Contact zw = all.get(1);
		assertFalse(zw.getIsLunar()); // the phone's birthdays are Gregorian
		assertEquals(1990, zw.getBirthyear());
		assertEquals(0, onServer(zw.getUuid()).getInt("isLunar"));
		assertEquals(5, onServer(zw.getUuid()).getInt("birthdayMonth"));
		// Only the two imported contacts are on the server; the existing one was made locally by
		// the local helper.
		assertEquals(2, server.contacts.contacts.get(User.getInstance(app()).IDStr).size());
		assertNotNull(MySharedPreferences.getInstance(app()).getString("lastUpdateTime" + User.getInstance(app()).IDStr, null));
		assertTrue(broadcastSent("com.elnoren.nikooga.BIRTHDAYRECEIVER"));

		// nothing chosen: the screen just closes; the server refusing all: "导入失败"
		imp = start(ContactActivity.class, null);
		waitIdle();
		imp.findViewById(R.id.contact_tvOK).performClick();
		assertTrue(imp.isFinishing());
		imp = start(ContactActivity.class, null);
		waitIdle();
		lv = imp.findViewById(R.id.contact_lvcontact);
		// Everything sent with this token is refused, so "导入失败" shows and the local count stays at
		// 3.
		User.getInstance(app()).Authorization = "expired";
		for (int i = 0; i < 5; i++)
			if (rowText(lv, i, R.id.sys_contact_item_tvname).equals("李娜"))
				lv.performItemClick(null, i, i);
		imp.findViewById(R.id.contact_tvOK).performClick();
		waitFor(() -> "导入失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, db().findAll(Contact.class).size());
	}

	static void layout(View v) {
		// A ListView makes no child rows until measured and laid out; 480 by 4000 pixels is tall
		// enough here for every row.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
	}

	static int temps() {
		// The number of friend-filled entries still waiting on the server for the current user.
		return server.contacts.temps.get(User.getInstance(app()).IDStr).size();
	}

	static void signIn(String name, String password) {
		final Boolean[] done = new Boolean[1];
		new LoginTask(app(), false, (ok, msg) -> done[0] = ok).execute(name, password);
		waitFor(() -> done[0] != null);
		// Unlike a bare LoginTask, this helper fails the test when the sign-in does not succeed.
		assertTrue(done[0]);
	}

	@Test
	public void birthdaysFriendsFilledInAddedUpdatedIgnoredCleared() throws Exception {
		String me = signInTemporaryUser();
		// both stores a contact locally and on the server, so filled entries can be linked to it
		// by uuid.
		Contact zhang = both("老张", "", true, 1950, 1, 1), li = both("老李", "", true, 1951, 1, 1);
		local("小红", false, -1, 0, 0, 10); // imported without a number
		// 红红 gets the same number that the 小红 entry below will carry, so the review screen finds a
		// contact with the same number.
		Contact hh = local("红红", false, -1, 0, 0, 10);
		hh.setMobile("13511112222");
		db().update(hh);
		fill(link(1, li.getUuid()), "", "", 1970, 2, 2, false);
		fill(link(1, ""), "小红", "13511112222", 2020, -4, 8, true); // leap fourth month
		fill(link(6, zhang.getUuid()), "", "", 1960, 3, 3, false);
		fill(link(3, ""), "路人", "", -1, 5, 5, false);
		fill(link(2, ""), "路人二", "", -1, 6, 6, false);
		signIn(me, Consts.DefaultPassWord); // the count comes with the sign-in
		// Removing the linked contact locally makes its entry show as expired.
		db().delete(find(li)); // this entry's contact is gone
		MySharedPreferences.getInstance(app()).edit().putBoolean("setbirthday", true).commit();

		RemindActivity main = start(RemindActivity.class, null);
		waitFor(() -> main.findViewById(R.id.remind_newbirthday).getVisibility() == View.VISIBLE);
		// All five filled entries are counted, including the expired one and the two with no year.
		assertEquals("发现5位好友的生日，点击查看", ((TextView) main.findViewById(R.id.remind_tvnewbirthday)).getText().toString());
		main.findViewById(R.id.remind_tvnewbirthday).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.remind_newbirthday).getVisibility());
		NewBirthdayActivity nb = start(NewBirthdayActivity.class, shadowOf(main).getNextStartedActivity());
		waitIdle();
		ListView lv = nb.findViewById(R.id.newbirthday_listview);
		layout(lv);
		assertEquals(5, lv.getChildCount());
		View r0 = lv.getChildAt(0), r1 = lv.getChildAt(1), r2 = lv.getChildAt(2);
		assertEquals("已过期", text(r0, R.id.birthdaynotify_item_tvname));
		// An expired entry cannot be added; only ignoring it is possible.
		assertFalse(r0.findViewById(R.id.birthdaynotify_item_tvadd).isEnabled());
		assertEquals("小红", text(r1, R.id.birthdaynotify_item_tvname));
		assertEquals("添加", text(r1, R.id.birthdaynotify_item_tvadd));
		assertEquals("2020年闰四月初八", text(r1, R.id.birthdaynotify_item_tvbirthday));
		assertEquals("来源 微信好友", text(r1, R.id.birthdaynotify_item_tvsource));
		ViewGroup similar = r1.findViewById(R.id.birthdaynotify_similarcontacts);
		// 小红 matches one contact by name and 红红 by number, shown with a divider between them.
		assertEquals(3, similar.getChildCount()); // two similar contacts and a divider
		assertEquals("名称相同", text(similar.getChildAt(0), R.id.birthday_contact_item_tvdays));
		assertEquals("手机号相同", text(similar.getChildAt(2), R.id.birthday_contact_item_tvdays));
		assertEquals("老张", text(r2, R.id.birthdaynotify_item_tvname));
		// An entry linked to an existing contact offers an update instead of an add.
		assertEquals("更新", text(r2, R.id.birthdaynotify_item_tvadd));
		assertEquals("来源 短信", text(r2, R.id.birthdaynotify_item_tvsource));

		// ignore the expired one; the row it leaves is reused for the next entry
		r0.findViewById(R.id.birthdaynotify_item_tvignore).performClick();
		// Ignoring removes the entry on the server as well, checked through temps.
		waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals(4, temps());
		layout(lv);
		assertEquals(4, lv.getChildCount());
		assertEquals("小红", text(lv.getChildAt(0), R.id.birthdaynotify_item_tvname));
		lv.getChildAt(0).findViewById(R.id.birthdaynotify_item_tvadd).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals(3, temps());
		// The contact imported without a birthday is also named 小红, so the new one is told apart
		// by its non-zero month.
		Contact red = null;
		for (Contact c : db().findAll(Contact.class))
			if (c.getName().equals("小红") && c.getBirthmonth() != 0)
				red = c;
		// Locally the leap month is stored as month 4 with the leap flag set, while the server
		// keeps the -4 form that was filled in.
		assertTrue(red.getIsLunar() && red.getIsLeap() && red.getBirthmonth() == 4 && red.getBirthday() == 8 && red.getBirthyear() == 2020);
		assertEquals("13511112222", red.getMobile());
		assertEquals(-4, onServer(red.getUuid()).getInt("birthdayMonth"));

		layout(lv);
		assertEquals("老张", text(lv.getChildAt(0), R.id.birthdaynotify_item_tvname));
		lv.getChildAt(0).findViewById(R.id.birthdaynotify_item_tvadd).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(2, temps());
		Contact z = find(zhang);
		// The update replaces the lunar 1950 birthday with the Gregorian 1960-03-03 that was
		// filled in.
		assertTrue(!z.getIsLunar() && z.getBirthyear() == 1960 && z.getBirthmonth() == 3 && z.getBirthday() == 3);
		assertEquals(0, onServer(zhang.getUuid()).getInt("isLunar"));
		assertTrue(broadcastSent("com.elnoren.nikooga.BIRTHDAYRECEIVER"));

		nb.findViewById(R.id.newbirthday_tvclear).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定要清空所有消息？", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		// Clearing after confirmation empties both the list and the server's entries, and the
		// empty bar is shown.
		waitFor(() -> lv.getAdapter().getCount() == 0);
		assertEquals(0, temps());
		assertEquals(View.VISIBLE, nb.findViewById(R.id.newbirthday_emptybar).getVisibility());

		// an entry the app cannot read after a good one: the good one shows
		fill(link(1, ""), "小刚", "", 2001, 7, 7, false);
		// An entry holding only an id cannot be shown; it sits after a valid one, which must still
		// appear.
		server.contacts.temps.get(User.getInstance(app()).IDStr).add(new JSONObject().put("idStr", "bad"));
		NewBirthdayActivity again = start(NewBirthdayActivity.class, null);
		waitIdle();
		ListView lv2 = again.findViewById(R.id.newbirthday_listview);
		layout(lv2);
		assertEquals("小刚", text(lv2.getChildAt(0), R.id.birthdaynotify_item_tvname));
	}

	static String serverOnly(String name, int month) {
		Contact c = new Contact();
		c.setName(name);
		c.setIsLunar(false);
		c.setBirthmonth(month);
		c.setBirthday(1);
		// The contact is created on the server only, like one made on another phone. Its uuid is
		// set by that call.
		assertTrue(Contact.addContactOnServerSync(app(), c));
		return c.getUuid();
	}

	static void post(String path, AjaxParams p) {
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Authorization", User.getInstance(app()).Authorization);
		// A reply containing "error" counts as refused.
		assertTrue(!((String) fh.postSync(Util.GetApiURL(path), p)).contains("error"));
	}

	static String lastTime() {
		// The last contact sync time is kept per user id, so each signed-in user has their own
		// key.
		return MySharedPreferences.getInstance(app()).getString("lastUpdateTime" + User.getInstance(app()).IDStr, null);
	}

	@Test
	public void signInMergesContactChangesSinceLastTime() throws Exception {
		// A unique name keeps this user apart from other tests on the shared stub server.
		String name = "u" + System.nanoTime();
		// The store is locked because the server's threads use it too.
		synchronized (server.store) {
			server.store.addUser(name, "secret1", false);
		}
		signIn(name, "secret1");
		String t1 = lastTime();
		assertNotNull(t1);
		// made on another phone, and one kept only here
		String a = serverOnly("甲", 1), b = serverOnly("乙", 2);
		Contact d = local("本机丁", false, -1, 4, 4, 10);
		signIn(name, "secret1");
		// The first sign-in merged the server-only contacts, and the contact kept only locally
		// survives.
		assertEquals(List.of("本机丁", "甲", "乙"), names(db().findAll(Contact.class)));
		// The local row id is kept to check that the later rename updates the same row.
		long idA = Contact.findContactByUuid(db(), a).getId();
		String t2 = lastTime();
		// Sync times are compared as strings; each sign-in must store a later one.
		assertTrue(t2.compareTo(t1) > 0);

		// then changed there: 甲 renamed, 乙 deleted, 丙 added
		Contact ca = Contact.findContactByUuid(db(), a);
		ca.setName("甲甲");
		// The change is posted through the API, as another phone would, so the next sign-in pulls
		// it as a change since t2.
		post(Consts.UpdateContactURL, Contact.fillParams(ca));
		AjaxParams del = new AjaxParams();
		del.put("contact", b + ",");
		post(Consts.deleteContactMutilURL, del);
		String c = serverOnly("丙", 3);
		signIn(name, "secret1");
		assertEquals(List.of("本机丁", "甲甲", "丙"), names(db().findAll(Contact.class)));
		// The renamed contact is the same local row, not a new one.
		assertEquals(idA, Contact.findContactByUuid(db(), a).getId());
		assertNotNull(Contact.findContactByUuid(db(), c));
		assertNotNull(find(d));
		assertTrue(lastTime().compareTo(t2) > 0);

		// a refused change list changes nothing
		String t3 = lastTime();
		User.getInstance(app()).Authorization = "expired";
		// A refused change list returns false and keeps both the contacts and the stored time.
		assertFalse(Contact.syncContacts(app(), db()));
		assertEquals(3, db().findAll(Contact.class).size());
		assertEquals(t3, lastTime());

		// deleted here and on the server, as the birthday list deletes: it stays gone
		signIn(name, "secret1");
		del.put("contact", c + ",");
		post(Consts.deleteContactMutilURL, del);
		db().delete(Contact.findContactByUuid(db(), c));
		signIn(name, "secret1");
		assertEquals(List.of("本机丁", "甲甲"), names(db().findAll(Contact.class)));
	}

	@Test
	public void tagsOfACategorySyncedOnFirstOpenAndOpenSearch() throws Exception {
		signInTemporaryUser();
		new DbUpdateManager(app(), Consts.databaseName, Util.getUserDataBase(app())).checkAndUpdateDatabase(); // as the start does
		RemindActivity main = start(RemindActivity.class, null);
		GridView grid = main.findViewById(R.id.remind_gridview);
		// A first open of a category's tags asks TagsActivity to sync.
		grid.getAdapter().getView(3, null, grid).performClick(); // 两性婚姻
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("sync", false));
		// a refused first sync keeps no time, so the next sync still asks for all tags
		String auth = User.getInstance(app()).Authorization;
		User.getInstance(app()).Authorization = "refused";
		// A copy is started so that intent can be started again below.
		start(TagsActivity.class, new Intent(intent));
		waitIdle();
		// With the sync refused, no tag sync time is stored for the user.
		assertNull(MySharedPreferences.getInstance(app()).getString("lastUpdateTime_tags" + User.getInstance(app()).IDStr, null));
		User.getInstance(app()).Authorization = auth;
		TagsActivity tags = start(TagsActivity.class, intent);
		waitIdle();
		ExpandableListView lv = tags.findViewById(R.id.tags_lv);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		// Category 5 has two groups, shown expanded, and the tags in each group are sorted by
		// name.
		assertEquals(2, ad.getGroupCount());
		assertEquals("婚姻经营", text(ad.getGroupView(0, true, null, lv), R.id.taggroup_tvtitle));
		assertEquals("家庭关系", text(ad.getGroupView(1, true, null, lv), R.id.taggroup_tvtitle));
		assertTrue(lv.isGroupExpanded(0) && lv.isGroupExpanded(1));
		ViewGroup grid1 = (ViewGroup) ad.getChildView(1, 0, true, null, lv);
		TextView tag = (TextView) ((ViewGroup) grid1.getChildAt(0)).getChildAt(2); // tag, spacer, tag
		assertEquals("婆媳", tag.getText().toString()); // ordered by name
		assertNotNull(MySharedPreferences.getInstance(app()).getString("lastUpdateTime_tags" + User.getInstance(app()).IDStr, null));

		tag.performClick();
		Intent search = shadowOf(tags).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("婆媳", search.getStringExtra("tagName"));
		// The search gets the tag's id, the category id and the category name.
		assertEquals("5-2-1", search.getStringExtra("tagId"));
		assertEquals("5", search.getStringExtra("category"));
		assertEquals("两性婚姻", search.getStringExtra("categoryName"));

		// a tap on a group folds it
		layout(lv);
		// Tapping a group header toggles it, and it was expanded.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		waitFor(() -> !lv.isGroupExpanded(0));

		// the next open reads the stored tags without a sync
		grid.getAdapter().getView(6, null, grid).performClick(); // 职场达人
		intent = shadowOf(main).getNextStartedActivity();
		// The tags are stored now, so the next category opens without a sync.
		assertFalse(intent.getBooleanExtra("sync", true));
		tags = start(TagsActivity.class, intent);
		assertEquals(2, ((ExpandableListView) tags.findViewById(R.id.tags_lv)).getExpandableListAdapter().getGroupCount());

		// a screen closed while its sync runs
		CountDownLatch hold = holdTasks();
		Robolectric.buildActivity(TagsActivity.class, new Intent(intent).putExtra("sync", true)).setup().destroy();
		hold.countDown();
		waitTasks();
	}

	@Test
	public void mainScreenStartsTheTagSyncService() throws Exception {
		signInTemporaryUser();
		start(RemindActivity.class, null);
		// Opening the main screen starts SyncService.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		String key = "lastUpdateTime_tags" + User.getInstance(app()).IDStr;

		User.getInstance(app()).syncAccountbook = false; // the service syncs only with this setting
		final SyncService off = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(off).isStoppedBySelf());
		// With the setting off, the service stops itself without storing a tag sync time.
		assertNull(MySharedPreferences.getInstance(app()).getString(key, null));

		User.getInstance(app()).syncAccountbook = true;
		final SyncService on = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 2).get();
		waitFor(() -> shadowOf(on).isStoppedBySelf());
		assertNotNull(MySharedPreferences.getInstance(app()).getString(key, null));
		// Each server category holds an array of groups; their total must equal the TagCategory
		// rows stored locally.
		int groups = 0;
		for (java.util.Iterator<String> it = server.contacts.tags.keys(); it.hasNext();)
			groups += server.contacts.tags.getJSONArray(it.next()).length();
		assertEquals(groups, db().findAll(TagCategory.class).size());
		// Category 6 has two groups.
		assertEquals(2, db().findAllByWhere(TagCategory.class, "categoryId='6'").size());
	}

	/**
	 * Delivers a JPush broadcast to the receivers the manifest declares for it, as the system does
	 * (Robolectric registers no manifest receivers when it reads the resource apk only).
	 */
	static void deliver(Intent i) throws Exception {
		List<ResolveInfo> rs = app().getPackageManager().queryBroadcastReceivers(i.addCategory("com.elnoren.nikooga"), 0);
		// The intent is resolved with the app package as category, and exactly one receiver must
		// match.
		assertEquals(1, rs.size());
		for (ResolveInfo r : rs)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app(), i);
		// Idling the main looper runs what the receiver posted, such as starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user opens a push notification with these extras; the screen it starts, or null. */
	static Intent push(String json) throws Exception {
		deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, json));
		// The receiver starts screens through the application, so the started intent is read from
		// the application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void inFront(Class<?> cls) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(app(), cls);
		// This fakes the running task list so the receiver sees this class as the top activity.
		shadowOf((ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(List.of(t));
	}

	@Test
	public void openedPushesOpenTheirScreensAndMessagesNotify() throws Exception {
		signInTemporaryUser();
		Contact c = local("寿星", false, 1990, 1, 1, 10);
		// A birthday push for a known uuid opens that contact read-only; an unknown uuid opens
		// nothing.
		Intent open = push("{\"action\":\"birthday\",\"uuid\":\"" + c.getUuid() + "\"}");
		assertEquals(AddContactActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(c.getId(), open.getLongExtra("id", -1));
		assertTrue(open.getBooleanExtra("isReadOnly", false));
		assertNull(push("{\"action\":\"birthday\",\"uuid\":\"nobody\"}"));

		// Post and product pushes pass their ids through as string extras.
		open = push("{\"action\":\"post\",\"postId\":\"42\"}");
		assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("42", open.getStringExtra("postId"));
		open = push("{\"action\":\"product\",\"category\":\"3\",\"product\":\"7\"}");
		assertEquals(SchemeMsgActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("category"));
		assertEquals("7", open.getStringExtra("product"));

		// new birthdays: the list in front is started again; otherwise the list is told to reload
		assertNull(push("{\"action\":\"newBirthday\"}"));
		assertTrue(broadcastSent("com.elnoren.nikooga.NEWBIRTHDAYRECEIVER"));
		inFront(NewBirthdayActivity.class);
		// With the list in front, the push starts it again instead of only broadcasting.
		assertEquals(NewBirthdayActivity.class.getName(), push("{\"action\":\"newBirthday\"}").getComponent().getClassName());

		// a book invitation: counted; the account screen in front is started again with it
		int n = User.getInstance(app()).newAccountInvitationCount;
		assertNull(push("{\"action\":\"newAccountBookInvitation\"}"));
		assertTrue(broadcastSent("com.elnoren.nikooga.NEWACCOUNTBOOKRECEIVER"));
		inFront(MyAccountActivity.class);
		open = push("{\"action\":\"newAccountBookInvitation\"}");
		assertEquals(MyAccountActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("newInvitation", false));
		assertEquals(n + 2, User.getInstance(app()).newAccountInvitationCount);
		inFront(EditAccounBookActivity.class);
		// An accepted invitation with the book editor in front restarts it with the book and the
		// current user's id.
		open = push("{\"action\":\"acceptAccountBookInvitation\",\"bookId\":\"b1\",\"bookName\":\"家庭账本\",\"time\":\"2024-05-06T07:08:09+08:00\"}");
		assertEquals(EditAccounBookActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("b1", open.getStringExtra("bookId"));
		assertEquals(User.getInstance(app()).IDStr, open.getStringExtra("userId"));

		// a custom message (JPush shows none) becomes the app's own notification
		deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "您有新的生日提醒"));
		NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted, and it opens SplashActivity.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("您有新的生日提醒", shadowOf(note).getContentText().toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	static String rowText(ListView lv, int pos, int id) {
		// The row is built straight from the adapter, so this works without laying out the list.
		return text(lv.getAdapter().getView(pos, null, lv), id);
	}
}

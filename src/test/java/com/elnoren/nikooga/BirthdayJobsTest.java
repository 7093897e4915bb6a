package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;
import com.elnoren.dialog.MyDateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Birthdays on the main screen, the birthday list, and deleting and restoring contacts. */
public class BirthdayJobsTest extends ServerTestBase {

	/**
	 * The framework's clock (android.text.format.Time, which Contact reads) starts at 1970 under
	 * Robolectric: set it to now. MySharedPreferences keeps the first test's preferences object in a
	 * static field: drop it so each test has its own.
	 */
	@Before
	public void realClockFreshPrefs() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Field f = MySharedPreferences.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static FinalDb db() {
		return FinalDb.create(app(), Util.getUserDataBase(app()));
	}

	/** A contact stored locally only; y/m/d as the app keeps them (m > 0, leap flag apart). */
	static Contact local(String name, boolean lunar, int y, int m, int d, int ahead) {
		Contact c = new Contact();
		c.setName(name);
		c.setIsLunar(lunar);
		c.setBirthyear(y);
		c.setBirthmonth(m);
		c.setBirthday(d);
		c.setAheadDays(ahead);
		c.setPhoto("3");
		db().save(c);
		return c;
	}

	static Calendar inDays(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return c;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent).setup().get();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps item pos of the AskDialog menu that is showing. */
	static void tapMenu(int pos) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView lv = d.findViewById(R.id.askdlg_lv);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 5, y, 0);
		v.dispatchTouchEvent(e);
	}

	static List<String> names(ViewGroup list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.birthday_contact_item_tvname);
			if (tv != null)
				l.add(tv.getText().toString());
		}
		return l;
	}

	@Test
	public void mainScreenShowsUpcomingBirthdaysSoonestFirst() {
		signInTemporaryUser();
		Activity main = start(RemindActivity.class, null);
		// a temporary user who never opened birthday management sees no birthday section
		assertEquals(View.GONE, main.findViewById(R.id.remind_birthday_body).getVisibility());
		main.finish();

		MySharedPreferences.getInstance(app()).edit().putBoolean("setbirthday", true).commit();
		Calendar g = inDays(5);
		local("阳历五天", false, 1990, g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH), 10);
		Calendar t = Calendar.getInstance();
		int[] l = MyDateHelper.convertSolar2Lunar(t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.MONTH) + 1, t.get(Calendar.YEAR));
		Contact today = local("农历今天", true, -1, l[1], l[0], 0);
		today.setIsLeap(l[3] == 1);
		db().update(today);
		Calendar far = inDays(20);
		local("二十天后", false, 1980, far.get(Calendar.MONTH) + 1, far.get(Calendar.DAY_OF_MONTH), 10);
		Calendar g3 = inDays(3);
		local("提前一天", false, 2000, g3.get(Calendar.MONTH) + 1, g3.get(Calendar.DAY_OF_MONTH), 1);

		main = start(RemindActivity.class, null);
		final ViewGroup ll = main.findViewById(R.id.remind_llbirthday);
		waitFor(() -> ll.getChildCount() > 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.remind_birthday_body).getVisibility());
		assertEquals(List.of("农历今天", "阳历五天"), names(ll));
		assertEquals(3, ll.getChildCount()); // a divider between the two rows
		View first = ll.getChildAt(0), second = ll.getChildAt(2);
		assertEquals("今", text(first, R.id.birthday_contact_item_tvdays));
		assertEquals("过生日", text(first, R.id.birthday_contact_item_tvage));
		assertEquals((l[3] == 1 ? "闰" : "") + MyDateHelper.getChinaMonth(l[1]) + MyDateHelper.getChinaDay(l[0]),
				text(first, R.id.birthday_contact_item_tvbirthday));
		assertEquals("5", text(second, R.id.birthday_contact_item_tvdays));
		assertEquals("后过" + (g.get(Calendar.YEAR) - 1990) + "岁生日", text(second, R.id.birthday_contact_item_tvage));
		assertEquals((g.get(Calendar.MONTH) + 1) + "月" + g.get(Calendar.DAY_OF_MONTH) + "日", text(second, R.id.birthday_contact_item_tvbirthday));

		second.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AddContactActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isReadOnly", false));
		assertEquals("阳历五天", db().findById(open.getLongExtra("id", -1), Contact.class).getName());
	}

	/** Starts the birthday list as the app does and waits until its first load is shown. */
	static BirthdayActivity openList(Intent intent) {
		BirthdayActivity a = start(BirthdayActivity.class, intent);
		waitIdle();
		return a;
	}

	/** Waits until no wait dialog ("正在加载..." and the like) is showing. */
	static void waitIdle() {
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof android.app.ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	static List<String> listNames() {
		List<String> l = new ArrayList<String>();
		for (Contact c : BirthdayActivity.mList)
			l.add(c.getName());
		return l;
	}

	@Test
	public void birthdayListFiltersByPinyinLetterAndRefreshes() {
		signInTemporaryUser();
		Calendar a = inDays(10), b = inDays(2);
		local("李四", false, 1985, a.get(Calendar.MONTH) + 1, a.get(Calendar.DAY_OF_MONTH), 10);
		local("王五", false, -1, b.get(Calendar.MONTH) + 1, b.get(Calendar.DAY_OF_MONTH), 10);
		local("1号", true, -1, 0, 0, 10);
		BirthdayActivity list = openList(null);
		assertEquals(List.of("王五", "李四", "1号"), listNames());
		ListView lv = list.findViewById(R.id.birthday_list_listview);
		View noDate = lv.getAdapter().getView(3, null, lv); // row 0 is the pull-to-refresh header
		assertEquals("请设置", text(noDate, R.id.birthday_contact_item_tvbirthday));
		assertEquals(View.INVISIBLE, noDate.findViewById(R.id.birthday_contact_item_tvdays).getVisibility());

		// the side bar: "★", A..Z, "#" from top to bottom
		View bar = list.findViewById(R.id.birthday_slidebar);
		bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 40, 560);
		touch(bar, MotionEvent.ACTION_DOWN, 20 * 12 + 10); // L
		assertEquals("L", ((TextView) list.findViewById(R.id.birthday_float_letter)).getText().toString());
		waitFor(() -> listNames().equals(List.of("李四")));
		touch(bar, MotionEvent.ACTION_MOVE, 20 * 27 + 10); // #
		waitFor(() -> listNames().equals(List.of("1号")));
		touch(bar, MotionEvent.ACTION_MOVE, 20 * 6 + 10); // F: nobody
		waitFor(() -> listNames().isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.birthday_emptybar).getVisibility());
		touch(bar, MotionEvent.ACTION_MOVE, 10); // ★
		touch(bar, MotionEvent.ACTION_UP, 10);
		waitFor(() -> listNames().size() == 3);

		// a contact stored meanwhile shows after a pull to refresh
		local("赵六", false, -1, b.get(Calendar.MONTH) + 1, b.get(Calendar.DAY_OF_MONTH), 10);
		touch(lv, MotionEvent.ACTION_DOWN, 10);
		touch(lv, MotionEvent.ACTION_MOVE, 300);
		touch(lv, MotionEvent.ACTION_MOVE, 600);
		touch(lv, MotionEvent.ACTION_UP, 600);
		waitFor(() -> listNames().size() == 4);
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
		assertTrue(MySharedPreferences.getInstance(app()).contains("setbirthday"));

		BirthdayActivity list = openList(intent);
		assertEquals(View.VISIBLE, list.findViewById(R.id.birthday_emptybar).getVisibility());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否马上从通讯录导入联系人生日？", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		assertEquals(ContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.findViewById(R.id.birthday_tvadd).performClick();
		tapMenu(0);
		assertEquals(AddContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
		tapMenu(1);
		assertEquals(ContactActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

package com.elnoren.nikooga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the contact and birthday tests (ContactJobsTest, BirthdayJobsTest). */
public abstract class ContactTestBase extends ServerTestBase {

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

	/** Holds back the AsyncTasks started after this (execute() runs them one at a time) until the latch is opened. */
	static CountDownLatch holdTasks() {
		final CountDownLatch latch = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					latch.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		return latch;
	}

	/** Waits until the AsyncTasks started so far have run and delivered their results. */
	static void waitTasks() {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void r) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	static List<String> listNames() {
		return names(BirthdayActivity.mList);
	}

	/** The server's copy of the signed-in user's contact with this uuid. */
	static JSONObject onServer(String uuid) {
		return server.contacts.contacts.get(User.getInstance(app()).IDStr).get(uuid.toLowerCase());
	}

	/** Scrolls a NumberPicker of the date dialog to index v as a finger would. */
	static void pick(Dialog d, int id, int v) {
		NumberPicker np = d.findViewById(id);
		int old = np.getValue();
		np.setValue(v);
		shadowOf(np).getOnValueChangeListener().onValueChange(np, old, v);
	}

	static int indexOf(NumberPicker np, String label) {
		return java.util.Arrays.asList(np.getDisplayedValues()).indexOf(label);
	}

	static boolean broadcastSent(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	/** A contact stored locally and on the server (through the app's own synchronous add). */
	static Contact both(String name, String mobile, boolean lunar, int y, int m, int d) {
		Contact c = local(name, lunar, y, Math.abs(m), d, 10);
		c.setMobile(mobile);
		c.setIsLeap(m < 0);
		db().update(c);
		assertTrue(Contact.addContactOnServerSync(app(), c));
		return c;
	}

	static Contact find(Contact c) {
		return Contact.findContactByUuid(db(), c.getUuid());
	}

	static List<Long> ids(List<Contact> l) {
		List<Long> r = new ArrayList<Long>();
		for (Contact c : l)
			r.add(c.getId());
		return r;
	}

	static List<String> names(List<Contact> l) {
		List<String> r = new ArrayList<String>();
		for (Contact c : l)
			r.add(c.getName());
		return r;
	}
}

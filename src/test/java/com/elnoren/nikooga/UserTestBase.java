package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LoginTask;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Helpers of the start and user-account job tests. */
public abstract class UserTestBase extends ServerTestBase {
	private static long mobileSeq = 10000000L + (System.nanoTime() % 80000000L);

	static SharedPreferences prefs() {
		return app().getSharedPreferences(Consts.SharedPreferencesName, 0);
	}

	static synchronized String newMobile() {
		return "139" + (++mobileSeq);
	}

	/** An official user with a bound mobile (password abc123), signed in through the app's LoginTask. */
	static Store.User signInUser() {
		String mobile = newMobile();
		Store.User u;
		synchronized (server.store) {
			u = server.store.addUser(mobile, "abc123", false);
			u.mobile = mobile;
		}
		login(mobile, "abc123");
		return u;
	}

	static void login(String name, String pwd) {
		final Boolean[] done = new Boolean[1];
		new LoginTask(app(), false, (ok, msg) -> done[0] = ok).execute(name, pwd);
		waitFor(() -> done[0] != null);
		if (!done[0])
			throw new AssertionError("sign-in failed");
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent(app(), c));
	}

	/** The activity the app starts next (waiting for it), built with the app's intent. */
	static <T extends Activity> T next(Class<T> c) {
		return start(c, nextIntent(c));
	}

	static Intent nextIntent(Class<?> c) {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (c != null)
			assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e); // Robolectric keeps the activity's focus apart from the views'
		e.setText(text);
	}

	/** Waits for the toast with this text (then forgets the toasts shown). */
	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Waits until the server has issued an SMS code for the phone; returns it. */
	static String smsCode(String phone) {
		waitFor(() -> server.users.smsCodes.containsKey(phone));
		return server.users.smsCodes.get(phone);
	}

	/** Waits for a MessageDialog to show; returns its text. */
	static String message() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_tvcontent) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_tvcontent)).getText().toString();
	}

	/** Clicks OK (or the other button) of the MessageDialog showing. */
	static void answer(boolean ok) {
		message();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(ok ? R.id.messagedialog_btnok : R.id.messagedialog_btncancel).performClick();
	}
}

package com.elnoren.nikooga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LoginTask;

import stubserver.StubServer;

/**
 * Base of the tests: one stub server per test JVM on a free loopback port, which the app's host
 * setting ("nikooga.host", read by Consts) points at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerTestBase {
	protected static final StubServer server;

	static {
		try (ServerSocket free = new ServerSocket(0)) {
			// the host is set before the server's routes read Consts
			System.setProperty("nikooga.host", "http://127.0.0.1:" + free.getLocalPort());
			free.close();
			server = new StubServer().start(free.getLocalPort());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Each test runs as a fresh app process would: without the app's process-wide singletons
	 * (preferences, location helper, signed-in user, SMS code helper, contact list) of another
	 * test's app, and with the framework's clock (which starts at 1970 under Robolectric) at now.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		BirthdayActivity.mList = null;
		for (String[] s : new String[][] { { "customclass.MySharedPreferences", "mInstance" }, { "customclass.BaiduLocation", "instance" },
				{ "customclass.User", "curUser" }, { "msgpush.ValidateCode", "mValidateCode" } }) {
			Field f = Class.forName("com.elnoren." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Registers and signs in a new temporary user through the app's own LoginTask, as the first start
	 * does; returns its user name.
	 */
	protected static String signInTemporaryUser() {
		String name = "t" + System.nanoTime();
		final Boolean[] done = new Boolean[1];
		new LoginTask(RuntimeEnvironment.getApplication(), true, (ok, msg) -> done[0] = ok).execute(name, Consts.DefaultPassWord);
		waitFor(() -> done[0] != null);
		if (!done[0])
			throw new AssertionError("sign-in failed");
		return name;
	}

	/** Runs the main looper (and its due delayed tasks) until the condition holds, or fails after 15 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A content provider of test data: it answers queries only. */
	public abstract static class QueryProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

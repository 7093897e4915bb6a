package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.User;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app as a user runs it (also the README's start command): a first run shows the
 * welcome pages; Start installs the base database, checks for an update, registers a temporary user,
 * signs it in and opens the main screen. Prints each screen reached; saves a screenshot of the last.
 */
public class StartTest extends ServerTestBase {

	@Test
	public void firstRunReachesMainScreen() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		screen(splash);
		HackyViewPager pager = splash.findViewById(R.id.welcome_pager);
		int last = pager.getAdapter().getCount() - 1;
		assertEquals(2, last);
		pager.setCurrentItem(last, false);
		waitFor(() -> splash.findViewById(R.id.welcome_page_tvstart) != null);
		assertTrue(((android.view.ViewGroup) splash.findViewById(R.id.welcome_dots)).getChildAt(last).isEnabled());
		splash.findViewById(R.id.welcome_page_tvstart).performClick();

		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RemindActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("nikooga.db").exists());
		User user = User.getInstance(splash);
		assertTrue(user.isTemp);
		Activity main = Robolectric.buildActivity(RemindActivity.class, next).setup().get();
		screen(main);
		screenshot(main, new File("target/screens/main.png"));
	}

	static void screen(Activity a) {
		System.out.println("screen: " + a.getClass().getSimpleName());
	}

	static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}

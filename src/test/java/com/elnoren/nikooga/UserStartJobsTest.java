/*
 * Exercises what happens at launch: the splash screen choosing between the main screen and login,
 * the version check with an optional or forced download and install, the bundled base database
 * that DbUpdateManager copies, and the crash handler that relaunches the splash. Tests share the
 * server's store and the app's preferences, so those that change the server's version data put it
 * back in finally blocks. formerStart prepares a temporary user who has already reached the main
 * screen and clears the queue of started activities, so later nextIntent calls see only the new
 * launches.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 2, 3, 4 (staff build), 5 and 21: what happens when the app starts. */
public class UserStartJobsTest extends UserTestBase {

	/** A temporary user that has seen the main screen once (which marks later starts). */
	private static String formerStart() {
		String name = signInTemporaryUser();
		start(RemindActivity.class);
		// Activities started by the main screen are dropped, so the next nextIntent sees only what
		// the splash screen starts.
		shadowOf(app()).clearNextStartedActivities();
		return name;
	}

	@Test
	public void laterStartSignsInWithTheSavedPasswordOrOpensLogin() {
		String name = formerStart();
		// The sync time is kept under "lastUpdateTime" plus the user's id, so removing it and
		// seeing it return shows a contact sync ran.
		String token = server.store.usersByName.get(name).token, synced = "lastUpdateTime" + server.store.usersByName.get(name).idStr;
		prefs().edit().remove(synced).commit();
		// The stored credential differs from the plain default, so it is not saved as written.
		assertNotEquals(Consts.DefaultPassWord, prefs().getString("authorization", Consts.DefaultPassWord)); // kept encrypted
		start(SplashActivity.class);
		nextIntent(RemindActivity.class);
		// A changed token on the server shows the splash screen signed in again with the saved
		// password.
		assertNotEquals(token, server.store.usersByName.get(name).token);
		assertTrue(prefs().contains(synced)); // the contacts were synced

		// Changing the password on the server makes the saved one fail, so the splash screen opens
		// login in style 3 instead.
		server.store.usersByName.get(name).password = "changed1";
		start(SplashActivity.class);
		assertEquals(3, nextIntent(LoginActivity.class).getIntExtra("style", 0));
	}

	@Test
	public void staffBuildOpensLoginAtFirstStart() {
		// Setting the manifest channel meta-data to the staff value makes this a staff build.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData
				.putString("channel", "hrmy007");
		int users = server.store.usersByName.size();
		SplashActivity s = start(SplashActivity.class);
		HackyViewPager pager = s.findViewById(R.id.welcome_pager);
		// The start button is on the last welcome page, so the pager jumps there without animation
		// and the button is waited for until that page is built.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		waitFor(() -> s.findViewById(R.id.welcome_page_tvstart) != null);
		click(s, R.id.welcome_page_tvstart);
		assertEquals(3, nextIntent(LoginActivity.class).getIntExtra("style", 0));
		// No temporary user was created on the server.
		assertEquals(0, server.store.usersByName.size() - users);
	}

	@Test
	public void updateAsksThenGoesOnOrDownloadsAndInstalls() throws Exception {
		formerStart();
		JSONObject v = server.users.data.getJSONObject("version");
		// verCode 2 makes the check offer an update; finally restores 1 because the server data is
		// shared with other tests.
		v.put("verCode", 2);
		try {
			start(SplashActivity.class);
			answer(false); // next time
			nextIntent(RemindActivity.class);

			start(SplashActivity.class);
			answer(true);
			ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
			// The download dialog reports progress on a scale of 0 to 100.
			assertEquals(100, pd.getMax());
			// nextIntent(null) accepts any component, since the installer intent names none.
			checkInstaller(nextIntent(null));
			assertEquals(100, pd.getProgress());
			// The dialog reaches 100 and is dismissed once the file is saved.
			assertFalse(pd.isShowing());
		} finally {
			v.put("verCode", 1);
		}
	}

	@Test
	public void mandatoryUpdateDownloadsAtOnceAndAFailedDownloadOffersRetryOrGoesOn() throws Exception {
		formerStart();
		JSONObject v = server.users.data.getJSONObject("version");
		v.put("verCode", 2).put("mustUpdate", true);
		// The APK is saved in the app's data directory, the parent of its cache directory.
		File apk = new File(app().getCacheDir().getParent(), Consts.ApkFileName);
		try {
			// A directory in place of the file makes saving the download fail.
			apk.mkdirs(); // the download cannot be saved
			int n = ShadowDialog.getShownDialogs().size();
			start(SplashActivity.class);
			answer(false); // failed: go on
			// The first dialog this start shows is the progress dialog, so a mandatory update
			// downloads without asking.
			assertTrue(ShadowDialog.getShownDialogs().get(n) instanceof ProgressDialog); // not asked first
			nextIntent(RemindActivity.class);

			int m = ShadowDialog.getShownDialogs().size();
			start(SplashActivity.class);
			// The progress dialog and the failure message make two new dialogs.
			waitFor(() -> ShadowDialog.getShownDialogs().size() == m + 2);
			// Removing the directory lets the retry save the file.
			apk.delete();
			answer(true); // failed: retry
			checkInstaller(nextIntent(null));
		} finally {
			v.put("verCode", 1).put("mustUpdate", false);
		}
	}

	@Test
	public void baseDatabaseIsCopiedAndReplacedWhenTheBundledVersionRises() throws Exception {
		File db = app().getDatabasePath(Consts.databaseName);
		DbUpdateManager m = new DbUpdateManager(app(), Consts.databaseName, Util.getUserDataBase(app()));
		m.checkAndUpdateDatabase();
		// "1 6" is base version 1 with 6 categories, as first copied.
		assertEquals("1 6", base(db, null));
		// left by the previous release: its base database at version 0, without a category
		assertEquals("0 5", base(db, "update db_version set version=0; delete from category where id=6"));
		m.checkAndUpdateDatabase();
		// No connection to the database file, including the old one opened to read its version, is
		// left open.
		assertEquals(0, openFiles(db)); // the old one read for its version is closed too
		assertEquals("1 6", base(db, null));
		// once this version has run the main screen (its setRunFlag), the database is not checked again
		prefs().edit().putBoolean("version_" + Util.getCurAppVersion(app()), true).commit();
		base(db, "update db_version set version=0");
		m.checkAndUpdateDatabase();
		// The version stays 0 because the flagged check no longer replaces the database.
		assertEquals("0 6", base(db, null));
	}

	/** How many files this process holds open at the database's path (Linux), deleted ones included. */
	private static long openFiles(File db) throws Exception {
		String path = db.getCanonicalPath();
		// Each entry under /proc/self/fd is a symbolic link to a file the process holds open, so
		// this works only on Linux.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// A prefix match also counts files beside the database that share its path,
					// such as a journal.
					return Files.readSymbolicLink(fd).toString().startsWith(path);
				} catch (Exception e) {
					// A descriptor closed between the listing and the read has no link to follow.
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	/** Runs the statements on the base database; returns its version and category count. */
	private static String base(File db, String sql) {
		// Each call opens and closes its own connection, so it adds nothing to openFiles.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			// Statements are split on ';', so none may contain a semicolon inside a literal.
			for (String s : sql == null ? new String[0] : sql.split(";"))
				d.execSQL(s);
			// For example, version 0 with 5 categories gives "0 5".
			return DatabaseUtils.longForQuery(d, "select version from db_version", null) + " "
					+ DatabaseUtils.queryNumEntries(d, "category");
		} finally {
			d.close();
		}
	}

	@Test
	public void crashRelaunchesTheLaunchActivity() throws Exception {
		Thread t = new Thread(() -> {
			// The exception is left uncaught, so it reaches the app's default uncaught-exception
			// handler.
			throw new IllegalStateException("crash");
		});
		t.start();
		// join waits for the thread to end, and the handler runs on that thread before it ends.
		t.join();
		Intent i = nextIntent(SplashActivity.class);
		// CLEAR_TOP together with the killed process shows the app restarts from the splash
		// screen.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private static void checkInstaller(Intent install) throws Exception {
		// No component means the system chooses the installer from the action and type.
		assertNull(install.getComponent());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (ZipFile z = new ZipFile(install.getData().getPath())) {
			// The downloaded archive must carry the server's new verCode 2 in its version.txt
			// entry, which shows the right file was saved.
			assertTrue(new String(z.getInputStream(z.getEntry("version.txt")).readAllBytes(), "UTF-8").contains("\"verCode\":2"));
		}
	}
}

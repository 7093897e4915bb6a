/*
 * Robolectric tests that drive the main screen and the category screen against the stub server
 * that ServerTestBase runs. Each test first calls startApp, which signs in a temporary user and
 * installs the base database. The test then checks three places at once: the widgets, the server's
 * Store.User record, and the app's shared preferences. The helpers block and flag read the main
 * screen's list of followed categories and its category grid, so later steps can wait on them.
 * Swapping in an expired Authorization shows that a refused save leaves both the server and the
 * screen as they were.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The interest categories: fill in a category's questions and follow it; edit or unfollow it from the main screen. */
public class CategoryJobsTest extends ServerTestBase {
	/**
	 * Shared by every test and helper here; Robolectric gives each test a fresh application.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** A temporary user signed in on an installed app (the base database in place, as the start does). */
	Store.User startApp() {
		String name = signInTemporaryUser();
		// The database update must run before an activity is built, since the category grid and
		// blocks are read from it.
		new DbUpdateManager(app, Consts.databaseName, Util.getUserDataBase(app)).checkAndUpdateDatabase();
		// The server-side record is returned so a test can set fields before a sign-in, or read
		// what a save wrote.
		return server.store.usersByName.get(name);
	}

	/** The main screen's block of a followed category, or null. */
	static View block(Activity main, String title) {
		// Walks the container's direct children and returns the first one whose title text equals
		// the given title exactly.
		ViewGroup parent = main.findViewById(R.id.remind_ll_category);
		for (int i = 0; i < parent.getChildCount(); i++) {
			TextView t = parent.getChildAt(i).findViewById(R.id.category_item_title);
			// Children without a title view are skipped rather than failing.
			if (t != null && title.equals(t.getText().toString()))
				return parent.getChildAt(i);
		}
		return null;
	}

	/** The grid item's flag ("已关注"), null when hidden, "" while the grid is not laid out. */
	static String flag(Activity main, String title) {
		// "" means no grid item has the title, while null means the item exists with its flag
		// hidden; waitFor relies on this difference.
		ViewGroup grid = main.findViewById(R.id.remind_gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if (title.equals(((TextView) item.findViewById(R.id.grid_btn_item_tvtitle)).getText().toString())) {
				TextView f = item.findViewById(R.id.grid_btn_tvflag);
				// Only a VISIBLE flag counts; INVISIBLE and GONE both give null.
				return f.getVisibility() == View.VISIBLE ? f.getText().toString() : null;
			}
		}
		return "";
	}

	@Test
	public void fillInCategoryAndFollowIt() throws Exception {
		Store.User u = startApp();
		// The stub's notices are swapped for one notice in category 4 and restored in finally, so
		// other tests see the original data.
		JSONArray notices = server.posts.noticeData;
		server.posts.noticeData = new JSONArray().put(new JSONObject().put("id", "1").put("title", "减脂").put("content", "本周减脂食谱")
				.put("category", new JSONObject().put("id", 4)).put("topic", new JSONObject().put("name", "健康饮食").put("intro", "吃对才能瘦")));
		try {
			ActivityController<RemindActivity> mc = Robolectric.buildActivity(RemindActivity.class).setup();
			Activity main = mc.get();
			// Before following, the main screen has no block for the category.
			assertNull(block(main, "减肥丰胸"));
			Intent toCategory = ToolJobsTest.openFromGrid(main, "减肥丰胸");
			assertEquals(CategoryActivity.class.getName(), toCategory.getComponent().getClassName());
			// The grid title maps to category id 4, which the server record below stores.
			assertEquals(4, toCategory.getIntExtra("category", 0));
			Activity cat = Robolectric.buildActivity(CategoryActivity.class, toCategory).setup().get();
			assertEquals("减肥丰胸", ((TextView) cat.findViewById(R.id.category_tvtitle)).getText().toString());
			// This answer panel is visible for category 4, which asks for height and weight.
			assertEquals(View.VISIBLE, cat.findViewById(R.id.categoty_jianfei).getVisibility());
			cat.findViewById(R.id.category_edtheight).performClick();
			// ToolJobsTest.pick sets the latest number-picker dialog to 165 and confirms it.
			ToolJobsTest.pick(165);
			cat.findViewById(R.id.category_edtweight).performClick();
			ToolJobsTest.pick(55);
			cat.findViewById(R.id.category_gender).performClick();
			// One click on the gender field shows 女, which the server stores as gender 0 (checked
			// below).
			assertEquals("女", ((TextView) cat.findViewById(R.id.category_gender)).getText().toString());
			cat.findViewById(R.id.category_tvok).performClick();
			// The submit completes asynchronously, so the test waits until an activity is started.
			waitFor(() -> shadowOf(cat).peekNextStartedActivity() != null);
			Intent forum = shadowOf(cat).getNextStartedActivity();
			assertEquals(PostListActivity.class.getName(), forum.getComponent().getClassName());
			assertEquals(4, forum.getIntExtra("category", 0));
			assertTrue(cat.isFinishing());
			// The follow, height, weight and gender all reach the server record and the local
			// preferences. followCategory is stored in preferences as the string "4".
			assertArrayEquals(new int[] { 4 }, u.followCategory);
			assertEquals(165, u.height);
			assertEquals(55, u.weight);
			assertEquals(0, u.gender);
			assertEquals("4", app.getSharedPreferences(Consts.SharedPreferencesName, 0).getString("followCategory", ""));
			assertEquals(165, app.getSharedPreferences(Consts.SharedPreferencesName, 0).getInt("height", 0));

			// back on the main screen: the category is followed, its block shows its notice
			mc.pause().resume();
			// The pause and resume make the main screen reload its categories, and the flag is set
			// asynchronously, so the test waits for it.
			waitFor(() -> "已关注".equals(flag(main, "减肥丰胸")));
			View block = block(main, "减肥丰胸");
			assertEquals("吃对才能瘦", ((TextView) block.findViewById(R.id.category_item_tvtile)).getText().toString());
			assertEquals("本周减脂食谱", ((TextView) block.findViewById(R.id.notice_item_content)).getText().toString());
		} finally {
			// Restoring here keeps a failed assertion from leaking the one-notice list into later
			// tests.
			server.posts.noticeData = notices;
		}
	}

	@Test
	public void editAndUnfollowFromMainScreen() {
		Store.User u = startApp();
		// These are set on the server record and then pulled into the app by a fresh LoginTask, so
		// the main screen starts with category 4 followed.
		u.followCategory = new int[] { 4 };
		u.height = 160;
		u.weight = 60;
		// A one-slot array lets the callback lambda write its result; null means the sign-in has
		// not finished.
		final Boolean[] done = new Boolean[1];
		new LoginTask(app, false, (ok, msg) -> done[0] = ok).execute(u.userName, Consts.DefaultPassWord);
		waitFor(() -> done[0] != null);
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		assertEquals("已关注", flag(main, "减肥丰胸"));
		block(main, "减肥丰胸").findViewById(R.id.category_item_ivconfig).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		assertEquals("减肥丰胸", ((TextView) editor.findViewById(R.id.edit_categoty_tvtile)).getText().toString());
		assertEquals("60", ((TextView) editor.findViewById(R.id.edit_category_edtweight)).getText().toString());
		editor.findViewById(R.id.edit_category_edtweight).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker opens at the current weight 60, split over its two wheels as 0 and 6.
		assertEquals(0, ((NumberPicker) picker.findViewById(R.id.numberPicker_np1)).getValue());
		assertEquals(6, ((NumberPicker) picker.findViewById(R.id.numberPicker_np2)).getValue());
		ToolJobsTest.pick(52);
		assertEquals("52", ((TextView) editor.findViewById(R.id.edit_category_edtweight)).getText().toString());
		editor.findViewById(R.id.edit_categoty_btnok).performClick();
		// The dialog closes at once, while the save runs in the background, hence the wait on the
		// user's weight.
		assertFalse(editor.isShowing());
		waitFor(() -> User.getInstance(app).weight == 52);
		assertEquals(52, u.weight);
		// Editing weight leaves the other answer as it was on the server.
		assertEquals(160, u.height);

		// unfollow: the block goes, the grid's flag too
		block(main, "减肥丰胸").findViewById(R.id.category_item_ivconfig).performClick();
		// Tapping the cancel action in the editor unfollows the category.
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_category_tvcancelaction).performClick();
		// The block is removed right away; the server record and the grid flag follow
		// asynchronously, so both are waited on.
		assertNull(block(main, "减肥丰胸"));
		waitFor(() -> u.followCategory.length == 0);
		waitFor(() -> flag(main, "减肥丰胸") == null);
		assertFalse(User.getInstance(app).categoryIsAttentioned(4));
	}

	@Test
	public void refusedUpdatesKeepWhatIsSaved() {
		Store.User u = startApp();
		u.followCategory = new int[] { 4 };
		final Boolean[] done = new Boolean[1];
		new LoginTask(app, false, (ok, msg) -> done[0] = ok).execute(u.userName, Consts.DefaultPassWord);
		waitFor(() -> done[0] != null);
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		// The real token is kept so it can be restored for the retry below. "expired" makes the
		// stub server refuse the requests.
		String token = User.getInstance(app).Authorization;
		User.getInstance(app).Authorization = "expired";
		// unfollowing on the main screen: the block stays
		block(main, "减肥丰胸").findViewById(R.id.category_item_ivconfig).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_category_tvcancelaction).performClick();
		waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, the block and the local follow state both stay.
		assertNotNull(block(main, "减肥丰胸"));
		assertTrue(User.getInstance(app).categoryIsAttentioned(4));
		// a category's answers: the questions stay, for another try
		Activity cat = Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class)
				.putExtra("category", 1).putExtra("title", "育儿知识")).setup().get();
		cat.findViewById(R.id.category_edtbabybirthday).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.datepicker_tvToday).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.datapicker_btnok).performClick();
		cat.findViewById(R.id.category_tvok).performClick();
		waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(cat).getNextStartedActivity());
		// A refused submit keeps the screen open with its answers, and no forum is started.
		assertFalse(cat.isFinishing());
		// With the token back, the same screen can submit again.
		User.getInstance(app).Authorization = token;
		cat.findViewById(R.id.category_tvok).performClick();
		waitFor(() -> cat.isFinishing());
		// The new category is appended after the one already followed.
		assertArrayEquals(new int[] { 4, 1 }, u.followCategory);
	}

	@Test
	public void eachCategoryAsksItsOwnAnswersAndCanBeSkipped() {
		startApp();
		// The refused messages are indexed by category id minus one, one per category from 1 to 4.
		String[] refused = { "请选择宝宝日期", "请选择预产期", "请选择皮肤问题", "请选择身高" };
		for (int c = 1; c <= 4; c++) {
			Activity cat = Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class)
					.putExtra("category", c).putExtra("title", "c" + c)).setup().get();
			if (c == 2) {
				// a due date more than ten months ahead is refused
				cat.findViewById(R.id.category_edtduedate).performClick();
				Dialog d = ShadowDialog.getLatestDialog();
				NumberPicker year = d.findViewById(R.id.numpicker_year);
				((NumberPicker.OnValueChangeListener) d).onValueChange(year, 0, 1);
				d.findViewById(R.id.datapicker_btnok).performClick();
				assertEquals("只能选择十个月之内的日期", ShadowToast.getTextOfLatestToast());
			}
			cat.findViewById(R.id.category_tvok).performClick();
			// With nothing answered, each category refuses with its own first missing answer and
			// stays open.
			assertEquals(refused[c - 1], ShadowToast.getTextOfLatestToast());
			assertFalse(cat.isFinishing());
		}
		// a due date picked as today is taken
		Activity cat = Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class)
				.putExtra("category", 2).putExtra("title", "孕期护理")).setup().get();
		cat.findViewById(R.id.category_edtduedate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.datepicker_tvToday).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.datapicker_btnok).performClick();
		// This builds today's date in the same yyyy-MM-dd form the field displays.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals(today, ((TextView) cat.findViewById(R.id.category_edtduedate)).getText().toString());

		// skipping opens the forum and is remembered: the main screen then opens the category's tags
		cat.findViewById(R.id.category_tvnext).performClick();
		assertEquals(PostListActivity.class.getName(), shadowOf(cat).getNextStartedActivity().getComponent().getClassName());
		// The skip is stored under "ignoreCategory" followed by the category id.
		assertTrue(MySharedPreferences.getInstance(app).getBoolean("ignoreCategory2", false));
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		// Once skipped, the grid opens TagsActivity for that category instead of the questions.
		assertEquals(TagsActivity.class.getName(), ToolJobsTest.openFromGrid(main, "孕期护理").getComponent().getClassName());
	}
}

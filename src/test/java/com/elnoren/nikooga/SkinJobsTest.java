/*
 * Drives the skin-care flows end to end under Robolectric against the shared stub server. Each
 * test signs a user in through LoginTask, walks the skin test's pager by clicking grid options and
 * the next button, and then checks the result page, the started intents, the toasts, the user
 * objects in the server's store and the saved preferences. The helper answer relies on question,
 * which finds a question's page by its title prefix rather than by child position. One test swaps
 * a server route for a refusing one and puts the previous handler back in a finally block, because
 * the server outlives each test.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.User;
import com.elnoren.customclass.VerticalViewPager;
import com.elnoren.msgpush.JPushReceiver;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Skin test, applying for a care plan, the plan and a product push. */
public class SkinJobsTest extends ServerTestBase {
	/**
	 * Taken when each test instance is built, so it is the application of that test's run.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** A registered user (as the server holds one) signed in through the app's LoginTask. */
	Store.User signInRegisteredUser() {
		// Gives an 11-character mobile number: "139" plus the first 8 digits of nanoTime, for
		// example 123456789012345 gives "13912345678".
		String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		// The user is put straight into the server's store, and no app screen is involved; the
		// name also serves as the mobile number.
		Store.User u = server.store.addUser(mobile, "abc123", false);
		u.mobile = mobile;
		// The holder stays null until the LoginTask callback stores its result, and waitFor pumps
		// the main looper so that the callback can run.
		final Boolean[] done = new Boolean[1];
		new LoginTask(app, false, (ok, msg) -> done[0] = ok).execute(mobile, "abc123");
		waitFor(() -> done[0] != null);
		assertTrue(done[0]);
		return u;
	}

	/** Answers the questions shown (option index per question), pressing next, then submit. */
	static void answer(Activity test, int... options) {
		// Before each answer it asserts that the current page equals the question's index, so the
		// pager must start on page 0. The next press after the last option given either moves on
		// or submits.
		ViewPager pager = test.findViewById(R.id.skintest_viewpager);
		for (int q = 0; q < options.length; q++) {
			assertEquals(q, pager.getCurrentItem());
			GridView gv = question(pager, q + 1);
			// The adapter's view for the option is passed as the clicked view, with the option
			// index used as both position and id.
			gv.performItemClick(gv.getAdapter().getView(options[q], null, gv), options[q], options[q]);
			test.findViewById(R.id.skintest_tvnext).performClick();
		}
	}

	/** The grid of question n (its page's title starts with "n."). */
	static GridView question(ViewGroup pager, int n) {
		// Only pages the ViewPager holds as children are searched, so question n must be the
		// current page or one near it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			// A page matches when its first child's text starts with "n." and its second child is
			// a GridView. "1." does not match a "10." title, because the second character differs.
			if (p instanceof ViewGroup && ((ViewGroup) p).getChildAt(1) instanceof GridView
					&& ((TextView) ((ViewGroup) p).getChildAt(0)).getText().toString().startsWith(n + "."))
				return (GridView) ((ViewGroup) p).getChildAt(1);
		}
		throw new AssertionError("question " + n + " not shown");
	}

	@Test
	public void skinTestResultThenTemporaryUserRegistersForThePlan() {
		// The user is temporary, so applying for a plan must first lead to registration.
		String name = signInTemporaryUser();
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		Intent toTest = ToolJobsTest.openFromGrid(main, "皮肤护理");
		assertEquals(SkinTestActivity.class.getName(), toTest.getComponent().getClassName());
		Activity test = Robolectric.buildActivity(SkinTestActivity.class, toTest).setup().get();
		assertEquals("下一步", text(test, R.id.skintest_tvnext));
		// The option indices are zero-based. The server keeps them one-based as "2,1,3,4,1", as
		// the check further down shows.
		answer(test, 1, 0, 2, 3, 0);
		ViewPager pager = test.findViewById(R.id.skintest_viewpager);
		// Pages 0 to 4 hold the five questions, and page 5 is the result.
		waitFor(() -> pager.getCurrentItem() == 5);
		assertEquals(View.GONE, test.findViewById(R.id.skintest_llbottom).getVisibility());
		assertEquals("您的测试结果为：斑点型问题皮肤", text(test, R.id.skin_tvresulttile));
		// The description at index 3 of the array is expected for skin type 4.
		assertEquals("\t\t\t\t" + test.getResources().getStringArray(R.array.skindescription)[3], text(test, R.id.skin_tvresultdescription));
		Store.User u = server.store.usersByName.get(name);
		assertEquals(4, u.skinTypeId);
		assertEquals("2,1,3,4,1", u.skinAnswer);

		// a temporary user applying is sent to register first
		test.findViewById(R.id.skin_btnok).performClick();
		// peek leaves the intent queued, so the next line can still take it.
		waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
		Intent toRegist = shadowOf(test).getNextStartedActivity();
		assertEquals(RegistActivity.class.getName(), toRegist.getComponent().getClassName());
		// The style extra is 1 here, when the test screen sends the user to register. The
		// registration screen later sends style 2 to the plan.
		assertEquals(1, toRegist.getIntExtra("style", 0));
		assertEquals("注册为正式用户才能申请皮肤护理方案", ShadowToast.getTextOfLatestToast());
		assertTrue(test.isFinishing());

		Activity regist = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
		// A second 11-character number, made the same way with a "138" prefix.
		String mobile = "138" + String.valueOf(System.nanoTime()).substring(0, 8);
		((EditText) regist.findViewById(R.id.regist_edt_username)).setText(mobile);
		regist.findViewById(R.id.regist_btngetcode).performClick();
		// The stub server records each SMS code under its mobile number, and the test types that
		// code in.
		waitFor(() -> server.users.smsCodes.containsKey(mobile));
		((EditText) regist.findViewById(R.id.regist_edt_code)).setText(server.users.smsCodes.get(mobile));
		((EditText) regist.findViewById(R.id.regist_edt_password)).setText("abc123");
		regist.findViewById(R.id.regist_btn_regist).performClick();
		waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
		Intent toPlan = shadowOf(regist).getNextStartedActivity();
		assertEquals(SkinCarePlanActivity.class.getName(), toPlan.getComponent().getClassName());
		assertEquals(2, toPlan.getIntExtra("style", 0));
		// u is the same store object that the temporary name mapped to, so registration turned
		// that user into a permanent one in place.
		assertFalse(u.isTemp);
		assertEquals(2, User.getInstance(app).nurseSchemeState);
		Activity plan = Robolectric.buildActivity(SkinCarePlanActivity.class, toPlan).setup().get();
		// This answer set leads to three item buttons on the plan screen.
		waitFor(() -> ((ViewGroup) plan.findViewById(R.id.scheme_llitems)).getChildCount() == 3);
		// Back from a plan reached through registration returns to the main screen
		plan.findViewById(R.id.careplan_btnback).performClick();
		Intent home = shadowOf(plan).getNextStartedActivity();
		assertEquals(RemindActivity.class.getName(), home.getComponent().getClassName());
		// The clear-top flag bit must be set on the intent that returns to the main screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void registeredUserGetsAndBrowsesThePlan() {
		Store.User u = signInRegisteredUser();
		Activity test = Robolectric.buildActivity(SkinTestActivity.class).setup().get();
		// These answers lead to a plan with two item buttons.
		answer(test, 0, 1, 0, 0, 2);
		ViewPager pager = test.findViewById(R.id.skintest_viewpager);
		waitFor(() -> pager.getCurrentItem() == 5);
		test.findViewById(R.id.skin_btnok).performClick();
		waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
		assertEquals(SkinCarePlanActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, u.nurseSchemeState);
		// The plan state is checked in both the server's store and the app's shared preferences.
		assertEquals(2, app.getSharedPreferences(Consts.SharedPreferencesName, 0).getInt("nurseSchemeState", 0));

		// from now on the main screen's skin-care item opens the plan: dry skin, the moisturising plan
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		Intent toPlan = ToolJobsTest.openFromGrid(main, "皮肤护理");
		assertEquals(SkinCarePlanActivity.class.getName(), toPlan.getComponent().getClassName());
		Activity plan = Robolectric.buildActivity(SkinCarePlanActivity.class, toPlan).setup().get();
		ViewGroup buttons = plan.findViewById(R.id.scheme_llitems);
		waitFor(() -> buttons.getChildCount() == 2);
		assertEquals("日间护理", ((TextView) buttons.getChildAt(0)).getText().toString());
		assertEquals("夜间护理", ((TextView) buttons.getChildAt(1)).getText().toString());
		ViewPager categories = plan.findViewById(R.id.scheme_viewpager);
		// Waiting for a page child as well as the count makes sure the first category page has
		// been built before its views are read.
		waitFor(() -> categories.getAdapter().getCount() == 2 && categories.getChildCount() > 0);
		VerticalViewPager products = categories.getChildAt(0).findViewById(R.id.scheme_category_pager);
		// The first category has four products, and it shows one dot for each.
		assertEquals(4, products.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) categories.getChildAt(0).findViewById(R.id.scheme_category_dot)).getChildCount());
		View first = products.getChildAt(0);
		assertEquals("清洁", text(first, R.id.scheme_product_item_tvtitle));
		assertEquals("氨基酸洁面乳", text(first, R.id.scheme_product_item_tvname));
		assertEquals("温和清洁，不紧绷", text(first, R.id.scheme_product_item_tvdescription));
		buttons.getChildAt(1).performClick();
		// Clicking the second item button moves the categories pager to page 1 at once.
		assertEquals(1, categories.getCurrentItem());
		plan.findViewById(R.id.careplan_btnback).performClick();
		assertTrue(plan.isFinishing());

		// the server refuses (signed out elsewhere): the no-plan picture
		User.getInstance(app).Authorization = "stale";
		Activity refused = Robolectric.buildActivity(SkinCarePlanActivity.class, toPlan).setup().get();
		waitFor(() -> refused.findViewById(R.id.scheme_ivnoscheme).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ViewGroup) refused.findViewById(R.id.scheme_llitems)).getChildCount());
	}

	@Test
	public void planNotGrantedKeepsTheResult() throws Exception {
		signInRegisteredUser();
		Activity test = Robolectric.buildActivity(SkinTestActivity.class).setup().get();
		answer(test, 0, 1, 0, 0, 2);
		ViewPager pager = test.findViewById(R.id.skintest_viewpager);
		waitFor(() -> pager.getCurrentItem() == 5);
		String apply = "/api/v1/" + Consts.NurseSchemeApply;
		// route installs the refusing handler and returns the one it replaced, which is kept so it
		// can be restored.
		StubServer.Handler granting = server.route(apply, req -> new JSONObject().put("success", false));
		try {
			test.findViewById(R.id.skin_btnok).performClick();
			waitFor(() -> "获取方案失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The handler is restored even if the wait times out, so later tests using the shared
			// server get the normal apply route.
			server.route(apply, granting);
		}
		// A refused apply starts nothing, keeps the test screen open and leaves the plan state at
		// 0 in both places.
		assertNull(shadowOf(test).peekNextStartedActivity());
		assertFalse(test.isFinishing());
		assertEquals(0, User.getInstance(app).nurseSchemeState);
		assertEquals(0, app.getSharedPreferences(Consts.SharedPreferencesName, 0).getInt("nurseSchemeState", 0));
	}

	@Test
	public void leavingAsThePlanIsShown() {
		signInRegisteredUser();
		// Setting the state directly opens the plan screen without taking the test first.
		User.getInstance(app).nurseSchemeState = 2;
		ActivityController<SkinCarePlanActivity> c = Robolectric.buildActivity(SkinCarePlanActivity.class).setup();
		ViewPager categories = c.get().findViewById(R.id.scheme_viewpager);
		waitFor(() -> categories.getAdapter().getCount() == 2);
		// The activity is torn down right after its categories load. The test passes as long as
		// nothing throws here or in the idle that follows.
		c.pause().stop().destroy();
		// Lets the main looper's tasks that fall due within the next 200 ms run after the activity
		// is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void skinTestRulesAndRefusedSubmit() {
		signInTemporaryUser();
		Activity test = Robolectric.buildActivity(SkinTestActivity.class).setup().get();
		ViewPager pager = test.findViewById(R.id.skintest_viewpager);
		// On the first page the previous button is hidden.
		assertEquals(View.INVISIBLE, test.findViewById(R.id.skintest_tvlast).getVisibility());
		test.findViewById(R.id.skintest_tvnext).performClick();
		// Pressing next with no option chosen shows a toast and leaves the pager on page 0.
		assertEquals("请先进行选择", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pager.getCurrentItem());
		answer(test, 0, 0);
		// After answering two questions the pager is on page 2, and the previous button takes it
		// back to page 1.
		test.findViewById(R.id.skintest_tvlast).performClick();
		assertEquals(1, pager.getCurrentItem());
		test.findViewById(R.id.skintest_tvnext).performClick();
		assertEquals(2, pager.getCurrentItem());
		GridView gv = question(pager, 3);
		// Option clicks here pass a null view; only the position and id carry the choice.
		gv.performItemClick(null, 1, 1);
		test.findViewById(R.id.skintest_tvnext).performClick();
		question(pager, 4).performItemClick(null, 5, 5);
		test.findViewById(R.id.skintest_tvnext).performClick();
		// On the last question the next button reads as submit, and pressing it with no choice
		// only shows the toast.
		assertEquals("提交", text(test, R.id.skintest_tvnext));
		test.findViewById(R.id.skintest_tvnext).performClick();
		assertEquals("请先进行选择", ShadowToast.getTextOfLatestToast());
		// the server refuses (signed out elsewhere): no result page
		User.getInstance(app).Authorization = "stale";
		question(pager, 5).performItemClick(null, 0, 0);
		test.findViewById(R.id.skintest_tvnext).performClick();
		waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		// When the server refuses, the pager stays on the last question, page 4, with no result
		// page.
		assertEquals(4, pager.getCurrentItem());
	}

	@Test
	public void productPushShowsOneCategory() {
		signInRegisteredUser();
		// the push opened, as JPush hands it to the app's receiver (Robolectric starts no manifest receivers here)
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
				"{\"action\":\"product\",\"category\":\"4\",\"product\":\"5\"}");
		// The receiver is called directly with the opened-notification intent, and the activity it
		// starts is read from the application's queue.
		new JPushReceiver().onReceive(app, push);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SchemeMsgActivity.class.getName(), next.getComponent().getClassName());
		Activity msg = Robolectric.buildActivity(SchemeMsgActivity.class, next).setup().get();
		VerticalViewPager pager = msg.findViewById(R.id.scheme_msg_pager);
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		assertEquals("夜间护理", text(msg, R.id.scheme_msg_tvtitle));
		// A push naming both a category and a product shows that single product, with no dots.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("修护", text(pager.getChildAt(0), R.id.scheme_product_item_tvtitle));
		assertEquals(0, ((ViewGroup) msg.findViewById(R.id.scheme_msg_dot)).getChildCount());

		// without a product: the category's products, one dot each
		new JPushReceiver().onReceive(app, push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"action\":\"product\",\"category\":\"3\"}"));
		Activity msg2 = Robolectric.buildActivity(SchemeMsgActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		VerticalViewPager pager2 = msg2.findViewById(R.id.scheme_msg_pager);
		waitFor(() -> pager2.getAdapter() != null);
		assertEquals("日间护理", text(msg2, R.id.scheme_msg_tvtitle));
		// Category 3 has three products, and it shows one dot for each.
		assertEquals(3, pager2.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) msg2.findViewById(R.id.scheme_msg_dot)).getChildCount());
	}
}

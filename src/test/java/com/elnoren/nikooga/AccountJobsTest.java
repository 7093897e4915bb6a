/*
 * Robolectric tests that drive the account-book screens as a user would. They click views, feed
 * the keypad and picker dialogs, and pass each started intent on to the next activity, while a
 * stub HTTP server holds the server side. Each test signs a fresh user in through LoginTask and
 * seeds server data with api calls. It then usually opens the overview with a sync and checks
 * three places: the visible text, the local FinalDb tables, and the server's live records. Results
 * that arrive from background work are always awaited with waitFor. The helpers at the end wrap
 * the repeated steps, such as taking the next started intent or finding a record that is not
 * removed.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.AccountBook;
import com.elnoren.db.AccountBudget;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountDaybook;
import com.elnoren.db.AccountMember;
import com.elnoren.db.UserBook;
import com.elnoren.loader.HRService;
import com.elnoren.msgpush.JPushReceiver;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import cn.jpush.android.api.JPushInterface;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The account-book jobs as a user runs them, from the screen that starts each, against the stub server. */
public class AccountJobsTest extends ServerTestBase {

	/**
	 * Opens the overview from the main screen's bottom bar, which must ask for a sync. A fresh
	 * user's default book shows its name, no budget and a placeholder first row. Entries and a
	 * budget made straight on the server then arrive through the menu's sync item.
	 */
	@Test
	public void overviewFromMainScreenSyncsAndSums() throws Exception {
		Store.User u = signIn();
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		ViewGroup bar = main.findViewById(R.id.remind_ll_bottm);
		// The third child of the bottom bar is the account button, and its dot_button takes the
		// click.
		bar.getChildAt(2).findViewById(R.id.dot_button).performClick();
		Intent i = next();
		assertEquals(MyAccountActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("sync", false));
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class, i).setup().get();
		// The book name appears only after the opening sync has stored the server's default book,
		// whose id becomes curBookId.
		waitFor(() -> "日常账本".equals(text(a, R.id.myaccount_accountbook)));
		String book = server.accounts.defaultBooks.get(u.idStr);
		assertEquals(book, MyAccountActivity.curBookId);
		assertEquals("设置预算", text(a, R.id.myaccount_set_budget));
		// With no entries, row 0 shows a prompt instead of an entry.
		assertEquals("您还没有开始记账，快来记一笔吧", rowText(a, 0, R.id.account_item_tvdate));

		// entries and a budget recorded on another device come in through the menu's sync
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
		// now is formatted with Locale.US so the tradedAt text has plain digits. Both entries fall
		// in today, this week and this month, so rows 1 to 3 show the same sums below. In this
		// app, credit holds an expense amount and debit an income.
		api(u, "account/daybook/create", "book", book, "category", "1", "credit", "30", "tradedAt", now);
		api(u, "account/daybook/create", "book", book, "category", "17", "debit", "100", "tradedAt", now);
		api(u, "account/budget/update", "book", book, "category", "0", "amount", "500");
		a.findViewById(R.id.myaccount_ivbook).performClick();
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv);
		// Item 2 of the four menu items is sync. A shared book's menu has only three, as the
		// invitations test shows.
		assertEquals(4, menu.getAdapter().getCount());
		menu.performItemClick(null, 2, 2);
		// The wait covers both the success toast and the budget balance: the 500 budget minus the
		// 30 spent gives 470.00.
		waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()) && "470.00".equals(text(a, R.id.myaccount_tvbudget)));
		// Once a budget exists, the label switches from the set-budget text to the balance text.
		assertEquals("预算余额", text(a, R.id.myaccount_set_budget));
		assertEquals("100.00", text(a, R.id.myaccount_tvIncome));
		assertEquals("30.00", text(a, R.id.myaccount_tvexpenditure));
		// Rows 1, 2 and 3 are today, this week and this month, and both entries count in each.
		for (int row = 1; row <= 3; row++) {
			assertEquals("100.00", rowText(a, row, R.id.account_item_tvincome));
			assertEquals("30.00", rowText(a, row, R.id.account_item_tvexpenditure));
		}
		// Row 0 is the latest entry, here the category 17 income: its category name as title, an
		// income tag after the date, and its amount.
		assertEquals("工资", rowText(a, 0, R.id.account_item_tvtitle));
		assertTrue(rowText(a, 0, R.id.account_item_tvdate).endsWith("[收入]"));
		assertEquals("100.00", rowText(a, 0, R.id.account_item_tvincome));
		// Exactly the two server entries are stored locally, with no duplicate from the opening
		// sync.
		assertEquals(2, db().findAll(AccountDaybook.class).size());
	}

	/**
	 * Records an expense through the add screen, setting amount, category, date and a member
	 * created along the way. It then records an income, checking each entry locally and on the
	 * server, and the month totals on the overview.
	 */
	@Test
	public void recordExpenseWithNewMemberAndIncome() throws Exception {
		signIn();
		ActivityController<MyAccountActivity> mc = overview();
		MyAccountActivity m = mc.get();
		String book = MyAccountActivity.curBookId;
		m.findViewById(R.id.myaccount_add).performClick();
		Intent i = next();
		// The add screen receives the current book through book_id.
		assertEquals(book, i.getStringExtra("book_id"));
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, i).setup().get();
		// A new entry starts as an expense.
		assertEquals("新增支出", text(a, R.id.addaccount_tvbookstyle));
		keypad("12.5");
		// Keypad input 12.5 shows with two decimals.
		assertEquals("12.50", text(a, R.id.accountNum));
		GridView page = categoryPage(a);
		// A pager page holds 15 category tiles, and categoryPage relies on that page size.
		assertEquals(15, page.getAdapter().getCount());
		page.performItemClick(null, 1, 1);
		assertEquals("购物", tileName(page, 1));
		// The chosen tile's name takes the highlight colour, which confirms the selection.
		assertEquals(Color.parseColor("#EA7BB5"), ((TextView) page.getAdapter().getView(1, null, page)
				.findViewById(R.id.account_category_item_ivname)).getCurrentTextColor());

		a.findViewById(R.id.addaccount_date).performClick();
		Calendar c = Calendar.getInstance();
		// pickDateTime takes a 1-based month, hence the +1. The pick is the 1st of the current
		// month at 08:05.
		pickDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1, 8, 5);
		// The expected text is yyyy-MM-01 of this month. The screen puts two spaces before the
		// time, while the stored time, formatted below, has one.
		String day1 = new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime()) + "01";
		assertEquals(day1 + "  08:05", text(a, R.id.addaccount_tvdate));

		// the member comes from the member list, where a new one is added first
		a.findViewById(R.id.addaccount_member).performClick();
		// The member list is started for a result with request code 3, so its reply must be handed
		// back with receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, pick.requestCode);
		ActivityController<EditMemberActivity> ec = Robolectric.buildActivity(EditMemberActivity.class, pick.intent).setup();
		ec.get().findViewById(R.id.add_member).performClick();
		AddMemberActivity am = Robolectric.buildActivity(AddMemberActivity.class, next()).setup().get();
		am.findViewById(R.id.addmember_save).performClick();
		// Saving an empty name only raises a toast.
		assertEquals("请先填写成员名称", ShadowToast.getTextOfLatestToast());
		((EditText) am.findViewById(R.id.addmember_edit)).setText("宝宝");
		am.findViewById(R.id.addmember_save).performClick();
		// The add-member screen finishes once the member is saved.
		waitFor(am::isFinishing);
		// The user is new, so this is the only member. It belongs to the current book and has a
		// live server copy with the same id.
		AccountMember member = db().findAll(AccountMember.class).get(0);
		assertEquals(book, member.getBook_id());
		assertEquals(member.getIdStr(), live(server.accounts.members, "idStr", member.getIdStr()).getString("idStr"));
		// Pausing and resuming the member list makes it reload and show the new member.
		ec.pause().resume();
		ListView members = ec.get().findViewById(R.id.editmember_lv);
		assertEquals(1, members.getAdapter().getCount());
		members.performItemClick(null, 0, 0);
		// Clicking a member in the list finishes it, with the member in its result intent.
		assertTrue(ec.get().isFinishing());
		// Robolectric does not carry results between activities by itself, so the list's result
		// intent is passed to the add screen here.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(ec.get()).getResultIntent());
		assertEquals("宝宝", text(a, R.id.addaccount_tvmember));

		((EditText) a.findViewById(R.id.tvremarkcontent)).setText("午饭");
		a.findViewById(R.id.addaccount_save).performClick();
		waitFor(a::isFinishing);
		AccountDaybook d = db().findAll(AccountDaybook.class).get(0);
		// The 12.5 went to credit, the expense side. Tile 1 of the first expense page is saved as
		// category id 2.
		assertEquals(12.5, d.getCredit(), 0);
		assertEquals(0, d.getDebit(), 0);
		assertEquals("2", d.getCategory_id());
		assertEquals(member.getIdStr(), d.getMember_id());
		assertEquals("午饭", d.getNotes());
		// The local trade time matches the picked day and time. The server copy, found through
		// live, has the same amount, category and notes.
		assertEquals(day1 + " 08:05", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d.getTraded_at()));
		JSONObject sd = live(server.accounts.daybooks, "idStr", d.getIdStr());
		assertEquals(12.5, sd.getDouble("credit"), 0);
		assertEquals("2", sd.getString("categoryId"));
		assertEquals("午饭", sd.getString("notes"));

		m.findViewById(R.id.myaccount_add).performClick();
		a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
		// Clicking the type label flips a new entry to income. The category pager then shows
		// income categories, starting with category 17.
		a.findViewById(R.id.addaccount_tvbookstyle).performClick();
		assertEquals("新增收入", text(a, R.id.addaccount_tvbookstyle));
		assertEquals("工资", tileName(categoryPage(a), 0));
		// No tile is clicked, so the save uses the first income category, id 17, as checked below.
		keypad("100");
		a.findViewById(R.id.addaccount_save).performClick();
		waitFor(a::isFinishing);
		// The income is the only entry with a debit above 0.
		d = db().findAllByWhere(AccountDaybook.class, "debit>0").get(0);
		assertEquals(100, d.getDebit(), 0);
		assertEquals("17", d.getCategory_id());
		// Type 2 marks income, while the edit test shows type 1 for an expense.
		assertEquals(2, d.getType());
		assertEquals(100, live(server.accounts.daybooks, "idStr", d.getIdStr()).getDouble("debit"), 0);
		// The overview reloads on resume, so the month shows 100.00 income and 12.50 expense.
		mc.pause().resume();
		overviewShows(m, "100.00", "12.50");
	}

	/**
	 * Opens an income entry from the overview's latest row and switches it to an expense with a
	 * new amount. It checks that the local row, the server record and the overview all change.
	 */
	@Test
	public void editEntrySwitchingIncomeToExpense() throws Exception {
		Store.User u = signIn();
		String book = serverBook(u);
		// This income in category 18, with notes, is the user's only entry, so it is overview row
		// 0.
		api(u, "account/daybook/create", "book", book, "category", "18", "debit", "100", "notes", "年终");
		ActivityController<MyAccountActivity> mc = overview();
		rowOf(mc.get(), 0).performClick();
		Intent i = next();
		String id = i.getStringExtra("daybookId");
		assertEquals(book, i.getStringExtra("book_id"));
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, i).setup().get();
		// One second of main-looper time passes to show that opening an existing entry does not
		// pop up the keypad by itself. Only the click on the amount below opens it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(app()).getLatestPopupWindow());
		// An existing entry's type label has no new-entry prefix.
		assertEquals("收入", text(a, R.id.addaccount_tvbookstyle));
		assertEquals("100.00", text(a, R.id.accountNum));
		assertEquals("年终", text(a, R.id.tvremarkcontent));
		// An entry without a member shows the no-member text.
		assertEquals("无成员", text(a, R.id.addaccount_tvmember));
		a.findViewById(R.id.addaccount_tvbookstyle).performClick();
		assertEquals("支出", text(a, R.id.addaccount_tvbookstyle));
		a.findViewById(R.id.accountNum).performClick();
		keypad("80");
		a.findViewById(R.id.addaccount_save).performClick();
		waitFor(a::isFinishing);
		// The row is looked up by the id passed in the intent, so the edit updated the same row
		// instead of adding one.
		AccountDaybook d = db().findAllByWhere(AccountDaybook.class, "idStr='" + id + "'").get(0);
		assertEquals(80, d.getCredit(), 0);
		assertEquals(0, d.getDebit(), 0);
		assertEquals(1, d.getType());
		// Switching to expense resets the category to the first expense category, id 1, which
		// becomes row 0's title below.
		assertEquals("1", d.getCategory_id());
		JSONObject sd = live(server.accounts.daybooks, "idStr", id);
		assertEquals(80, sd.getDouble("credit"), 0);
		// The debit is zeroed on the server as well, so the old income is gone there too.
		assertEquals(0, sd.getDouble("debit"), 0);
		mc.pause().resume();
		// The month now shows 0.00 income and 80.00 expense.
		overviewShows(mc.get(), "0.00", "80.00");
		assertTrue(rowText(mc.get(), 0, R.id.account_item_tvdate).endsWith("[支出]"));
		assertEquals("餐饮", rowText(mc.get(), 0, R.id.account_item_tvtitle));
	}

	/**
	 * Two other users invite this user to their books. One invitation is ignored and the other
	 * accepted, which switches the overview to the shared book. The test then checks the
	 * book-management and book-picker screens, switches to a second own book and makes it the
	 * default in the app and on the server.
	 */
	@Test
	public void invitationsAcceptOrIgnoreThenBrowseSwitchAndSetDefault() throws Exception {
		Store.User me = signIn();
		String mine = serverBook(me);
		// This second own book is used later to test setting the default.
		String trip = api(me, "account/book/create", "name", "旅行").getString("idStr");
		Store.User b = otherUser("小红"), c = otherUser("小明");
		String bBook = serverBook(b), cBook = serverBook(c);
		// One 40 expense in the first inviter's book, seen after switching to it.
		api(b, "account/daybook/create", "book", bBook, "category", "3", "credit", "40");
		api(b, "account/book/invitation/create", "book", bBook, "target", me.userName);
		api(c, "account/book/invitation/create", "book", cBook, "target", me.userName);
		ActivityController<MyAccountActivity> mc = overview();
		MyAccountActivity m = mc.get();
		assertEquals(mine, MyAccountActivity.curBookId);
		// invitations() returns the rows that have an accept button. Row 1 comes from the second
		// inviter, whose nickname is in its text.
		List<View> rows = invitations(m);
		assertEquals(2, rows.size());
		assertTrue(((TextView) rows.get(1).findViewById(R.id.newshareaccountbook_item_tvdes)).getText().toString().contains("[小明]\t邀请您一起记账"));
		rows.get(1).findViewById(R.id.newshareaccountbook_item_ignore).performClick();
		waitFor(() -> invitations(m).size() == 1);
		// Ignoring removes the invitation on the server without creating a share, so countFor
		// finds no live share for that book.
		assertEquals(1, server.accounts.invitationCount(me));
		assertEquals(0, countFor(server.accounts.shares, "bookId", cBook));
		invitations(m).get(0).findViewById(R.id.newshareaccountbook_item_add).performClick();
		// Accepting switches the overview to the shared book, titled with the owner's nickname in
		// brackets, and removes the invitation rows.
		waitFor(() -> "日常账本(小红)".equals(text(m, R.id.myaccount_accountbook)) && invitations(m).isEmpty());
		assertEquals(bBook, MyAccountActivity.curBookId);
		overviewShows(m, "0.00", "40.00");
		// The local copy of the shared book keeps its owner's id, not this user's.
		assertEquals(b.idStr, db().findAllByWhere(AccountBook.class, "idStr='" + bBook + "'").get(0).getUserId());
		assertEquals(0, server.accounts.invitationCount(me));
		// The server's share record ties this user to the accepted book.
		assertEquals(me.idStr, live(server.accounts.shares, "bookId", bBook).getString("userId"));

		// a shared book's menu has no 设为默认; 账本管理 shows mine and the shared one
		assertEquals(3, menu(m).getAdapter().getCount());
		// Item 0 opens book management. The list has three items because a shared book has no
		// set-default item.
		menu(m).performItemClick(null, 0, 0);
		AccountBookActivity books = Robolectric.buildActivity(AccountBookActivity.class, next()).setup().get();
		assertEquals("账本管理", text(books, R.id.account_book_tvtitle));
		GridView my = books.findViewById(R.id.account_book_gvmybook), shared = books.findViewById(R.id.account_book_gvsharebook);
		// The own-books grid lists both own books plus an add tile. The shared grid shows the
		// shared book with its owner on a second line.
		assertEquals("[日常账本, 旅行, 添加]", tiles(my));
		assertEquals("[日常账本\n(小红)]", tiles(shared));
		assertEquals(View.VISIBLE, books.findViewById(R.id.account_book_sharelayout).getVisibility());

		// Item 1 opens the same activity as a book picker, which lists own books without the add
		// tile.
		menu(m).performItemClick(null, 1, 1);
		AccountBookActivity select = Robolectric.buildActivity(AccountBookActivity.class, next()).setup().get();
		assertEquals("选择账本", text(select, R.id.account_book_tvtitle));
		my = select.findViewById(R.id.account_book_gvmybook);
		assertEquals("[日常账本, 旅行]", tiles(my));
		my.performItemClick(null, 1, 1);
		// Picking a book finishes the picker at once, and the overview picks up the change when
		// resumed.
		assertTrue(select.isFinishing());
		mc.pause().resume();
		waitFor(() -> "旅行".equals(text(m, R.id.myaccount_accountbook)));
		// An own book that is not the default gets the fourth item, set default.
		assertEquals(4, menu(m).getAdapter().getCount());
		menu(m).performItemClick(null, 3, 3);
		waitFor(() -> "默认账本设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new default is kept in three places: the User singleton, shared preferences and the
		// server.
		assertEquals(trip, User.getInstance(app()).defaultBook);
		assertEquals(trip, MySharedPreferences.getInstance(app()).getString("defaultBook", ""));
		assertEquals(trip, server.accounts.defaultBooks.get(me.idStr));
	}

	/**
	 * Creates a book from the management screen, refusing an empty name, then renames it from its
	 * settings screen, refusing an empty name again.
	 */
	@Test
	public void createBookThenRenameItFromItsSettings() throws Exception {
		Store.User me = signIn();
		ActivityController<MyAccountActivity> mc = overview();
		menu(mc.get()).performItemClick(null, 0, 0);
		ActivityController<AccountBookActivity> bc = Robolectric.buildActivity(AccountBookActivity.class, next()).setup();
		GridView my = bc.get().findViewById(R.id.account_book_gvmybook);
		// With only the default book, tile 1 is the add tile. After the new book is created, that
		// position holds the new book instead.
		my.performItemClick(null, 1, 1);
		AddAcountBookActivity add = Robolectric.buildActivity(AddAcountBookActivity.class, next()).setup().get();
		assertEquals("添加账本", text(add, R.id.add_accountbook_tvtitle));
		int books = server.accounts.books.size();
		// An empty name gives a toast and sends nothing, so the server's book count stays the
		// same.
		add.findViewById(R.id.add_accountbook_btn).performClick();
		assertEquals("账本名不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(books, server.accounts.books.size());
		((EditText) add.findViewById(R.id.add_accountbook_edit)).setText("装修");
		add.findViewById(R.id.add_accountbook_btn).performClick();
		waitFor(add::isFinishing);
		AccountBook b = db().findAllByWhere(AccountBook.class, "name='装修'").get(0);
		assertEquals(me.idStr, b.getUserId());
		assertEquals(me.idStr, live(server.accounts.books, "idStr", b.getIdStr()).getString("userId"));
		// Resuming reloads the grid, which puts the new book before the add tile.
		bc.pause().resume();
		assertEquals("[日常账本, 装修, 添加]", tiles(my));

		my.performItemClick(null, 1, 1);
		Intent i = next();
		// The settings screen receives the book id and the owner id in its intent.
		assertEquals(b.getIdStr(), i.getStringExtra("bookId"));
		assertEquals(me.idStr, i.getStringExtra("userId"));
		EditAccounBookActivity e = Robolectric.buildActivity(EditAccounBookActivity.class, i).setup().get();
		assertEquals("设置账本", text(e, R.id.edit_accountbook_tvtitle));
		assertEquals("装修", text(e, R.id.edit_accountbook_tvname));
		// A book with no sharers shows only the add-user tile.
		assertEquals("[添加用户]", tiles(e.findViewById(R.id.edit_account_book_gv)));
		e.findViewById(R.id.edit_accountbook_tvname).performClick();
		// The rename is the add-book screen started for a result, with the current name filled in.
		ShadowActivity.IntentForResult rename = shadowOf(e).getNextStartedActivityForResult();
		AddAcountBookActivity r = Robolectric.buildActivity(AddAcountBookActivity.class, rename.intent).setup().get();
		assertEquals("修改账本名称", text(r, R.id.add_accountbook_tvtitle));
		assertEquals("装修", text(r, R.id.add_accountbook_edit));
		((EditText) r.findViewById(R.id.add_accountbook_edit)).setText("");
		r.findViewById(R.id.add_accountbook_btn).performClick();
		assertEquals("账本名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.add_accountbook_edit)).setText("新家");
		r.findViewById(R.id.add_accountbook_btn).performClick();
		waitFor(r::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// As with every screen started for a result here, the rename result is handed back by
		// hand.
		shadowOf(e).receiveResult(rename.intent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		assertEquals("新家", text(e, R.id.edit_accountbook_tvname));
		assertEquals("新家", db().findAllByWhere(AccountBook.class, "idStr='" + b.getIdStr() + "'").get(0).getName());
		assertEquals("新家", live(server.accounts.books, "idStr", b.getIdStr()).getString("name"));
		// A rename sets both static needRefresh flags, so the overview and the book list reload on
		// their next resume.
		assertTrue(MyAccountActivity.needRefresh && AccountBookActivity.needRefresh);
		// Only the confirm dialog's text is checked here. An actual delete is run in the share
		// test.
		e.findViewById(R.id.edit_accountbook_btndelete).performClick();
		assertEquals("确定删除账本\"新家\"？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_tvcontent)).getText().toString());
	}

	/**
	 * Shares a second own book with a friend, who accepts, and delivers the push that follows. It
	 * then stops the share from delete mode and deletes the book. The book's members, categories
	 * and entries must go with it, while the default book's entry stays.
	 */
	@Test
	public void shareBookThenStopSharingAndDeleteTheBook() throws Exception {
		Store.User me = signIn(), friend = otherUser("小红");
		String mine = serverBook(me), book = api(me, "account/book/create", "name", "装修").getString("idStr");
		// The book gets a member, a custom category and one entry, so the delete has something of
		// each kind to remove.
		api(me, "account/member/create", "book", book, "name", "师傅");
		api(me, "account/category/create", "book", book, "name", "材料", "type", "1");
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "500");
		// An entry in the default book, which must survive the delete.
		api(me, "account/daybook/create", "book", mine, "category", "1", "credit", "5");
		menu(overview().get()).performItemClick(null, 0, 0);
		AccountBookActivity books = Robolectric.buildActivity(AccountBookActivity.class, next()).setup().get();
		((GridView) books.findViewById(R.id.account_book_gvmybook)).performItemClick(null, 1, 1);
		// Tile 1 of the own-books grid is the second own book.
		EditAccounBookActivity e = Robolectric.buildActivity(EditAccounBookActivity.class, next()).setup().get();
		GridView users = e.findViewById(R.id.edit_account_book_gv);
		// With no sharers, tile 0 is the add-user tile.
		users.performItemClick(null, 0, 0);
		Intent i = next();
		assertEquals(book, i.getStringExtra("bookId"));
		ShareAccountBookActivity share = Robolectric.buildActivity(ShareAccountBookActivity.class, i).setup().get();
		// An empty account is refused locally with a toast. An unknown account goes to the server,
		// which answers with its own message.
		share.findViewById(R.id.share_accountbook_btn).performClick();
		assertEquals("请输入好友的妮管家账号", ShadowToast.getTextOfLatestToast());
		((EditText) share.findViewById(R.id.share_accountbook_edt)).setText("nobody" + System.nanoTime());
		share.findViewById(R.id.share_accountbook_btn).performClick();
		waitFor(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) share.findViewById(R.id.share_accountbook_edt)).setText(friend.userName);
		share.findViewById(R.id.share_accountbook_btn).performClick();
		waitFor(share::isFinishing);
		assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
		// The invitation is now pending for the friend on the server.
		assertEquals(1, server.accounts.invitationCount(friend));

		// the friend accepts; the push that tells me reaches the open settings screen, which syncs
		String inv = new JSONArray(getAs(friend, "account/book/invitation/list")).getJSONObject(0).getString("idStr");
		// The friend accepts through the API, using the id from its own invitation list and action
		// 1, as the accept call elsewhere here does.
		api(friend, "account/book/invitation/accept", "id", inv, "action", "1");
		// The intent is shaped like an opened JPush notification, with the action name, book id
		// and book name in its extra JSON.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject()
				.put("action", "acceptAccountBookInvitation").put("bookId", book).put("bookName", "装修").put("time", "2024-05-01T10:00:00+08:00").toString());
		// The receiver is called directly. The settings screen that is still open reacts by
		// syncing and reloading its user grid.
		new JPushReceiver().onReceive(app(), push);
		// After the sync, the grid shows the friend plus the add and remove tiles, and UserBook
		// holds the friend's id.
		waitFor(() -> "[小红, 添加用户, 删除用户]".equals(tiles(users)));
		assertEquals(friend.idStr, db().findAll(UserBook.class).get(0).getUserId());

		// Tile 2 turns on delete mode, in which the tiles become the users plus a cancel tile.
		users.performItemClick(null, 2, 2);
		assertEquals("[小红, 取消]", tiles(users));
		// another push reloads the list, which leaves delete mode
		new JPushReceiver().onReceive(app(), push);
		// The second push reloads the list and so leaves delete mode, which is entered again
		// before removing.
		waitFor(() -> "[小红, 添加用户, 删除用户]".equals(tiles(users)));
		users.performItemClick(null, 2, 2);
		assertEquals("[小红, 取消]", tiles(users));
		// In delete mode, clicking the user ends the share. The toast names the user, the local
		// UserBook row goes, and the server share is no longer live.
		users.performItemClick(null, 0, 0);
		waitFor(() -> "已经取消对用户\"小红\"的共享".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[添加用户]", tiles(users));
		assertEquals(0, db().findAll(UserBook.class).size());
		assertEquals(null, live(server.accounts.shares, "bookId", book));

		e.findViewById(R.id.edit_accountbook_btndelete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除账本\"装修\"？", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		// Confirming deletes the book on the server and, locally, the book row and every member,
		// entry and category tied to it. The four counts must sum to 0.
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		waitFor(e::isFinishing);
		assertEquals("删除账本成功", ShadowToast.getTextOfLatestToast());
		assertEquals(null, live(server.accounts.books, "idStr", book));
		String where = "book_id='" + book + "'";
		assertEquals(0, db().findAllByWhere(AccountBook.class, "idStr='" + book + "'").size() + db().findAllByWhere(AccountMember.class, where).size()
				+ db().findAllByWhere(AccountDaybook.class, where).size() + db().findAllByWhere(AccountCategory.class, where).size());
		// Only the default book and its one entry of 5 remain.
		assertEquals(1, db().findAll(AccountDaybook.class).size());
		assertEquals(1, db().findAll(AccountBook.class).size());
	}

	/**
	 * Adds a custom expense category from the add tile on the last category page, through an input
	 * dialog, then deletes it by long press. It checks the local table, the server and the page
	 * each time.
	 */
	@Test
	public void addCustomCategoryWhileRecordingThenDeleteIt() throws Exception {
		signIn();
		overview().get().findViewById(R.id.myaccount_add).performClick();
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
		String book = MyAccountActivity.curBookId;
		((ViewPager) a.findViewById(R.id.myviewpager)).setCurrentItem(1);
		// Page 0 holds 15 tiles, so page 1 holds one more expense category and the add tile.
		GridView last = categoryPage(a);
		assertEquals("[其他支出, 添加]", tileNames(last));
		last.performItemClick(null, 1, 1);
		Dialog input = ShadowDialog.getLatestDialog();
		assertEquals("输入分类名称", ((TextView) input.findViewById(R.id.input_text_title)).getText().toString());
		EditText name = input.findViewById(R.id.input_text_edit);
		name.requestFocus();
		name.setText("宠物");
		input.findViewById(R.id.input_text_ok).performClick();
		// The save is asynchronous, so the wait lasts until exactly one row with the new name
		// exists.
		waitFor(() -> db().findAllByWhere(AccountCategory.class, "name='宠物'").size() == 1);
		AccountCategory c = db().findAllByWhere(AccountCategory.class, "name='宠物'").get(0);
		// The category is saved in the current book as type 1, an expense category, with a live
		// server copy.
		assertEquals(book, c.getBook_id());
		assertEquals(1, c.getType());
		assertEquals("宠物", live(server.accounts.categories, "idStr", c.getIdStr()).getString("name"));
		// After the add the pager stays on page 1, and the new tile sits before the add tile.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.myviewpager)).getCurrentItem());
		last = categoryPage(a);
		assertEquals("[其他支出, 宠物, 添加]", tileNames(last));

		// The long-click listener is called directly with position 1, the new category. A category
		// without entries can be deleted once confirmed.
		last.getOnItemLongClickListener().onItemLongClick(last, null, 1, 1);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定要删除[宠物]分类", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		waitFor(() -> db().findAllByWhere(AccountCategory.class, "name='宠物'").isEmpty());
		assertEquals(null, live(server.accounts.categories, "idStr", c.getIdStr()));
		assertEquals("[其他支出, 添加]", tileNames(categoryPage(a)));
	}

	/**
	 * Deletes a member by long press and confirm in the member list reached from the add screen,
	 * removing it locally and on the server.
	 */
	@Test
	public void deleteMemberFromTheMemberList() throws Exception {
		Store.User me = signIn();
		String id = api(me, "account/member/create", "book", serverBook(me), "name", "爷爷").getString("idStr");
		overview().get().findViewById(R.id.myaccount_add).performClick();
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
		a.findViewById(R.id.addaccount_member).performClick();
		EditMemberActivity e = Robolectric.buildActivity(EditMemberActivity.class, next()).setup().get();
		ListView list = e.findViewById(R.id.editmember_lv);
		// The member made on the server arrived through the overview's opening sync.
		assertEquals(1, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否确定删除该成员", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		// The list shrinks once the delete reply is handled, and only then are the local and
		// server records checked.
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, db().findAll(AccountMember.class).size());
		assertEquals(null, live(server.accounts.members, "idStr", id));
	}

	/**
	 * Seeds three entries today and one on the 1st of last month, then opens the month detail from
	 * the overview. It checks the totals, list rows and both charts, steps back a month and
	 * forward again, then checks the day and week detail screens and their previous-period step.
	 */
	@Test
	public void monthEntriesTotalsChartsAndStepping() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		Calendar c = Calendar.getInstance();
		// Going one month back gives the yyyy-MM- prefix for last month's entry.
		c.add(Calendar.MONTH, -1);
		String prev = new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime());
		String today = new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(new Date());
		// The times 00:01 to 00:03 keep all three entries today whenever the test runs: expenses
		// of 30 and 20 and an income of 100.
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "30", "tradedAt", today + "00:01");
		api(me, "account/daybook/create", "book", book, "category", "2", "credit", "20", "tradedAt", today + "00:02");
		api(me, "account/daybook/create", "book", book, "category", "17", "debit", "100", "tradedAt", today + "00:03");
		// Last month's 1st is at least 28 days before today, so this 70 expense never falls in
		// today, this week, the previous day or the previous week.
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "70", "tradedAt", prev + "01 10:00");
		MyAccountActivity m = overview().get();
		// Row 3, the month row, opens the detail with style 3.
		rowOf(m, 3).performClick();
		Intent i = next();
		assertEquals(3, i.getIntExtra("style", 0));
		AccountDetailActivity d = Robolectric.buildActivity(AccountDetailActivity.class, i).setup().get();
		// The arguments are income, expense and balance: 100 income minus 50 expense gives 50.00.
		detailShows(d, "100.00", "50.00", "50.00");
		ListView list = d.findViewById(R.id.account_daybook_listview);
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is the 20 entry, the middle one of the three by time, whichever way the list is
		// sorted.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("购物", ((TextView) row.findViewById(R.id.daybook_item_tvcategory)).getText().toString());
		assertEquals("支出", ((TextView) row.findViewById(R.id.daybook_item_tvtype)).getText().toString());
		assertEquals("20.00", ((TextView) row.findViewById(R.id.daybook_item_tvamount)).getText().toString());

		d.findViewById(R.id.account_detail_rbreport).performClick();
		// The report tab's charts are filled only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		PieChart pie = d.findViewById(R.id.account_piechart);
		// The pie has one slice for each of the two expense categories used, and its values sum to
		// the 50 of expenses.
		assertEquals("[餐饮, 购物]", pie.getData().getXVals().toString());
		assertEquals(50f, pie.getData().getDataSet().getYValueSum(), 0);
		((RadioButton) d.findViewById(R.id.account_rb_bar)).setChecked(true);
		HorizontalBarChart bar = d.findViewById(R.id.account_barchart);
		// Checking the bar option shows the bar chart, whose first value is the 30 of category 1.
		assertEquals(30f, bar.getData().getDataSets().get(0).getYVals().get(0).getVal(), 0);
		// Only one chart is shown at a time, so the pie is gone.
		assertEquals(View.GONE, pie.getVisibility());
		((RadioButton) d.findViewById(R.id.account_rb_pie)).setChecked(true);

		String title = text(d, R.id.account_detail_tvtitle);
		// Step 0 goes to the previous month, which holds only the 70 expense, so the balance is
		// -70.00.
		step(d, 0);
		detailShows(d, "0.00", "70.00", "-70.00");
		// both charts show the stepped period
		((RadioButton) d.findViewById(R.id.account_rb_bar)).setChecked(true);
		assertEquals(70f, bar.getData().getDataSets().get(0).getYVals().get(0).getVal(), 0);
		((RadioButton) d.findViewById(R.id.account_rb_pie)).setChecked(true);
		assertEquals("[餐饮]", pie.getData().getXVals().toString());
		assertEquals(70f, pie.getData().getDataSet().getYValueSum(), 0);
		// prev.substring(5) is MM- and adding 01 gives MM-01, the start of last month, which the
		// title begins with.
		assertEquals(prev.substring(5) + "01", text(d, R.id.account_detail_tvtitle).substring(0, 5));
		step(d, 1);
		// Step 1 goes forward to this month again, restoring the totals and the original title.
		detailShows(d, "100.00", "50.00", "50.00");
		assertEquals(title, text(d, R.id.account_detail_tvtitle));

		// today's and this week's rows open the same screen for the day and the week
		SimpleDateFormat md = new SimpleDateFormat("MM-dd", Locale.US);
		// The expected titles are the day as yyyy-MM-dd, and the week as MM-dd/MM-dd from Util's
		// week start and end.
		String[] titles = { today.trim(), md.format(Util.getWeekStart()) + "/" + md.format(Util.getWeekEnd()) };
		for (int style = 1; style <= 2; style++) {
			// Style 1 is today's row and style 2 this week's, so the style numbers match rowOf's
			// indexes.
			rowOf(m, style).performClick();
			d = Robolectric.buildActivity(AccountDetailActivity.class, next()).setup().get();
			// All three of today's entries also count in the day and the week, so the totals match
			// the month.
			detailShows(d, "100.00", "50.00", "50.00");
			assertEquals(titles[style - 1], text(d, R.id.account_detail_tvtitle));
			step(d, 0);
			ListView items = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv);
			// The first item of the period menu has a different label for the day and the week.
			assertEquals(style == 1 ? "上一天" : "上一周", items.getAdapter().getItem(0));
			detailShows(d, "0.00", "0.00", "0.00"); // the load ends before the next test
			// After stepping back, the week title must differ from this week's range.
			if (style == 2)
				assertTrue(!titles[1].equals(text(d, R.id.account_detail_tvtitle)));
		}
	}

	/**
	 * Deletes the only entry from the detail list by long press and confirm. The totals, list,
	 * local table and server record all go, and the overview is flagged to reload.
	 */
	@Test
	public void deleteEntryFromTheList() throws Exception {
		Store.User me = signIn();
		String id = api(me, "account/daybook/create", "book", serverBook(me), "category", "1", "credit", "30").getString("idStr");
		overview().get().findViewById(R.id.myaccount_detail).performClick();
		AccountDetailActivity d = Robolectric.buildActivity(AccountDetailActivity.class, next()).setup().get();
		// The single 30 expense gives a balance of -30.00.
		detailShows(d, "0.00", "30.00", "-30.00");
		ListView list = d.findViewById(R.id.account_daybook_listview);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否确定删除该流水帐", ((TextView) ask.findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ask.findViewById(R.id.messagedialog_btnok).performClick();
		waitFor(() -> "删除明细成功".equals(ShadowToast.getTextOfLatestToast()));
		detailShows(d, "0.00", "0.00", "0.00");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db().findAll(AccountDaybook.class).size());
		assertEquals(null, live(server.accounts.daybooks, "idStr", id));
		assertTrue(MyAccountActivity.needRefresh);
	}

	/**
	 * Seeds four entries last month, three of them with a member, and filters the detail screen
	 * three ways: by a date range, by an income category from the category picker, and by the
	 * member chosen in select mode. A second search shows that the end date is returned one day
	 * later than shown.
	 */
	@Test
	public void filterEntriesByDatesCategoryAndMember() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		String kid = api(me, "account/member/create", "book", book, "name", "宝宝").getString("idStr");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH) + 1;
		String prev = new SimpleDateFormat("yyyy-MM-", Locale.US).format(c.getTime());
		api(me, "account/daybook/create", "book", book, "category", "17", "debit", "300", "member", kid, "tradedAt", prev + "03 09:00");
		api(me, "account/daybook/create", "book", book, "category", "17", "debit", "200", "tradedAt", prev + "05 09:00");
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "20", "member", kid, "tradedAt", prev + "05 10:00");
		api(me, "account/daybook/create", "book", book, "category", "17", "debit", "400", "member", kid, "tradedAt", prev + "09 09:00");
		overview().get().findViewById(R.id.myaccount_detail).performClick();
		AccountDetailActivity d = Robolectric.buildActivity(AccountDetailActivity.class, next()).setup().get();
		// Opened from the detail button, the screen counts all four entries: 900 income, 20
		// expense and a balance of 880.00.
		detailShows(d, "900.00", "20.00", "880.00");
		d.findViewById(R.id.account_detail_ivmenu).performClick();
		ShadowActivity.IntentForResult search = shadowOf(d).getNextStartedActivityForResult();
		// The search is started for a result with request code 1.
		assertEquals(1, search.requestCode);
		AccountSearchActivity s = Robolectric.buildActivity(AccountSearchActivity.class, search.intent).setup().get();
		assertEquals("请选择", text(s, R.id.account_search_tvstart));
		s.findViewById(R.id.account_search_start).performClick();
		// pickDate takes a 1-based month, and mo is last month's.
		pickDate(y, mo, 3);
		s.findViewById(R.id.account_search_end).performClick();
		pickDate(y, mo, 2);
		// An end before the start is refused with a toast and leaves the end unset.
		assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals("请选择", text(s, R.id.account_search_tvend));
		s.findViewById(R.id.account_search_end).performClick();
		pickDate(y, mo, 8);
		assertEquals(prev + "03", text(s, R.id.account_search_tvstart));
		assertEquals(prev + "08", text(s, R.id.account_search_tvend));

		s.findViewById(R.id.account_search_category).performClick();
		ShadowActivity.IntentForResult cat = shadowOf(s).getNextStartedActivityForResult();
		// The category picker receives the current book id.
		assertEquals(book, cat.intent.getStringExtra("bookId"));
		SelectAccountCategoryActivity sc = Robolectric.buildActivity(SelectAccountCategoryActivity.class, cat.intent).setup().get();
		((ViewGroup) sc.findViewById(R.id.select_categoryviewGroup)).getChildAt(1).performClick();
		ViewPager pages = sc.findViewById(R.id.select_category_viewpager);
		// Tapping the second dot of the indicator moves the pager to page 1.
		assertEquals(1, pages.getCurrentItem());
		// Running the looper lets the pager build the page grids searched below.
		shadowOf(Looper.getMainLooper()).idle();
		GridView income = null;
		// The income grid is identified by content rather than by child index: it is the grid
		// whose first category has type 2.
		for (int k = 0; k < pages.getChildCount(); k++)
			if (((AccountCategory) ((GridView) pages.getChildAt(k)).getAdapter().getItem(0)).getType() == 2)
				income = (GridView) pages.getChildAt(k);
		assertEquals("工资", ((AccountCategory) income.getAdapter().getItem(0)).getName());
		income.performItemClick(null, 0, 0);
		// The picker's result is handed back to the search screen by hand.
		shadowOf(s).receiveResult(cat.intent, Activity.RESULT_OK, shadowOf(sc).getResultIntent());
		assertEquals("工资", text(s, R.id.account_search_tvcategory));

		s.findViewById(R.id.account_search_member).performClick();
		ShadowActivity.IntentForResult mem = shadowOf(s).getNextStartedActivityForResult();
		// The member list opens in select mode, which hides its add button.
		assertTrue(mem.intent.getBooleanExtra("isSelect", false));
		EditMemberActivity em = Robolectric.buildActivity(EditMemberActivity.class, mem.intent).setup().get();
		assertEquals(View.GONE, em.findViewById(R.id.add_member).getVisibility());
		((ListView) em.findViewById(R.id.editmember_lv)).performItemClick(null, 0, 0);
		shadowOf(s).receiveResult(mem.intent, Activity.RESULT_OK, shadowOf(em).getResultIntent());
		assertEquals("宝宝", text(s, R.id.account_search_tvmember));

		s.findViewById(R.id.account_search_ok).performClick();
		// OK finishes the search with its filters, and handing its result to the detail screen
		// reloads it filtered.
		shadowOf(d).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// Only the 300 income on the 3rd matches. The 200 has no member, the 20 is an expense in
		// category 1, and the 400 on the 9th is past the range.
		detailShows(d, "300.00", "0.00", "300.00");

		// searching again without a change keeps the same dates
		d.findViewById(R.id.account_detail_ivmenu).performClick();
		search = shadowOf(d).getNextStartedActivityForResult();
		s = Robolectric.buildActivity(AccountSearchActivity.class, search.intent).setup().get();
		// The search screen reopens with the previous end date filled in.
		assertEquals(prev + "08", text(s, R.id.account_search_tvend));
		s.findViewById(R.id.account_search_ok).performClick();
		// The result carries the day after the shown end, so 08 goes out as 09. The 400 at 09:00
		// on the 9th still stayed out of the results above.
		assertEquals(prev + "09", shadowOf(s).getResultIntent().getStringExtra("endDate"));
	}

	/**
	 * Sets the book's total monthly budget and a budget for category 1 from the budget screen. It
	 * checks the balance and progress shown, the local and server records, and the balance on the
	 * overview.
	 */
	@Test
	public void monthlyTotalAndCategoryBudgets() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "30");
		ActivityController<MyAccountActivity> mc = overview();
		mc.get().findViewById(R.id.myaccount_set_budget).performClick();
		Intent i = next();
		// The budget screen receives the current book id.
		assertEquals(book, i.getStringExtra("bookId"));
		AccountBudgetActivity b = Robolectric.buildActivity(AccountBudgetActivity.class, i).setup().get();
		ListView list = b.findViewById(R.id.account_budget_lv);
		// The list is loaded once it reaches 16 rows.
		waitFor(() -> list.getAdapter().getCount() == 16);
		// Spending so far this month is the single 30 expense.
		assertEquals("30.00", text(b, R.id.account_budget_tvcredit));
		b.findViewById(R.id.accountBudgetNum).performClick();
		keypad("500");
		waitFor(() -> "500.00".equals(text(b, R.id.accountBudgetNum)));
		// The balance is the 500 budget minus 30 spent, 470.00.
		assertEquals("470.00", text(b, R.id.account_budget_tvbalance));
		// category_id 0 holds the total budget, both locally and on the server.
		assertEquals(500, db().findDbModelListBySQL("select amount from account_budget where category_id='0'").get(0).getDouble("amount"), 0);
		assertEquals(500, live(server.accounts.budgets, "categoryId", "0").getDouble("amount"), 0);

		list.performItemClick(null, 0, 0);
		keypad("100");
		// Row 0 opens the keypad for category 1's budget, and the wait lasts until that budget row
		// is stored.
		waitFor(() -> db().findAllByWhere(AccountBudget.class, "category_id='1'").size() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("预算\n100.00", ((TextView) row.findViewById(R.id.budget_item_budget)).getText().toString());
		assertEquals("余额\n70.00", ((TextView) row.findViewById(R.id.budget_item_balance)).getText().toString());
		// The row shows a budget of 100.00, a balance of 100 - 30 = 70.00, and progress 30, the
		// share of the budget used.
		assertEquals(30, ((ProgressBar) row.findViewById(R.id.budget_item_pb)).getProgress());
		assertEquals(100, live(server.accounts.budgets, "categoryId", "1").getDouble("amount"), 0);

		mc.pause().resume();
		// After resuming, the overview shows the same 470.00 balance and the balance label.
		waitFor(() -> "470.00".equals(text(mc.get(), R.id.myaccount_tvbudget)));
		assertEquals("预算余额", text(mc.get(), R.id.myaccount_set_budget));
	}

	/**
	 * Checks what the add screen refuses: a zero amount, digits beyond two decimals, deleting a
	 * system category or one that has entries, and a save after the book was removed on the
	 * server. That last save shows the server's message and stores nothing.
	 */
	@Test
	public void recordingRefusesNoAmountAndSystemOrUsedCategoriesAndShowsServerErrors() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		String pet = api(me, "account/category/create", "book", book, "name", "宠物", "type", "1").getString("idStr");
		// An entry in the custom category makes it undeletable.
		api(me, "account/daybook/create", "book", book, "category", pet, "credit", "9");
		overview().get().findViewById(R.id.myaccount_add).performClick();
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
		// The server's entry count before any save, so a refused save can be shown to add nothing.
		int sent = server.accounts.daybooks.size();
		keypad("0");
		a.findViewById(R.id.addaccount_save).performClick();
		assertEquals("请先填写金额", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.accountNum).performClick();
		// Digits past the second decimal are dropped: 12.345 shows as 12.34, not 12.35.
		keypad("12.345");
		assertEquals("12.34", text(a, R.id.accountNum));

		GridView page = categoryPage(a);
		// Tile 0 of page 0 is a system category, so deleting it is refused.
		page.getOnItemLongClickListener().onItemLongClick(page, null, 0, 0);
		assertEquals("系统或已记录流水的类别无法删除", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_tvcontent)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		((ViewPager) a.findViewById(R.id.myviewpager)).setCurrentItem(1);
		page = categoryPage(a);
		// The custom category sits on page 1, after the 16th system category.
		assertEquals("宠物", tileName(page, 1));
		page.getOnItemLongClickListener().onItemLongClick(page, null, 1, 1);
		assertEquals("系统或已记录流水的类别无法删除", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_tvcontent)).getText().toString());

		// the book went away on the server meanwhile: its message shows and nothing is kept
		api(me, "account/book/destroy", "id", book);
		// The save carries 12.34 and is refused by the server with a missing-book message, so the
		// screen stays open.
		a.findViewById(R.id.addaccount_save).performClick();
		waitFor(() -> "账本不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!a.isFinishing());
		assertEquals(sent, server.accounts.daybooks.size());
		// Only the entry from the sync is stored locally, not the refused one.
		assertEquals(1, db().findAll(AccountDaybook.class).size());
	}

	/**
	 * Checks three things: the default book cannot be deleted; a sync drops a shared book whose
	 * owner removed the share, along with its entries and UserBook row; and a sync with an
	 * outdated token reports failure.
	 */
	@Test
	public void defaultBookStaysAndSyncDropsALostShareOrFailsWhenSignedOut() throws Exception {
		Store.User me = signIn(), friend = otherUser("小红");
		String mine = serverBook(me), fb = serverBook(friend);
		api(friend, "account/daybook/create", "book", fb, "category", "1", "credit", "8");
		api(friend, "account/book/invitation/create", "book", fb, "target", me.userName);
		// The accept happens before the overview opens, so its first sync brings both books and
		// the friend's entry.
		api(me, "account/book/invitation/accept", "id", new JSONArray(getAs(me, "account/book/invitation/list")).getJSONObject(0).getString("idStr"), "action", "1");
		MyAccountActivity m = overview().get();
		assertEquals(2, db().findAll(AccountBook.class).size());
		assertEquals(1, db().findAllByWhere(AccountDaybook.class, "book_id='" + fb + "'").size());

		// Clicking the book name opens the settings of the current default book.
		m.findViewById(R.id.myaccount_accountbook).performClick();
		EditAccounBookActivity e = Robolectric.buildActivity(EditAccounBookActivity.class, next()).setup().get();
		// The latest dialog is recorded, so a new confirm dialog would show up as a change.
		Dialog before = ShadowDialog.getLatestDialog();
		e.findViewById(R.id.edit_accountbook_btndelete).performClick();
		// The default book is refused with a toast, and no confirm dialog opens.
		assertEquals("不能删除默认账本", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertEquals(mine, MyAccountActivity.curBookId);
		assertTrue(live(server.accounts.books, "idStr", mine) != null);

		// The owner removes this user's share on the server.
		api(friend, "account/share/destroy", "book", fb, "user", me.idStr);
		menu(m).performItemClick(null, 2, 2);
		waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
		// The sync removes the shared book, its entry and the UserBook row locally.
		assertEquals(1, db().findAll(AccountBook.class).size());
		assertEquals(0, db().findAllByWhere(AccountDaybook.class, "book_id='" + fb + "'").size());
		assertEquals(0, db().findAll(UserBook.class).size());

		// A new token on the server makes the app's stored one outdated, so the next sync is
		// refused.
		server.store.newToken(me);
		menu(m).performItemClick(null, 2, 2);
		waitFor(() -> "同步失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Destroys the budget screen while its save request is in flight. The waiting dialog must
	 * still close, and the server must still get the 500 budget.
	 */
	@Test
	public void budgetReplyAfterTheScreenClosed() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		// overview() runs the first sync, so the book and its categories exist locally.
		overview();
		ActivityController<AccountBudgetActivity> bc = Robolectric.buildActivity(AccountBudgetActivity.class,
				new Intent(app(), AccountBudgetActivity.class).putExtra("bookId", book)).setup();
		ListView list = bc.get().findViewById(R.id.account_budget_lv);
		waitFor(() -> list.getAdapter().getCount() == 16);
		bc.get().findViewById(R.id.accountBudgetNum).performClick();
		keypad("500");
		// This is the dialog shown while the save runs.
		Dialog wait = ShadowDialog.getLatestDialog();
		// Destroying before the reply arrives tests the reply's handling on a dead screen.
		bc.destroy();
		waitFor(() -> !wait.isShowing());
		assertEquals(500, live(server.accounts.budgets, "categoryId", "0").getDouble("amount"), 0);
	}

	/**
	 * A sync that fails because of an outdated token must leave the last sync time alone, so a
	 * later successful sync still fetches the entry made in between.
	 */
	@Test
	public void failedSyncsKeepTheLastSyncTime() throws Exception {
		Store.User me = signIn();
		String book = serverBook(me);
		MyAccountActivity m = overview().get();
		// an entry from another device, then the session lapses: the syncs on opening fail
		api(me, "account/daybook/create", "book", book, "category", "1", "credit", "30");
		server.store.newToken(me);
		// The settings screen is opened with needSync and its sync fails. Its grid adapter being
		// set shows that the load has finished.
		EditAccounBookActivity e = Robolectric.buildActivity(EditAccounBookActivity.class, new Intent(app(), EditAccounBookActivity.class)
				.putExtra("bookId", book).putExtra("bookName", "日常账本").putExtra("userId", me.idStr).putExtra("needSync", true)).setup().get();
		waitFor(() -> ((GridView) e.findViewById(R.id.edit_account_book_gv)).getAdapter() != null);
		// Opening the overview again also syncs, and that sync fails as well.
		overview();
		// signed in again, the next sync still brings the entry
		User.getInstance(app()).Authorization = me.token;
		// With the current token set, the menu's sync succeeds and brings the 30 entry.
		menu(m).performItemClick(null, 2, 2);
		waitFor(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, db().findAll(AccountDaybook.class).size());
	}

	/**
	 * Stores an entry without a trade time directly in the local table and checks that each screen
	 * copes. The overview row shows only the type tag, the detail row an empty date, and the add
	 * screen an empty date field.
	 */
	@Test
	public void entryWithoutTradeTimeShowsNoDate() throws Exception {
		Store.User me = signIn();
		// as a sync stores an entry that the server sent without a trade time
		AccountDaybook e = new AccountDaybook();
		e.setIdStr("e1");
		e.setBook_id(serverBook(me));
		e.setCategory_id("1");
		e.setCredit(30);
		// Saved through FinalDb directly, with traded_at never set.
		db().save(e);
		MyAccountActivity m = overview().get();
		// The date text holds only the expense tag.
		assertEquals("[支出]", rowText(m, 0, R.id.account_item_tvdate));
		m.findViewById(R.id.myaccount_detail).performClick();
		AccountDetailActivity d = Robolectric.buildActivity(AccountDetailActivity.class, next()).setup().get();
		detailShows(d, "0.00", "30.00", "-30.00");
		ListView list = d.findViewById(R.id.account_daybook_listview);
		assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.daybook_item_tvdate)).getText().toString());
		list.performItemClick(null, 0, 0);
		AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
		assertEquals("30.00", text(a, R.id.accountNum));
		assertEquals("", text(a, R.id.addaccount_tvdate));
	}

	/**
	 * With the first sync failing there is no local book, so each overview button must do nothing:
	 * no activity starts and the screen stays open.
	 */
	@Test
	public void overviewWithNoBookYetIgnoresItsButtons() throws Exception {
		Store.User me = signIn();
		server.store.newToken(me); // the first sync fails, so no book is stored yet
		// The overview is built directly, not through overview(), which would wait for a book name
		// that never appears.
		MyAccountActivity m = Robolectric.buildActivity(MyAccountActivity.class, new Intent(app(), MyAccountActivity.class).putExtra("sync", true)).setup().get();
		// The waiting dialog closing marks the end of the failed sync.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (int id : new int[] { R.id.myaccount_add, R.id.myaccount_detail, R.id.myaccount_ivbook, R.id.myaccount_accountbook, R.id.myaccount_set_budget })
			m.findViewById(id).performClick();
		// next() is null, so none of the five clicks started an activity.
		assertEquals(null, next());
		assertTrue(!m.isFinishing());
	}

	/**
	 * Under the German locale, where the decimal separator is a comma, an amount typed as 12.5
	 * must be saved as 12.5. Saving it again unchanged from the edit screen must also keep 12.5.
	 */
	@Test
	public void amountsKeepTheirPointInACommaLocale() throws Exception {
		signIn();
		ActivityController<MyAccountActivity> mc = overview();
		String book = MyAccountActivity.curBookId;
		Locale locale = Locale.getDefault();
		// The locale is set after the overview loads and restored in finally, so later tests run
		// under the old one.
		Locale.setDefault(Locale.GERMANY);
		try {
			mc.get().findViewById(R.id.myaccount_add).performClick();
			AddAccountsActivity a = Robolectric.buildActivity(AddAccountsActivity.class, next()).setup().get();
			keypad("12.5");
			a.findViewById(R.id.addaccount_save).performClick();
			waitFor(a::isFinishing);
			AccountDaybook d = db().findAll(AccountDaybook.class).get(0);
			assertEquals(12.5, d.getCredit(), 0);
			// editing it saves the amount it shows
			a = Robolectric.buildActivity(AddAccountsActivity.class, new Intent(app(), AddAccountsActivity.class).putExtra("book_id", book)
					.putExtra("daybookId", d.getIdStr())).setup().get();
			// Saving without touching the amount makes the screen parse the text it formatted
			// under this locale.
			a.findViewById(R.id.addaccount_save).performClick();
			waitFor(a::isFinishing);
			assertEquals(12.5, db().findAll(AccountDaybook.class).get(0).getCredit(), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	// ---- helpers ----

	static void detailShows(AccountDetailActivity d, String income, String expense, String balance) {
		// All three totals of the detail screen fill in after an asynchronous load, so the wait
		// covers all of them together.
		waitFor(() -> income.equals(text(d, R.id.account_detail_tvIncome)) && expense.equals(text(d, R.id.account_detail_tvexpenditure))
				&& balance.equals(text(d, R.id.account_detail_tvbalance)));
	}

	/** Picks item n (0 previous, 1 next) of the detail screen's period menu. */
	static void step(AccountDetailActivity d, int n) {
		// The menu icon opens a popup, and menu_lv inside the latest popup window is its list.
		d.findViewById(R.id.account_detail_ivmenu).performClick();
		ListView l = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv);
		l.performItemClick(null, n, n);
	}

	/** Spins the date picker that is showing (years from ten before this one) to y-m-d and presses OK. */
	static void pickDate(int y, int m, int d) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.numpicker_year, R.id.numpicker_month, R.id.numpicker_date };
		// Picker values are 0-based indexes. Years count from ten before the current one, so this
		// year is 10 and last year 9. Month m becomes m-1 and day d becomes d-1, so the 3rd of
		// March gives 2 and 2.
		int[] v = { y - Calendar.getInstance().get(Calendar.YEAR) + 10, m - 1, d - 1 };
		for (int k = 0; k < 3; k++) {
			NumberPicker np = dlg.findViewById(ids[k]);
			int old = np.getValue();
			np.setValue(v[k]);
			// NumberPicker.setValue does not call the change listener, so it is called by hand to
			// let the dialog react to each wheel.
			shadowOf(np).getOnValueChangeListener().onValueChange(np, old, v[k]);
		}
		dlg.findViewById(R.id.datapicker_btnok).performClick();
	}

	static String tileNames(GridView g) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			l.add(tileName(g, i));
		// The names come out as a list string such as [a, b], which compares directly with the
		// expected text.
		return l.toString();
	}

	/** A GET of the stub server's API as user u; the reply text. */
	static String getAs(Store.User u, String path) {
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", u.token);
		// The raw reply is returned, for endpoints that answer with a JSON array rather than an
		// object.
		return (String) http.getSync(Util.GetApiURL(path));
	}

	static List<View> invitations(MyAccountActivity a) {
		List<View> l = new ArrayList<View>();
		ViewGroup content = a.findViewById(R.id.myaccount_llcontent);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i).findViewById(R.id.newshareaccountbook_item_add) != null)
				l.add(content.getChildAt(i));
		return l;
	}

	/** Opens the overview's menu; its list. */
	static ListView menu(MyAccountActivity a) {
		a.findViewById(R.id.myaccount_ivbook).performClick();
		// Clicking the book icon opens a dialog whose askdlg_lv holds the menu.
		return ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv);
	}

	static String tiles(GridView g) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			l.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.accountbook_item_tv)).getText().toString());
		return l.toString();
	}

	static int countFor(List<JSONObject> list, String key, String value) throws Exception {
		int n = 0;
		for (JSONObject o : list)
			n += value.equals(o.optString(key)) && o.optInt("state") >= 0 ? 1 : 0;
		return n;
	}

	/** The overview opened as the main screen opens it the first time (with a sync), once loaded. */
	static ActivityController<MyAccountActivity> overview() {
		// sync true makes the screen sync on opening, as the main screen's button asks in the
		// first test.
		Intent i = new Intent(app(), MyAccountActivity.class).putExtra("sync", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<MyAccountActivity> c = Robolectric.buildActivity(MyAccountActivity.class, i).setup();
		// The overview counts as loaded when the book name shows and the month row, the fourth
		// summary row, exists.
		waitFor(() -> text(c.get(), R.id.myaccount_accountbook).length() > 0 && rowOf(c.get(), 3) != null);
		return c;
	}

	/** Waits until the overview's month row shows these totals (it reloads on resume or after a sync). */
	static void overviewShows(MyAccountActivity a, String income, String expense) {
		// Both the month row and the header totals must match, since they reload separately.
		waitFor(() -> income.equals(rowText(a, 3, R.id.account_item_tvincome)) && expense.equals(rowText(a, 3, R.id.account_item_tvexpenditure))
				&& income.equals(text(a, R.id.myaccount_tvIncome)) && expense.equals(text(a, R.id.myaccount_tvexpenditure)));
	}

	/** The user's default book on the server (made by its first change list, as on a first sync). */
	static String serverBook(Store.User u) throws Exception {
		// The reply is not used. Only the call's side of giving the user a default book matters,
		// and its id is read from the server's map.
		api(u, "account/change/list");
		return server.accounts.defaultBooks.get(u.idStr);
	}

	/** The live server record whose key has this value, or null. */
	static JSONObject live(List<JSONObject> list, String key, String value) throws Exception {
		for (JSONObject o : list)
			if (value.equals(o.optString(key)) && o.getInt("state") >= 0)
				return o;
		return null;
	}

	/** Types keys on the keypad popup and presses OK. */
	static void keypad(String keys) {
		// The keypad is awaited until it is open before any key is pressed.
		waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app()).getLatestPopupWindow().isShowing());
		View pad = shadowOf(app()).getLatestPopupWindow().getContentView();
		for (char k : keys.toCharArray())
			(k == '.' ? pad.findViewById(R.id.digitkeypad_point) : pad.findViewWithTag(String.valueOf(k))).performClick();
		pad.findViewById(R.id.digitkeypad_ok).performClick();
	}

	/** Sets the date-and-time picker that is showing and presses OK. */
	static void pickDateTime(int y, int mo, int d, int h, int mi) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.numtimepicker_year, R.id.numtimepicker_month, R.id.numtimepicker_date, R.id.numpicker_hour, R.id.numpicker_mimute };
		// Unlike pickDate, these pickers take plain values: the full year, a 1-based month and the
		// day.
		int[] v = { y, mo, d, h, mi };
		for (int k = 0; k < ids.length; k++)
			((NumberPicker) dlg.findViewById(ids[k])).setValue(v[k]);
		dlg.findViewById(R.id.datatimepicker_btnok).performClick();
	}

	/** The category grid that the recording screen's pager shows. */
	static GridView categoryPage(AddAccountsActivity a) {
		ViewPager p = a.findViewById(R.id.myviewpager);
		// Running the looper lets the pager create its page views before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int k = 0; k < p.getChildCount(); k++) {
			GridView g = (GridView) p.getChildAt(k);
			// A page's adapter item ids start at the page index times 15, so page 1's grid starts
			// at id 15.
			if (((AddAccountsActivity.CategoryGridViewAdapter) g.getAdapter()).getItemId(0) == p.getCurrentItem() * 15)
				return g;
		}
		return null;
	}

	static String tileName(GridView g, int pos) {
		return ((AccountCategory) g.getAdapter().getItem(pos)).getName();
	}

	/** Summary row n of the overview (0 latest entry, 1 today, 2 week, 3 month). */
	static View rowOf(MyAccountActivity a, int n) {
		ViewGroup content = a.findViewById(R.id.myaccount_llcontent);
		int rows = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			// n counts only children that have a title view, so other children such as invitation
			// rows are skipped.
			if (v.findViewById(R.id.account_item_tvtitle) != null && rows++ == n)
				return v;
		}
		return null;
	}

	/**
	 * A registered user made on the server, signed in through the app's LoginTask after the start's
	 * base-database install.
	 */
	static Store.User signIn() throws Exception {
		// the screens that bind HRService get it as the system would bind it
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), HRService.class),
				Robolectric.buildService(HRService.class).create().get().onBind(null));
		new DbUpdateManager(app(), Consts.databaseName, Util.getUserDataBase(app())).checkAndUpdateDatabase();
		// nanoTime makes each user name new, so every test gets an unused account.
		String name = "u" + System.nanoTime();
		Store.User u = server.store.addUser(name, "pw1234", false);
		// The boxed Boolean stays null until the callback runs, so null means not done and its
		// value tells success.
		final Boolean[] done = new Boolean[1];
		new LoginTask(app(), false, (ok, msg) -> done[0] = ok).execute(name, "pw1234");
		waitFor(() -> done[0] != null);
		assertTrue(done[0]);
		return u;
	}

	/** Another registered user, only on the server, with a token for its own calls. */
	static Store.User otherUser(String nick) {
		Store.User u = server.store.addUser("o" + System.nanoTime(), "pw", false);
		u.nickName = nick;
		// The token is issued only on the server, since this user never signs in through the app.
		server.store.newToken(u);
		return u;
	}

	/** A call of the stub server's API over HTTP as user u. */
	static JSONObject api(Store.User u, String path, String... kv) throws Exception {
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", u.token);
		AjaxParams p = new AjaxParams();
		// kv alternates keys and values, so its length must be even.
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		// Every call is a POST with form parameters and a JSON object reply. Endpoints that reply
		// with an array go through getAs.
		return new JSONObject((String) http.postSync(Util.GetApiURL(path), p));
	}

	static FinalDb db() {
		// Opens the signed-in user's database under the name Util gives for it.
		return FinalDb.create(app(), Util.getUserDataBase(app()));
	}

	static Intent next() {
		// The latest started intent is taken off Robolectric's queue, or null when nothing was
		// started.
		return shadowOf(app()).getNextStartedActivity();
	}

	static String rowText(MyAccountActivity a, int n, int id) {
		View v = rowOf(a, n);
		// Returns null while the row does not exist yet, so waits can keep polling.
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}
}

/*
 * Drives MyPostActivity and the feedback screens through Robolectric against the stub server, for
 * a user who is signed in. Each test seeds data with inherited helpers such as signInUser, addPost
 * and addComment, or writes straight into server.posts or the user's FinalDb. It then opens a
 * screen and reads its list rows. Loads finish off the main thread, so each check that follows a
 * load is wrapped in waitFor. Tabs are switched by clicking a child of the my_post_buttons group
 * and idling the looper, and the history helpers at the end write History rows and read back
 * whatever the history list has laid out.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.db.History;
import com.elnoren.pullrefresh.XListView;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PostApi;
import stubserver.Store;

/** The user's own forum pages: my posts, my favourites, my reading history, my feedback. */
public class MyPostJobsTest extends PostTestBase {

	/**
	 * Runs MyPostActivity through create, start and resume, so its first tab, the user's own
	 * posts, starts loading at once; the intent carries nothing but FLAG_ACTIVITY_NEW_TASK.
	 */
	MyPostActivity open() {
		return Robolectric.buildActivity(MyPostActivity.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	/**
	 * Clicks the tab button at index i and then idles the main looper for 100 ms, so the page it
	 * switched to is laid out before any of its children are read.
	 */
	void tab(MyPostActivity a, int i) {
		((ViewGroup) a.findViewById(R.id.my_post_buttons)).getChildAt(i).performClick();
		PostJobsTest.frame();
	}

	@Test
	public void myPostsPageWithNewCommentBadges() {
		// The user signed in last is the session user, so me owns the list and other only
		// comments.
		Store.User other = newUser(), me = signInUser(false);
		PostApi.Post first = addPost(me, 1, 1, "我的1", "摘要");
		// Posts 2 to 21 make 21 of my posts, one more than a first page of 20, so the footer load
		// is needed. Post 21 is the newest, so it is row 0, and it has the only empty abstract.
		for (int i = 2; i <= 21; i++)
			addPost(me, 1, 1, "我的" + i, i == 21 ? "" : "摘要" + i);
		addComment(first, other, "新评论", null);
		addComment(first, other, "又一条", null);
		// Two comments from other and one from me: the badge later reads 2 while the reply count
		// reads 3, so my own comment counts toward replies but not toward new ones.
		addComment(first, me, "我自己的不算", null);
		// A post by someone else, which must not show among mine.
		addPost(other, 1, 1, "别人的", "x");
		MyPostActivity a = open();
		XListView lv = a.findViewById(R.id.userpost_listview);
		// The first page holds 20 rows, newest first, so the oldest post, first, is not loaded
		// yet.
		waitFor(() -> PostJobsTest.rows(lv) == 20);
		assertEquals("我的21", text(row(lv, 0), R.id.user_post_tvtitle));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.newCommentCount_tv).getVisibility());
		// the row of the post without an abstract, used again for one with an abstract, shows it
		View reused = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, row(lv, 0), lv);
		// Adapter position headers + 1 is the second data row, a post with an abstract, drawn into
		// row 0's recycled view; maxLines must be set back to 2 and not carried over from the row
		// that had no abstract.
		assertEquals(2, ((TextView) reused.findViewById(R.id.user_post_list_tvdescription)).getMaxLines());
		// The footer loads the next page, which brings in the 21st and oldest post as row 20, with
		// its badge.
		clickFooter(lv);
		waitFor(() -> PostJobsTest.rows(lv) == 21);
		View badge = row(lv, 20).findViewById(R.id.newCommentCount_tv);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", text(badge));
		assertEquals("回复 3", text(row(lv, 20), R.id.post_list_tvReplyCount));
		// opened: the badge goes for this visit, and the server knows the comments were seen
		clickRow(lv, 20);
		Intent detail = nextStarted();
		assertEquals(first.id + "", detail.getStringExtra("postId"));
		// The badge is hidden on the click itself, before the detail screen has even been built.
		assertEquals(View.GONE, row(lv, 20).findViewById(R.id.newCommentCount_tv).getVisibility());
		// Building the detail screen from the started intent is what reports the comments as seen,
		// so seenComment is only polled after this.
		Robolectric.buildActivity(PostDetailActivity.class, detail).setup();
		waitFor(() -> first.seenComment > 0);
		// a new post shows after a pull
		addPost(me, 1, 1, "我的22", "新");
		// A pull reloads from the top: the new post becomes row 0, and the count of 22 shows the
		// rows already loaded are kept.
		pull(lv);
		waitFor(() -> PostJobsTest.rows(lv) == 22);
		assertEquals("我的22", text(row(lv, 0), R.id.user_post_tvtitle));
	}

	@Test
	public void myFavouritesUncollectedInABatch() {
		Store.User other = newUser(), me = signInUser(false);
		PostApi.Post a1 = addPost(other, 2, 4, "收藏一", "x"), a2 = addPost(other, 2, 4, "收藏二", "x"), a3 = addPost(other, 2, 4, "收藏三", "x");
		// Favourites are written straight into the server in the order a1, a2, a3; the list shows
		// a3 first, the reverse of that order.
		server.posts.favorites.put(me.idStr, new java.util.LinkedHashSet<Long>(Arrays.asList(a1.id, a2.id, a3.id)));
		MyPostActivity a = open();
		// Tab 1 is the favourites page, with its own list.
		tab(a, 1);
		XListView lv = a.findViewById(R.id.collect_listview);
		waitFor(() -> PostJobsTest.rows(lv) == 3);
		assertEquals("收藏三", text(row(lv, 0), R.id.collect_item_tvtitle));
		clickRow(lv, 0);
		assertEquals(a3.id + "", nextStarted().getStringExtra("postId"));
		// a long press starts choosing; taps tick; the choice is uncollected at once
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.collect_toptoolbar).getVisibility());
		// While choosing, row clicks tick rows instead of opening them, so rows 0 and 2 give a
		// count of 2.
		clickRow(lv, 0);
		clickRow(lv, 2);
		assertEquals("已选择2条", text(a, R.id.collect_tvselCount));
		assertTrue(shows(row(lv, 2), R.id.collect_item_iv));
		// Select all toggles: the first click ticks all 3 and changes its label, the second
		// unticks all, giving 0.
		a.findViewById(R.id.collect_tvselectall).performClick();
		assertEquals("已选择3条", text(a, R.id.collect_tvselCount));
		assertEquals("全不选", text(a, R.id.collect_tvselectall));
		a.findViewById(R.id.collect_tvselectall).performClick();
		assertEquals("已选择0条", text(a, R.id.collect_tvselCount));
		clickRow(lv, 0);
		clickRow(lv, 2);
		// Rows 0 and 2 are a3 and a1; clearing uncollects both in one step, so the server keeps
		// only a2, the list shrinks to one row and the toolbar hides.
		a.findViewById(R.id.collect_tvclear).performClick();
		waitFor(() -> "取消收藏成功".equals(toast()));
		// A HashSet compares equal to the stored LinkedHashSet by elements alone, so the order
		// does not matter here.
		assertEquals(new HashSet<Long>(Arrays.asList(a2.id)), server.posts.favorites.get(me.idStr));
		assertEquals(1, PostJobsTest.rows(lv));
		assertEquals("收藏二", text(row(lv, 0), R.id.collect_item_tvtitle));
		assertEquals(View.GONE, a.findViewById(R.id.collect_toptoolbar).getVisibility());
		// back leaves the choosing first
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		// Back while choosing returns true, closes the toolbar and leaves the activity running;
		// back with no choosing under way is not checked.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, a.findViewById(R.id.collect_toptoolbar).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void readingHistoryGroupedByDate() {
		signInUser(false);
		// The database is opened on the name Util.getUserDataBase gives for the app, after signing
		// in, so the rows land where the history page reads them.
		FinalDb db = FinalDb.create(app, Util.getUserDataBase(app));
		// A day is 86,400,000 ms: entries from 1 s and 1 min ago group under 今天, one day ago under
		// 昨天, and three days ago under 两天前.
		long now = System.currentTimeMillis(), day = 86400000L;
		history(db, "11", "今天读的", new Date(now - 60000));
		history(db, "12", "昨天读的", new Date(now - day));
		history(db, "13", "很早读的", new Date(now - 3 * day));
		history(db, "14", "今天又读", new Date(now - 1000));
		MyPostActivity a = open();
		// Tab 1 and then tab 2, so the history page is reached by way of favourites.
		tab(a, 1);
		tab(a, 2);
		ListView lv = a.findViewById(R.id.history_listview);
		// At first only 今天 is open, its items newest first: 1 s ago before 1 min ago, while the
		// other groups show just their headers.
		assertEquals(Arrays.asList("今天", "今天又读", "今天读的", "昨天", "两天前"), texts(lv));
		// Index 3 is the 昨天 header; opening it closes 今天, so only one group is open at a time.
		clickHistory(lv, 3);
		assertEquals(Arrays.asList("今天", "昨天", "昨天读的", "两天前"), texts(lv));
		// Clicking the open 昨天 header, now at index 1, closes it and leaves three headers.
		clickHistory(lv, 1);
		assertEquals(Arrays.asList("今天", "昨天", "两天前"), texts(lv));
		// Index 2 is 两天前, which opens on the three-day-old entry.
		clickHistory(lv, 2);
		assertEquals(Arrays.asList("今天", "昨天", "两天前", "很早读的"), texts(lv));
		// Index 3 is now that entry, and its click opens post 13.
		clickHistory(lv, 3);
		assertEquals("13", nextStarted().getStringExtra("postId"));
		// Clearing asks first; the dialog's OK button deletes every History row, and the three
		// date headers stay on screen.
		a.findViewById(R.id.history_tvclear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_btnok).performClick();
		assertEquals("清除完成", toast());
		assertEquals(Arrays.asList("今天", "昨天", "两天前"), texts(lv));
		assertTrue(db.findAll(History.class).isEmpty());
	}

	@Test
	public void feedbackSentAndListedWithTheReply() throws Exception {
		// The second user is only the one who answers the feedback; the session stays with me.
		Store.User me = signInUser(false), admin = newUser();
		// The same intent is used for both openings of the list.
		Intent list = new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		AdviceListActivity l = Robolectric.buildActivity(AdviceListActivity.class, list).setup().get();
		// none yet: the form opens by itself
		waitFor(() -> shadowOf(l).peekNextStartedActivityForResult() != null);
		// The form is built from the intent the list started, since Robolectric does not start it.
		AddAdviceActivity f = Robolectric.buildActivity(AddAdviceActivity.class, shadowOf(l).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("功能建议", text(f, R.id.advice_tvcategory));
		// Picking item 1 of the category dialog replaces the default category shown.
		f.findViewById(R.id.advice_tvcategory).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv)).performItemClick(null, 1, 0);
		assertEquals("程序错误", text(f, R.id.advice_tvcategory));
		EditText content = f.findViewById(R.id.advice_edtcontent);
		// The text is 6 characters padded with 4 spaces, 10 in all, yet it is refused as shorter
		// than 10, so the spaces do not count.
		content.setText("  打不开图片了  ");
		f.findViewById(R.id.advice_sumbit).performClick();
		assertEquals("内容不能少于10个字符", toast());
		// Fourteen characters pass the length check; the form then sends the feedback and
		// finishes.
		content.setText("打开帖子里的图片时程序会退出");
		f.findViewById(R.id.advice_sumbit).performClick();
		waitFor(f::isFinishing);
		assertEquals("提交成功,感谢您的参与", toast());
		// The feedback just sent is the last one in the server's list.
		PostApi.Advice sent = server.posts.advices.get(server.posts.advices.size() - 1);
		assertEquals(me.idStr, sent.userIdStr);
		assertEquals("程序错误", sent.category);
		// The reply goes in on the server, so only the list opened afresh can show it.
		server.posts.replyAdvice(sent.id + "", admin, "下个版本修复");
		// the list, opened again, shows it handled with the reply
		AdviceListActivity again = Robolectric.buildActivity(AdviceListActivity.class, list).setup().get();
		XListView lv = again.findViewById(R.id.advice_list_listview);
		waitFor(() -> PostJobsTest.rows(lv) == 1);
		View row = row(lv, 0);
		assertEquals("程序错误", text(row, R.id.advice_item_category));
		assertEquals("打开帖子里的图片时程序会退出", text(row, R.id.advice_item_content));
		assertEquals("已处理", text(row, R.id.advice_item_state));
		ViewGroup comments = row.findViewById(R.id.advice_item_comments);
		// The reply is the second of the row's two comment children and carries the replier's
		// nickname.
		assertEquals(2, comments.getChildCount());
		assertEquals("下个版本修复", text(comments.getChildAt(1), R.id.advice_coment_cotent));
		assertEquals(admin.nickName, text(comments.getChildAt(1), R.id.advice_coment_user));
		// With one feedback entry to show, the list does not open the form this time.
		assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
	}

	/**
	 * Saves one History row; only the postId, the title and the created date are checked, and the
	 * date decides the group it falls in.
	 */
	static void history(FinalDb db, String postId, String title, Date created) {
		History h = new History();
		h.setPostId(postId);
		h.setTitle(title);
		h.setAuthor("a");
		h.setCreated(created);
		db.save(h);
	}

	/** The rows the list shows. */
	static java.util.List<String> texts(ListView lv) {
		// Idles the looper first so the list has laid out its children. Only children on screen
		// are read, both headers and entries, through the same title view.
		PostJobsTest.frame();
		java.util.List<String> l = new java.util.ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			l.add(text(lv.getChildAt(i), R.id.history_item_tvtitle));
		return l;
	}

	static void clickHistory(ListView lv, int i) {
		// Clicks the child at on-screen index i, so the index counts date headers as well as
		// entries.
		lv.getChildAt(i).performClick();
	}
}

/*
 * Drives the reading side of the forum: PostListActivity, RemindActivity, SearchActivity and
 * PostDetailActivity, against the stub server's Store and PostApi. Posts, comments, likes and
 * flags are set straight on the server objects, and the screens' list rows are read back. Loads
 * run off the main thread, so checks poll with waitFor, and frame idles the looper before laid-out
 * children are read. The static helpers at the end are shared with the other test classes in the
 * package. menu and share open a popup or dialog and click an item by text or position, while
 * editor and publish build the reply editor that a detail screen started for a result. The share
 * SDKs are checked through their static last-request fields.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.db.History;
import com.elnoren.pullrefresh.XListView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PostApi;
import stubserver.Store;

/** The forum's reading jobs: post lists, search, a post with its comments and what a reader does there. */
public class PostJobsTest extends PostTestBase {

	@Test
	public void postListShowsRecommendedThenNormalPagesAndRefreshes() {
		Store.User me = signInUser(false);
		// Ten posts in category 6, topic 18, each with one markdown picture, so each row has one
		// image.
		for (int i = 1; i <= 10; i++)
			addPost(me, 6, 18, "家" + i, "内容" + i + "![](/img/x" + i + ".jpg)");
		// The first of the ten, 家1.
		PostApi.Post rec = server.posts.posts.get(server.posts.posts.size() - 10);
		addPost(me, 6, 16, "其他话题", "求职面试的内容");
		rec.recommend = true;
		// The largest recommendedAt, so this post is listed ahead of any other recommended post.
		rec.recommendedAt = Long.MAX_VALUE;
		PostListActivity a = Robolectric.buildActivity(PostListActivity.class, new Intent().putExtra("category", 6)).setup().get();
		XListView lv = a.findViewById(R.id.post_list_listview);
		// The whole category is shown first, including the post in topic 16.
		waitFor(() -> titles(lv).contains("其他话题"));
		// pick the topic 工作家庭 of the category from its drop-down
		((ViewGroup) a.findViewById(R.id.post_list_rg)).getChildAt(5).performClick();
		GridView grid = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dropdown_grid);
		assertEquals("工作家庭", grid.getAdapter().getItem(3));
		grid.performItemClick(null, 3, 0);
		// Topic 18 only. Row 0 is the recommended 家1, then the normal posts newest first, 家10 down
		// to 家3: 1 + 8 = 9 rows.
		waitFor(() -> title(lv, 1).equals("家10"));
		assertEquals(9, rows(lv));
		assertEquals("家1", title(lv, 0));
		assertTrue(shows(row(lv, 0), R.id.post_list_ivrecommend));
		assertEquals("家3", title(lv, 8));
		// The markdown picture in the content becomes a single thumbnail.
		assertEquals(1, ((ViewGroup) row(lv, 1).findViewById(R.id.post_list_llimages)).getChildCount());
		clickFooter(lv);
		// The footer adds 家2, and 家1 is not listed a second time among the normal posts: 10 rows.
		waitFor(() -> rows(lv) == 10);
		assertEquals("家2", title(lv, 9));
		addPost(me, 6, 18, "家11", "新的内容");
		// A pull reloads the topic; the new post sits at row 1, under the recommended one.
		pull(lv);
		waitFor(() -> rows(lv) == 11);
		assertEquals("家11", title(lv, 1));
		clickRow(lv, 1);
		assertEquals(server.posts.posts.get(server.posts.posts.size() - 1).id + "", nextStarted().getStringExtra("postId"));
		// a topic without posts shows the empty text
		((ViewGroup) a.findViewById(R.id.post_list_rg)).getChildAt(5).performClick();
		((GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dropdown_grid)).performItemClick(null, 2, 0);
		waitFor(() -> a.findViewById(R.id.post_list_tvempty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(lv));
		rec.recommend = false; // later sign-ins would take it as their category's topic
	}

	@Test
	public void mainScreenShowsAFollowedCategorysNoticesAndRecommendedPosts() {
		Store.User author = newUser();
		PostApi.Post p = addPost(author, 3, 7, "护肤推荐", "推荐内容");
		p.recommend = true;
		// One less than the largest value.
		p.recommendedAt = Long.MAX_VALUE - 1;
		p.cover = Consts.HttpHostName2 + "/img/none.jpg";
		// The block shown on the main screen is for category 3, the same number passed here.
		signInUser(false, 3);
		RemindActivity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		frame();
		ViewGroup block = main.findViewById(R.id.category_item_llcontent);
		assertEquals("请文明发帖，禁止广告。", text(block, R.id.notice_item_content));
		assertEquals("护肤推荐", text(block, R.id.main_post_tvtitle));
		// The block's last child is the recommended post, and its click opens it.
		block.getChildAt(block.getChildCount() - 1).performClick();
		assertEquals(p.id + "", nextStarted().getStringExtra("postId"));
		p.deleted = true; // later sign-ins would take it as their category's topic
	}

	@Test
	public void searchByTextPagesAndByTagDropsCategory() {
		Store.User me = signInUser(false);
		// A nanoTime keyword, so posts left on the server by other tests do not match.
		String kw = "kw" + System.nanoTime();
		// Odd i goes to category 3 (1, 3, 5, 7: four posts) and even i to category 2 (three
		// posts).
		for (int i = 1; i <= 7; i++)
			addPost(me, i % 2 == 0 ? 2 : 3, 0, "标题" + i + kw, "正文");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText edt = a.findViewById(R.id.search_edtsearch);
		shadowOf(a).setCurrentFocus(edt); // the user is in the field
		// An empty field gives a toast instead of a search.
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请先输入您感兴趣的内容", toast());
		// The upper-case keyword still finds the lower-case titles.
		edt.setText(kw.toUpperCase());
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		XListView lv = a.findViewById(R.id.search_listview);
		// Six rows to a page, newest first, so 标题7 comes first and the footer adds 标题1.
		waitFor(() -> rows(lv) == 6);
		assertEquals("标题7" + kw, title(lv, 0));
		clickFooter(lv);
		waitFor(() -> rows(lv) == 7);
		assertEquals("标题1" + kw, title(lv, 6));
		clickRow(lv, 6);
		assertEquals(server.posts.posts.get(server.posts.posts.size() - 7).id + "", nextStarted().getStringExtra("postId"));

		// from a tag of the category 美容彩妆: searched at once in that category; the chip drops it
		Intent tag = new Intent().putExtra("tagName", kw).putExtra("tagId", "7").putExtra("category", "3").putExtra("categoryName", "美容彩妆");
		SearchActivity b = Robolectric.buildActivity(SearchActivity.class, tag).setup().get();
		XListView lv2 = b.findViewById(R.id.search_listview);
		waitFor(() -> rows(lv2) == 4);
		assertEquals("美容彩妆", text(b, R.id.search_tvcategory));
		// Tapping the category chip drops the filter and hides the chip: 6 rows, one full page.
		b.findViewById(R.id.search_ll_category).performClick();
		waitFor(() -> rows(lv2) == 6);
		assertEquals(View.GONE, b.findViewById(R.id.search_ll_category).getVisibility());

		// A search back on the first screen with no match shows the empty text and no rows.
		edt.setText("无此内容" + kw);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> a.findViewById(R.id.search_tvempty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(lv));
	}

	@Test
	public void postDetailPagesCommentsFiltersAuthorJumpsAndKeepsHistory() {
		// Two users sign in in turn, and then a third reader at the end, so the post's view count
		// is 1.
		Store.User author = signInUser(false), other = signInUser(false);
		PostApi.Post p = addPost(author, 1, 1, "宝宝睡觉", "第一段[微笑]\n![](/img/none.jpg)\n第二段");
		PostApi.Comment first = addComment(p, other, "沙发", null);
		// i % 3 == 0 gives the author 评论3, 6 and 9, and the reply adds a fourth. Each 评论i is floor
		// i and the reply is floor 12.
		for (int i = 2; i <= 11; i++)
			addComment(p, i % 3 == 0 ? author : other, "评论" + i, null);
		addComment(p, author, "回复你", first);
		signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		// The post row plus a first page of 10 comments.
		assertEquals(1 + 10, rows(lv));
		View post = row(lv, 0);
		assertEquals("宝宝睡觉", text(post, R.id.post_content_tvtitle));
		assertEquals("浏览 1", text(post, R.id.post_content_tvbrowse));
		ViewGroup content = post.findViewById(R.id.post_content_llcontent);
		// The content is split at the markdown picture into text, picture and text.
		assertEquals(3, content.getChildCount());
		assertTrue(content.getChildAt(1) instanceof ImageView);
		assertEquals("第一段[微笑]", ((TextView) content.getChildAt(0)).getText().toString());
		// "第一段[微笑]" is 3 + 4 = 7 characters, and its face code is drawn through one ImageSpan.
		assertEquals(1, ((Spanned) ((TextView) content.getChildAt(0)).getText()).getSpans(0, 7, ImageSpan.class).length);
		assertEquals("1楼", text(row(lv, 1), R.id.post_reply_tvfloor));
		assertEquals("沙发", text(row(lv, 1), R.id.post_reply_tvcontent));
		// more comments from the footer; the last quotes the first
		assertEquals("更多回复", text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.xlistview_footer_hint_textview));
		clickFooter(lv);
		// The second page brings floors 11 and 12; row 12 is the reply, which quotes floor 1.
		waitFor(() -> rows(lv) == 1 + 12);
		ViewGroup quote = row(lv, 12).findViewById(R.id.post_reply_llquote);
		assertTrue(((TextView) quote.getChildAt(0)).getText().toString().startsWith("引用1楼 " + other.nickName));
		// only the author's comments, then all again
		menu(a, "只看楼主");
		// Author only: floors 3, 6, 9 and 12.
		waitFor(() -> rows(lv) == 1 + 4);
		assertEquals("3楼", text(row(lv, 1), R.id.post_reply_tvfloor));
		row(lv, 1).findViewById(R.id.post_reply_tvreply).performClick();
		// The reply button starts the editor for a result, with the floor and name in its title.
		assertEquals("回复 3楼 " + author.nickName, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("title"));
		menu(a, "查看全部");
		waitFor(() -> rows(lv) == 1 + 10);
		menu(a, "跳到最后");
		frame();
		// Jumping to the end makes the footer the last visible item.
		assertEquals(lv.getAdapter().getCount() - 1, lv.getLastVisiblePosition());
		menu(a, "跳到最前");
		frame();
		assertEquals(0, lv.getFirstVisiblePosition());
		// the reading is kept in the user's history, once per opening
		List<History> h = FinalDb.create(app, Util.getUserDataBase(app)).findAll(History.class);
		assertEquals(1, h.size());
		assertEquals(p.id + "", h.get(0).getPostId());
		// The author column is read with raw SQL, since History is only read here through its post
		// id and title getters.
		assertEquals(author.nickName, FinalDb.create(app, Util.getUserDataBase(app)).findDbModelListBySQL("select author from history").get(0).getString("author"));
		assertEquals("宝宝睡觉", h.get(0).getTitle());

		// a deleted post shows the empty text
		p.deleted = true;
		// Deleted on the server, the post shows the empty text and the reply box is hidden.
		PostDetailActivity gone = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("postId", p.id + "")).setup().get();
		waitFor(() -> gone.findViewById(R.id.post_detail_tvempty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, gone.findViewById(R.id.post_detail_edtreply).getVisibility());
		// and so does a start without a post id (a push without one)
		PostDetailActivity none = Robolectric.buildActivity(PostDetailActivity.class, new Intent()).setup().get();
		// With no postId the empty text shows right after setup, with no wait.
		assertEquals(View.VISIBLE, none.findViewById(R.id.post_detail_tvempty).getVisibility());
	}

	@Test
	public void likeAPostAndAComment() {
		Store.User author = signInUser(false);
		PostApi.Post p = addPost(author, 1, 2, "点赞帖", "内容");
		PostApi.Comment c = addComment(p, author, "评论", null);
		Store.User me = signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		View post = row(lv, 0);
		post.findViewById(R.id.post_content_tvpraise).performClick();
		// The animation shows on the click itself, before the server has the like.
		assertEquals(View.VISIBLE, post.findViewById(R.id.post_content_anim).getVisibility());
		waitFor(() -> p.likes.contains(me.idStr));
		waitFor(() -> post.findViewById(R.id.post_content_anim).getVisibility() == View.GONE);
		// After the like lands, the count reads "\t1" and the button is disabled.
		assertEquals("\t1", text(row(lv, 0), R.id.post_content_tvpraise));
		assertFalse(row(lv, 0).findViewById(R.id.post_content_tvpraise).isEnabled());
		row(lv, 1).findViewById(R.id.post_reply_tvpraise).performClick();
		waitFor(() -> c.likes.contains(me.idStr));
		// a later visit shows both liked, and a like can't be given twice
		lv = detail(p).findViewById(R.id.post_detail_listview);
		assertFalse(row(lv, 0).findViewById(R.id.post_content_tvpraise).isEnabled());
		assertFalse(row(lv, 1).findViewById(R.id.post_reply_tvpraise).isEnabled());
		assertEquals("\t1", text(row(lv, 1), R.id.post_reply_tvpraise));
	}

	@Test
	public void commentOnAPostAndReplyToAComment() {
		Store.User author = signInUser(false);
		PostApi.Post p = addPost(author, 1, 2, "求助", "宝宝不吃饭");
		PostApi.Comment first = addComment(p, author, "补充一下", null);
		Store.User me = signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		a.findViewById(R.id.post_detail_edtreply).performClick();
		PostActivity e = editor(a);
		assertEquals("回复楼主", text(e, R.id.post_tvtitle));
		// A comment on the post has no title field and is titled as a reply to the poster.
		assertEquals(View.GONE, e.findViewById(R.id.post_edttitle).getVisibility());
		e.findViewById(R.id.post_btnpublish).performClick();
		assertEquals("内容不能为空", toast());
		publish(e, "多吃蔬菜");
		// Index 1, after the author's first comment; it has no parent, and its user is me.
		assertEquals("多吃蔬菜", p.comments.get(1).content);
		assertEquals(null, p.comments.get(1).parent);
		assertEquals(me, p.comments.get(1).user);
		// a reply to the first floor quotes it
		row(lv, 1).findViewById(R.id.post_reply_tvreply).performClick();
		// Peeked and not taken, so editor(a) can still take the same intent.
		Intent reply = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals("回复 1楼 " + author.nickName, reply.getStringExtra("title"));
		publish(editor(a), "谢谢[微笑]");
		// A reply to floor 1 stores the first comment as its parent.
		assertEquals(first, p.comments.get(2).parent);
		// both show under "more replies"
		clickFooter(lv);
		// The first page held only the first comment; the footer brings both new ones.
		waitFor(() -> rows(lv) == 1 + 3);
		assertEquals("多吃蔬菜", text(row(lv, 2), R.id.post_reply_tvcontent));
		TextView quote = (TextView) ((ViewGroup) row(lv, 3).findViewById(R.id.post_reply_llquote)).getChildAt(0);
		// The quote is "引用", the floor, the author's nickname, "：" and the quoted text.
		assertEquals("引用1楼 " + author.nickName + "：补充一下", quote.getText().toString());
	}

	@Test
	public void collectAndUncollectAPost() {
		Store.User author = signInUser(false);
		PostApi.Post p = addPost(author, 2, 4, "收藏帖", "好内容");
		Store.User me = signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		menu(a, "收藏");
		waitFor(() -> "成功添加到收藏夹".equals(toast()));
		assertTrue(server.posts.favorites.get(me.idStr).contains(p.id));
		// Collecting shows the favourite mark on the post row, and uncollecting hides it.
		assertTrue(shows(row(lv, 0), R.id.post_content_ivfavorite));
		// After collecting, the menu item reads 取消收藏.
		menu(a, "取消收藏");
		waitFor(() -> "取消收藏成功".equals(toast()));
		assertTrue(server.posts.favorites.get(me.idStr).isEmpty());
		assertFalse(shows(row(lv, 0), R.id.post_content_ivfavorite));
		// the server's error is shown: the post was deleted meanwhile
		p.deleted = true;
		menu(a, "收藏");
		waitFor(() -> "帖子不存在".equals(toast()));
	}

	@Test
	public void reportAPostWithATipoffCategory() {
		Store.User author = signInUser(false);
		PostApi.Post p = addPost(author, 2, 5, "广告帖", "加微信");
		addComment(p, author, "快来买", null);
		Store.User me = signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		// The report button on the comment row opens a dialog titled with the commenter's
		// nickname.
		row(lv, 1).findViewById(R.id.post_reply_tvreport).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("举报-" + author.nickName, text(d.findViewById(R.id.report_tvtitle)));
		ListView items = d.findViewById(R.id.reportdlg_lv);
		assertEquals(5, items.getAdapter().getCount());
		// OK with nothing chosen shows a toast and keeps the dialog open.
		d.findViewById(R.id.reportdialog_btnok).performClick();
		assertEquals("必须选择一个举报项", toast());
		assertTrue(d.isShowing());
		// Item 0 is sent as category "1" with the text 广告骚扰.
		items.performItemClick(null, 0, 0);
		d.findViewById(R.id.reportdialog_btnok).performClick();
		waitFor(() -> "举报成功，感谢您的支持。".equals(toast()));
		JSONObject t = server.posts.tipoffs.get(server.posts.tipoffs.size() - 1);
		assertEquals(me.idStr, t.optString("userIdStr"));
		assertEquals("1", t.optString("type"));
		assertEquals("1", t.optString("category"));
		// The tip-off's target carries the post's id.
		assertEquals(p.id + "", t.optString("target"));
		assertEquals("广告骚扰", t.optString("content"));
	}

	@Test
	public void adminRecommendsWithACoverAndDeletesAPost() throws Exception {
		Store.User author = signInUser(false);
		PostApi.Post p = postWithImages("美图", "看图说话", jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE));
		PostApi.Post plain = addPost(author, 1, 1, "无图", "没有图片的帖子");
		// a reader's menu has no admin items
		PostDetailActivity r = detail(p);
		r.findViewById(R.id.post_detail_btnmenu).performClick();
		assertEquals(4, ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv)).getAdapter().getCount());
		signInUser(true);
		// This list stays open, to check later that the deleted post leaves it without a reload.
		PostListActivity list = Robolectric.buildActivity(PostListActivity.class, new Intent().putExtra("category", 1)).setup().get();
		XListView posts = list.findViewById(R.id.post_list_listview);
		waitFor(() -> titles(posts).contains("美图"));

		PostDetailActivity a = detail(plain);
		// A post with no pictures cannot be recommended and only gives a toast.
		menu(a, "推荐帖子");
		assertEquals("该帖子没有图片， 无法推荐。请到后台进行相关操作。", toast());
		a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		menu(a, "推荐帖子");
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = d.findViewById(R.id.selectimagedlg_gridView);
		// One grid cell for each of the post's 2 pictures; cell 1 is picked as the cover.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 0);
		d.findViewById(R.id.selectimagedlg_btnok).performClick();
		waitFor(() -> "推荐帖子成功".equals(toast()));
		assertTrue(p.recommend);
		// The cover is the host plus the last picture's path, cut from the content between the
		// last "](" and the closing ")": "…![](/img/x.jpg)" gives host + "/img/x.jpg".
		assertEquals(Consts.HttpHostName2 + p.content.substring(p.content.lastIndexOf("](") + 2, p.content.length() - 1), p.cover);
		// The recommended mark shows on the post row.
		assertTrue(shows(row(lv, 0), R.id.post_content_tvisrecommend));
		menu(a, "取消推荐");
		waitFor(() -> "取消推荐成功".equals(toast()));
		assertFalse(p.recommend);

		menu(a, "删除帖子");
		// Deleting asks first; OK removes the post on the server and closes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_btnok).performClick();
		waitFor(a::isFinishing);
		assertTrue(p.deleted);
		assertEquals("帖子删除成功", toast());
		// the open list drops it at once
		waitFor(() -> !titles(posts).contains("美图"));
		assertTrue(titles(posts).contains("无图"));
	}

	@Test
	public void shareAPostToWeChatMomentsQqAndQzone() throws Exception {
		signInUser(false);
		PostApi.Post p = postWithImages("分享帖", "好东西[微笑]", jpeg("s.jpg", Color.GREEN));
		Store.User me = signInUser(false);
		PostDetailActivity a = detail(p);
		XListView lv = a.findViewById(R.id.post_detail_listview);
		frame();
		// the shown post's picture arrives; it becomes the share thumbnail
		waitFor(() -> ((ViewGroup) lv.getChildAt(1).findViewById(R.id.post_content_llcontent)).getChildAt(1).getLayoutParams().height != 100);
		// Every target shares the same link, with a number for the target added as &s=: 1 for a
		// WeChat chat, 2 for QQ, 3 for Qzone.
		String link = Consts.HttpHostName2 + Consts.DocUrl + p.id + "?c=&code=" + me.invCode;
		share(a, 0);
		SendMessageToWX.Req req = WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("分享帖", req.message.title);
		assertEquals("好东西[微笑]", req.message.description);
		assertEquals(link + "&s=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// The WeChat request carries a non-empty thumbnail made from the picture.
		assertTrue(req.message.thumbData.length > 0);
		share(a, 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);
		share(a, 2);
		assertEquals("qq", Tencent.lastShareTarget);
		assertEquals(link + "&s=2", Tencent.lastShareParams.getString("targetUrl"));
		// QQ gets the path of a local file with some content.
		assertTrue(new File(Tencent.lastShareParams.getString("imageUrl")).length() > 0);
		share(a, 3);
		assertEquals("qzone", Tencent.lastShareTarget);
		assertEquals(link + "&s=3", Tencent.lastShareParams.getString("targetUrl"));
		// Qzone takes its images as a list of paths.
		assertTrue(new File(Tencent.lastShareParams.getStringArrayList("imageUrl").get(0)).length() > 0);
		// a post without pictures goes to WeChat without a thumbnail
		share(detail(addPost(me, 1, 1, "纯文字", "没有图")), 0);
		assertEquals("纯文字", WXAPIFactory.lastReq.message.title);
	}

	/** The title tapped and the share target at position picked. */
	static void share(PostDetailActivity a, int position) {
		// The title opens the share dialog, and position picks the target.
		a.findViewById(R.id.post_detail_tvtitle).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv)).performItemClick(null, position, 0);
		// Idles the main looper so work the click posted has run before the SDK's last request is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor the screen started for a reply. */
	PostActivity editor(PostDetailActivity a) {
		// Takes the intent, so a second call reads the next one the screen started.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		PostActivity e = Robolectric.buildActivity(PostActivity.class, i).setup().get();
		// Focus goes to the content field, as newPost does, since the face button needs it.
		shadowOf(e).setCurrentFocus(e.findViewById(R.id.post_edtcontent));
		return e;
	}

	/** Types the text into the editor and publishes it; waits until the editor closes. */
	static void publish(PostActivity e, String content) {
		((EditText) e.findViewById(R.id.post_edtcontent)).setText(content);
		e.findViewById(R.id.post_btnpublish).performClick();
		// Returns only once the server has accepted the text and the editor has finished.
		waitFor(e::isFinishing);
	}

	/** The post's screen started as the lists start it, loaded. */
	PostDetailActivity detail(PostApi.Post p) {
		PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("postId", p.id + "")).setup().get();
		XListView lv = a.findViewById(R.id.post_detail_listview);
		// At least one data row, the post itself, means the load has ended.
		waitFor(() -> rows(lv) > 0);
		return a;
	}

	/** The item of the screen's drop-down menu with this text tapped. */
	static void menu(PostDetailActivity a, String item) {
		a.findViewById(R.id.post_detail_btnmenu).performClick();
		// The menu is the app's latest popup window; items are matched by their exact text.
		ListView lv = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(lv.getAdapter().getItem(i))) {
				lv.performItemClick(null, i, 0);
				return;
			}
		// An item that is not there fails the test, naming the item.
		throw new AssertionError("no menu item " + item);
	}

	/** Lets the main looper draw a frame. */
	static void frame() {
		// Runs whatever the main looper has queued for the next 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static int rows(XListView lv) {
		// The adapter's count less headers and footers: with one header and one footer, a count of
		// 11 gives 9 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static List<String> titles(XListView lv) {
		List<String> l = new java.util.ArrayList<String>();
		// One title for each data row, in list order.
		for (int i = 0; i < rows(lv); i++)
			l.add(title(lv, i));
		return l;
	}

	static String title(XListView lv, int i) {
		// Reads the title view of the row at data index i.
		return text(row(lv, i), R.id.birthday_tvtitle);
	}
}

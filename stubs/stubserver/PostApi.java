/*
 * Registers the forum handlers, keeping in memory posts, comments (with floor numbers and an
 * optional parent), likes as sets of user ids, favourites per user, reports and feedback. Post
 * lists walk posts from newest to oldest and page by maxId, sinceId and count. Deleted posts are
 * flagged rather than removed, and post() treats them as not found. Recommending a post needs an
 * admin (the user's isAdmin flag or a name in the server's admin set) and a cover URL;
 * recommendations are ordered by an increasing counter, and the main screen takes at most three
 * per category. Uploaded images are saved through the user store and get a "/img/" route, plus
 * ":thumb" and ":medium" variants that serve the same bytes. A post's images are appended to its
 * text as markdown, and list replies pull them back out into imageUrls. When the author opens
 * their own post, the newest comment is recorded as seen; newCommentCount then counts later
 * comments by other users.
 */
package stubserver;

import com.elnoren.customclass.Consts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in backend server (stubs/): the forum. Posts (lists by category and topic, search,
 * recommended "essence" posts with a cover, the author's posts with new-comment counts), comments and
 * replies, likes, favourites, reports, deletion by an admin, notices and feedback. Uploaded images are
 * kept through UserApi.saveFile and served under "/img/<name>" (also with ":thumb" and ":medium"); a
 * post's images go into its text as markdown "![](/img/<name>)", a comment's into its "imageUrls".
 */
public class PostApi {
	final StubServer server;
	/** Category id per topic id (index), as in the app's base database. Tests may change it. */
	public int[] topicCategory = { 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
	/** Feedback category names per id (index), as in the app's base database. */
	public String[] adviceCategories = { "", "功能建议", "程序错误", "内容问题", "其他" };
	/** Notices of the main screen ("notices" of data.json): id, title, content, category{id}, topic{name, intro}. */
	public JSONArray noticeData;
	public final List<Post> posts = new ArrayList<Post>();
	public final Map<Long, Comment> comments = new HashMap<Long, Comment>();
	/** Favourite post ids per user idStr. */
	public final Map<String, Set<Long>> favorites = new HashMap<String, Set<Long>>();
	/** Reports as sent (type, category, target, content) with "userIdStr" and "created". */
	public final List<JSONObject> tipoffs = new ArrayList<JSONObject>();
	public final List<Advice> advices = new ArrayList<Advice>();
	private long recommendSeq;

	public static class Post {
		public long id, created, recommendedAt, seenComment;
		public Store.User user;
		public int category, topic, browsers;
		public String title, content, cover = "";
		public boolean deleted, recommend;
		public final Set<String> likes = new HashSet<String>();
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	public static class Comment {
		public long id, created;
		public int floor;
		public Post post;
		public Comment parent;
		public Store.User user;
		public String content;
		public final List<String> images = new ArrayList<String>();
		public final Set<String> likes = new HashSet<String>();
	}

	public static class Advice {
		public long id, created;
		public String userIdStr, category, content;
		public int state;
		public final JSONArray comments = new JSONArray();
	}

	private Object image(StubServer.Request req) {
		String n = req.path.substring(5);
		if (n.indexOf(':') >= 0)
			n = n.substring(0, n.indexOf(':'));
		byte[] b = server.users.files.get(n);
		if (b == null)
			return new StubServer.Raw(404, "text/plain", "not found".getBytes());
		return new StubServer.Raw(200, n.toLowerCase(Locale.US).endsWith(".png") ? "image/png" : "image/jpeg", b);
	}

	PostApi(StubServer server) {
		this.server = server;
		JSONArray n = server.users.data.optJSONArray("notices");
		noticeData = n == null ? new JSONArray() : n;
		register();
	}

	/** Recommended posts for the main screen: the latest recommended, at most 3 per category. */
	public JSONArray recommendedPosts() {
		try {
			JSONArray a = new JSONArray();
			Map<Integer, Integer> per = new HashMap<Integer, Integer>();
			for (Post p : recommended(p -> true)) {
				int c = per.containsKey(p.category) ? per.get(p.category) : 0;
				if (c < 3)
					a.put(postJson(p, null, false));
				per.put(p.category, c + 1);
			}
			return a;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public JSONArray notices() {
		try {
			return new JSONArray(noticeData.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** An admin's reply to a feedback entry (no app call does this); the entry becomes handled. */
	public void replyAdvice(String idStr, Store.User admin, String content) throws JSONException {
		synchronized (server.store) {
			for (Advice a : advices)
				if (Long.toString(a.id).equals(idStr)) {
					long id = server.store.nextId();
					a.comments.put(new JSONObject().put("idStr", Long.toString(id)).put("content", content)
							.put("created", UserApi.time(System.currentTimeMillis(), false)).put("userName", admin.nickName));
					a.state = 1;
					return;
				}
			throw new IllegalArgumentException("no advice " + idStr);
		}
	}

	private void register() {
		server.api(Consts.RecommendPost, req -> recommendedPosts());
		server.api(Consts.NoticeListURL, req -> notices());
		server.api(Consts.PostListURL, req -> {
			int cat = req.intParam("category", 0), topic = req.intParam("topic", 0);
			String q = req.param("q", "").trim().toLowerCase(Locale.US);
			Predicate<Post> f = p -> (cat <= 0 || p.category == cat) && (topic <= 0 || p.topic == topic);
			List<Post> ess = new ArrayList<Post>();
			if (q.isEmpty())
				for (Post p : recommended(f))
					if (ess.size() < req.intParam("ir", 0))
						ess.add(p);
			Predicate<Post> g = p -> f.test(p) && !ess.contains(p) && (q.isEmpty()
					|| p.title.toLowerCase(Locale.US).contains(q) || p.content.toLowerCase(Locale.US).contains(q));
			JSONArray e = new JSONArray();
			for (Post p : ess)
				e.put(postJson(p, req.user, false));
			return new JSONObject().put("essence", e).put("posts", page(req, g));
		});
		server.api("user/post/list", req -> {
			Store.User u = req.requireUser();
			return page(req, p -> p.user == u);
		});
		server.api("favorites/post/list", req -> {
			Set<Long> fav = favs(req.requireUser());
			return page(req, p -> fav.contains(p.id));
		});
		server.route("/api/v1/post/", req -> {
			Post p = post(req.path.substring(13));
			if ("1".equals(req.param("source")))
				p.browsers++;
			if (req.user == p.user && !p.comments.isEmpty())
				p.seenComment = p.comments.get(p.comments.size() - 1).id;
			return postJson(p, req.user, true);
		});
		server.api(Consts.CommentURL, req -> {
			Post p = post(req.param("post", ""));
			String user = req.param("user", "");
			long since = longParam(req, "sinceId");
			JSONArray a = new JSONArray();
			for (Comment c : p.comments)
				if (a.length() < req.intParam("count", 10) && c.id > since && (user.isEmpty() || c.user.idStr.equals(user)))
					a.put(commentJson(c, req.user, true));
			return a;
		});
		StubServer.Handler create = req -> {
			Store.User u = req.requireUser();
			String title = req.param("title", "").trim(), content = req.param("content", "").trim();
			if (title.isEmpty() || content.isEmpty())
				throw new StubServer.ApiError(101, "标题和内容不能为空");
			Post p = new Post();
			p.id = server.store.nextId();
			p.created = System.currentTimeMillis();
			p.user = u;
			p.title = title;
			p.topic = req.intParam("topic", 0);
			p.category = req.intParam("category", p.topic > 0 && p.topic < topicCategory.length ? topicCategory[p.topic] : 0);
			StringBuilder sb = new StringBuilder(content);
			for (String img : saveImages(req))
				sb.append("\n![](").append(img).append(")");
			p.content = sb.toString();
			posts.add(p);
			return postJson(p, u, true);
		};
		server.api(Consts.PostCreateURL, create);
		server.api(Consts.PostMultiCreateURL, create);
		StubServer.Handler reply = req -> {
			Store.User u = req.requireUser();
			Post p = post(req.param("post", ""));
			String content = req.param("content", "").trim();
			if (content.isEmpty())
				throw new StubServer.ApiError(101, "内容不能为空");
			Comment c = new Comment();
			if (req.param("parent", "").length() > 0) {
				c.parent = comments.get(longParam(req, "parent"));
				if (c.parent == null || c.parent.post != p)
					throw new StubServer.ApiError(404, "回复的评论不存在");
			}
			c.id = server.store.nextId();
			c.created = System.currentTimeMillis();
			c.post = p;
			c.user = u;
			c.content = content;
			c.floor = p.comments.size() + 1;
			c.images.addAll(saveImages(req));
			p.comments.add(c);
			comments.put(c.id, c);
			return commentJson(c, u, true);
		};
		server.api(Consts.CommentCreateURL, reply);
		server.api(Consts.CommentMmultiCreateURL, reply);
		server.api("likes/post/create", req -> {
			Post p = post(req.param("post", ""));
			if (!p.likes.add(req.requireUser().idStr))
				throw new StubServer.ApiError(160, "已经赞过了");
			return new JSONObject().put("likes", p.likes.size()).put("liked", true);
		});
		server.api("likes/comment/create", req -> {
			Store.User u = req.requireUser();
			Comment c = comments.get(longParam(req, "comment"));
			if (c == null || c.post.deleted)
				throw new StubServer.ApiError(404, "评论不存在");
			if (!c.likes.add(u.idStr))
				throw new StubServer.ApiError(160, "已经赞过了");
			return new JSONObject().put("likes", c.likes.size()).put("liked", true);
		});
		server.api(Consts.FavoritesCreateURL, req -> {
			Set<Long> fav = favs(req.requireUser());
			fav.add(post(req.param("post", "")).id);
			return new JSONObject().put("favorited", true);
		});
		server.api(Consts.FavoritesDestroyURL, req -> {
			favs(req.requireUser()).remove(longParam(req, "post"));
			return new JSONObject().put("favorited", false);
		});
		server.api("favorites/post/batchdestroy", req -> {
			Set<Long> fav = favs(req.requireUser());
			int n = 0;
			for (String id : req.param("posts", "").split(","))
				if (fav.remove(toLong(id)))
					n++;
			return new JSONObject().put("count", n);
		});
		server.api(Consts.TipoffURL, req -> {
			Store.User u = req.requireUser();
			post(req.param("target", ""));
			JSONObject t = new JSONObject().put("userIdStr", u.idStr).put("created", UserApi.time(System.currentTimeMillis(), false));
			for (String k : new String[] { "type", "category", "target", "content" })
				t.put(k, req.param(k, ""));
			tipoffs.add(t);
			return new JSONObject().put("success", true);
		});
		server.api(Consts.PostDelete, req -> {
			Post p = adminPost(req);
			p.deleted = true;
			return new JSONObject().put("isDeleted", true);
		});
		server.api(Consts.RecommendUrlCreate, req -> {
			Post p = adminPost(req);
			if (req.param("url", "").isEmpty())
				throw new StubServer.ApiError(101, "请选择封面图片");
			p.recommend = true;
			p.cover = req.param("url");
			p.recommendedAt = ++recommendSeq;
			return new JSONObject().put("isRecommend", true);
		});
		server.api(Consts.RecommendDestory, req -> {
			Post p = adminPost(req);
			p.recommend = false;
			p.cover = "";
			return new JSONObject().put("isRecommend", false);
		});
		server.api("advice/list", req -> {
			Store.User u = req.requireUser();
			JSONArray a = new JSONArray();
			for (int i = advices.size() - 1; i >= 0; i--) {
				Advice d = advices.get(i);
				if (d.userIdStr.equals(u.idStr))
					a.put(new JSONObject().put("idStr", Long.toString(d.id)).put("category", d.category).put("content", d.content)
							.put("created", UserApi.time(d.created, false)).put("state", d.state).put("comments", d.comments));
			}
			return a;
		});
		server.api("advice/create", req -> {
			Store.User u = req.requireUser();
			int c = req.intParam("category", 0);
			if (c <= 0 || c >= adviceCategories.length)
				throw new StubServer.ApiError(101, "意见类别无效");
			if (req.param("content", "").trim().isEmpty())
				throw new StubServer.ApiError(101, "内容不能为空");
			Advice d = new Advice();
			d.id = server.store.nextId();
			d.created = System.currentTimeMillis();
			d.userIdStr = u.idStr;
			d.category = adviceCategories[c];
			d.content = req.param("content").trim();
			advices.add(d);
			return new JSONObject().put("success", true).put("idStr", Long.toString(d.id));
		});
	}

	/** The uploads image1..imageN in their order, saved; their paths "/img/<name>". */
	private List<String> saveImages(StubServer.Request req) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, StubServer.Upload> e : req.files.entrySet())
			if (e.getKey().startsWith("image")) {
				String name = server.users.saveFile(e.getValue().fileName, e.getValue().data).substring(7);
				for (String s : new String[] { "", ":thumb", ":medium" })
					server.route("/img/" + name + s, this::image);
				out.add("/img/" + name);
			}
		return out;
	}

	/** Live posts that match, newest first, paged by maxId / sinceId / count. */
	private JSONArray page(StubServer.Request req, Predicate<Post> f) throws JSONException {
		long max = longParam(req, "maxId"), since = longParam(req, "sinceId");
		JSONArray a = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && a.length() < req.intParam("count", 10); i--) {
			Post p = posts.get(i);
			if (!p.deleted && (max == 0 || p.id < max) && p.id > since && f.test(p))
				a.put(postJson(p, req.user, false));
		}
		return a;
	}

	/** Live recommended posts that match, latest recommended first. */
	private List<Post> recommended(Predicate<Post> f) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts)
			if (!p.deleted && p.recommend && f.test(p))
				l.add(p);
		Collections.sort(l, Comparator.comparingLong((Post p) -> p.recommendedAt).reversed());
		return l;
	}

	private Post post(String id) {
		long n = toLong(id);
		for (Post p : posts)
			if (p.id == n && !p.deleted)
				return p;
		throw new StubServer.ApiError(404, "帖子不存在");
	}

	private Post adminPost(StubServer.Request req) {
		Store.User u = req.requireUser();
		if (!u.isAdmin && !server.users.admins.contains(u.userName))
			throw new StubServer.ApiError(403, "没有权限");
		return post(req.param("post", ""));
	}

	private Set<Long> favs(Store.User u) {
		Set<Long> s = favorites.get(u.idStr);
		if (s == null)
			favorites.put(u.idStr, s = new LinkedHashSet<Long>());
		return s;
	}

	/** A post as the lists read it; with detail, its text (images inside it) instead of its image list. */
	private JSONObject postJson(Post p, Store.User me, boolean detail) throws JSONException {
		String id = Long.toString(p.id);
		JSONObject j = new JSONObject().put("idStr", id).put("actionIdStr", id).put("title", p.title)
				.put("abstract", abstractOf(p.content)).put("created", UserApi.time(p.created, false)).put("browsers", p.browsers)
				.put("replys", p.comments.size()).put("likes", p.likes.size()).put("liked", me != null && p.likes.contains(me.idStr))
				.put("favorited", me != null && favs(me).contains(p.id)).put("isRecommend", p.recommend).put("cover", p.cover)
				.put("category", new JSONObject().put("id", p.category)).put("topic", new JSONObject().put("id", p.topic))
				.put("user", userJson(p.user));
		JSONArray imgs = new JSONArray();
		if (detail)
			j.put("content", p.content);
		else
			for (String s : images(p.content))
				imgs.put(Consts.HttpHostName2 + s);
		j.put("imageUrls", imgs);
		if (me == p.user) {
			int n = 0;
			for (Comment c : p.comments)
				if (c.id > p.seenComment && c.user != p.user)
					n++;
			j.put("newCommentCount", n);
		}
		return j;
	}

	private JSONObject commentJson(Comment c, Store.User me, boolean withParent) throws JSONException {
		JSONArray imgs = new JSONArray();
		for (String s : c.images)
			imgs.put(Consts.HttpHostName2 + s);
		JSONObject j = new JSONObject().put("idStr", Long.toString(c.id)).put("floor", c.floor).put("content", c.content)
				.put("imageUrls", imgs).put("likes", c.likes.size()).put("liked", me != null && c.likes.contains(me.idStr))
				.put("created", UserApi.time(c.created, false)).put("user", userJson(c.user));
		if (withParent && c.parent != null)
			j.put("parent", commentJson(c.parent, me, false));
		return j;
	}

	private static JSONObject userJson(Store.User u) throws JSONException {
		return new JSONObject().put("id", u.id).put("idStr", u.idStr).put("nickName", u.nickName).put("avatarUrl", u.avatarUrl);
	}

	private static List<String> images(String content) {
		List<String> l = new ArrayList<String>();
		Matcher m = IMAGE.matcher(content);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	private static final Pattern IMAGE = Pattern.compile("!\\[[^\\]]*\\]\\(([^)\\s]*)\\)");

	private static String abstractOf(String content) {
		String s = IMAGE.matcher(content).replaceAll(" ").replaceAll("\\s+", " ").trim();
		return s.length() > 100 ? s.substring(0, 100) : s;
	}

	private static long longParam(StubServer.Request req, String name) {
		return toLong(req.param(name, ""));
	}

	private static long toLong(String s) {
		try {
			return s == null || s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

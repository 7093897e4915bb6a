/*
 * Registers the account-book handlers on the server: creating, renaming and deleting books, and
 * adding or deleting their categories, members, daybook entries and budgets, plus invitations that
 * add a share record once accepted. Records are JSONObjects kept in in-memory lists and tied to
 * their book by "bookId". Deleting sets state -1 and stamps "_t" instead of removing the record,
 * so the change list can still report it. The change list first makes sure the user has a default
 * book, creating "日常账本" if they own none. It then sends books changed since the given time. A book
 * newly shared with the user, or the one named by "book", comes with all its live records; other
 * books send only records whose "_t" is at or after since. Access goes through book() (owner or
 * live share) and own() (owner only), which throw ApiError 404 or 403.
 */
package stubserver;

import com.elnoren.customclass.Consts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in backend server (stubs/): account books per owner, shared with other users by
 * invitation, with their categories, members, daybook entries and budgets, and the change list that
 * AccountBook.syncAccountSync applies. Each record is a JSONObject in the reply shape, with "_t" its
 * change time (ms) and state -1 once deleted. A user with no book of their own gets "日常账本" as the
 * default on the first sync.
 */
public class AccountApi {
	final StubServer server;
	public final List<JSONObject> books = new ArrayList<JSONObject>(), categories = new ArrayList<JSONObject>(),
			members = new ArrayList<JSONObject>(), daybooks = new ArrayList<JSONObject>(), budgets = new ArrayList<JSONObject>(),
			shares = new ArrayList<JSONObject>(), invitations = new ArrayList<JSONObject>();
	/** The default book idStr per user idStr. */
	public final Map<String, String> defaultBooks = new HashMap<String, String>();

	AccountApi(StubServer server) {
		this.server = server;
		server.api(Consts.AccountCreateURL, req -> {
			Store.User u = req.requireUser();
			return out(add(books, null).put("name", name(req)).put("userId", u.idStr).put("coverUrl", ""));
		});
		server.api(Consts.AccountUpdatURL, req -> {
			touch(own(req.requireUser(), req.param("id")).put("name", name(req)));
			return ContactApi.ok();
		});
		server.api(Consts.AccountDestroyURL, req -> {
			Store.User u = req.requireUser();
			JSONObject b = book(u, req.param("id"));
			if (!u.idStr.equals(b.getString("userId"))) {
				del(share(b.getString("idStr"), u.idStr));
				return ContactApi.ok();
			}
			del(b);
			for (JSONObject s : shares)
				if (s.getString("bookId").equals(b.getString("idStr")) && s.getInt("state") >= 0)
					del(s);
			for (Iterator<JSONObject> it = invitations.iterator(); it.hasNext();)
				if (it.next().getString("bookId").equals(b.getString("idStr")))
					it.remove();
			return ContactApi.ok();
		});
		server.api(Consts.AccountDefaultUpdatURL, req -> {
			Store.User u = req.requireUser();
			defaultBooks.put(u.idStr, book(u, req.param("book")).getString("idStr"));
			return ContactApi.ok();
		});
		server.api(Consts.AccountAddCategoryURL, req -> {
			JSONObject b = book(req.requireUser(), req.param("book"));
			return out(add(categories, b.getString("idStr")).put("name", name(req)).put("type", req.intParam("type", 1)));
		});
		server.api(Consts.AccountDelectCategoryURL, req -> del(item(categories, req.requireUser(), req.param("id"))));
		server.api(Consts.AccountAddDaybookURL, req -> {
			JSONObject b = book(req.requireUser(), req.param("book"));
			JSONObject d = add(daybooks, b.getString("idStr")).put("categoryId", "").put("memberId", "").put("notes", "")
					.put("credit", 0).put("debit", 0).put("traded_at", UserApi.time(System.currentTimeMillis(), false));
			return out(daybook(d, req));
		});
		server.api(Consts.AccountUpdateDaybookURL, req -> out(daybook(item(daybooks, req.requireUser(), req.param("id")), req)));
		server.api("account/daybook/destroy", req -> del(item(daybooks, req.requireUser(), req.param("id"))));
		server.api("account/member/create", req -> {
			JSONObject b = book(req.requireUser(), req.param("book"));
			return out(add(members, b.getString("idStr")).put("name", name(req)));
		});
		server.api("account/member/destroy", req -> del(item(members, req.requireUser(), req.param("id"))));
		server.api(Consts.AccountSetbudgetURL, req -> {
			String book = book(req.requireUser(), req.param("book")).getString("idStr"), cat = req.param("category", "0");
			JSONObject r = null;
			for (JSONObject x : budgets)
				if (x.getString("bookId").equals(book) && x.getString("categoryId").equals(cat) && x.getInt("state") >= 0)
					r = x;
			if (r == null)
				r = add(budgets, book).put("categoryId", cat);
			return out(touch(r.put("amount", amount(req.param("amount")))));
		});
		server.api("account/book/invitation/create", req -> {
			Store.User u = req.requireUser();
			JSONObject b = own(u, req.param("book"));
			String t = req.param("target", "").trim();
			Store.User to = server.store.usersByName.get(t);
			if (to == null)
				to = server.store.userByMobile(t);
			if (to == null)
				to = server.store.userById(t);
			if (to == null)
				throw new StubServer.ApiError(404, "该用户不存在");
			if (to == u)
				throw new StubServer.ApiError(400, "不能邀请自己");
			String bid = b.getString("idStr");
			if (share(bid, to.idStr) != null)
				throw new StubServer.ApiError(400, "该用户已经共享此账本");
			for (JSONObject i : invitations)
				if (i.getString("bookId").equals(bid) && i.getString("toId").equals(to.idStr))
					return ContactApi.ok();
			add(invitations, bid).put("fromId", u.idStr).put("toId", to.idStr);
			return ContactApi.ok();
		});
		server.api(Consts.AccountInvitationListURL, req -> {
			Store.User u = req.requireUser();
			JSONArray a = new JSONArray();
			for (JSONObject i : invitations) {
				if (!i.getString("toId").equals(u.idStr))
					continue;
				Store.User from = server.store.userById(i.getString("fromId"));
				a.put(new JSONObject().put("idStr", i.getString("idStr")).put("bookId", i.getString("bookId"))
						.put("bookName", find(books, i.getString("bookId")).getString("name")).put("from", from.nickName)
						.put("fromAvatar", from.avatarUrl).put("fromMobile", from.mobile).put("created", i.getString("created")));
			}
			return a;
		});
		server.api(Consts.AccountInvitationAcceptURL, req -> {
			Store.User u = req.requireUser();
			JSONObject i = find(invitations, req.param("id"));
			if (i == null || !i.getString("toId").equals(u.idStr))
				throw new StubServer.ApiError(404, "邀请不存在");
			invitations.remove(i);
			if (req.intParam("action", 0) == 1 && share(i.getString("bookId"), u.idStr) == null)
				add(shares, i.getString("bookId")).put("userId", u.idStr);
			return ContactApi.ok();
		});
		server.api(Consts.AccountShareDestroyURL, req -> {
			Store.User u = req.requireUser();
			JSONObject b = book(u, req.param("book"));
			String user = req.param("user", "");
			if (!u.idStr.equals(b.getString("userId")) && !u.idStr.equals(user))
				throw new StubServer.ApiError(403, "只有账本的创建者可以取消共享");
			JSONObject s = share(b.getString("idStr"), user);
			if (s == null)
				throw new StubServer.ApiError(404, "该用户没有共享此账本");
			return del(s);
		});
		server.api(Consts.AccountChangeListURL, req -> changes(req.requireUser(), ContactApi.since(req.param("since")), req.param("book", "")));
	}

	/** Book invitations waiting for u's answer. */
	public int invitationCount(Store.User u) {
		int n = 0;
		for (JSONObject i : invitations)
			n += i.optString("toId").equals(u.idStr) ? 1 : 0;
		return n;
	}

	/**
	 * The changes at or after since (ms, -1 = everything) of the books u has; a book shared with u
	 * after since, and the book named by "book", come with all their data. Books u lost come with state -1.
	 */
	private JSONObject changes(Store.User u, long since, String full) throws JSONException {
		ensureDefault(u);
		Map<String, Boolean> all = new HashMap<String, Boolean>();
		JSONArray bs = new JSONArray();
		for (JSONObject b : books) {
			String id = b.getString("idStr");
			boolean mine = u.idStr.equals(b.getString("userId"));
			if (b.getInt("state") >= 0 && (mine || share(id, u.idStr) != null)) {
				boolean f = since < 0 || id.equals(full) || !mine && share(id, u.idStr).getLong("_t") >= since;
				all.put(id, f);
				if (f || b.getLong("_t") >= since)
					bs.put(out(b));
			} else if (since >= 0 && (mine ? b.getLong("_t") >= since : lostShare(id, u.idStr, since))) {
				bs.put(new JSONObject().put("idStr", id).put("state", -1));
			}
		}
		return new JSONObject().put("books", bs).put("categories", items(categories, all, since)).put("members", items(members, all, since))
				.put("daybooks", items(daybooks, all, since)).put("budgets", items(budgets, all, since))
				.put("shares", items(shares, all, since)).put("defaultBook", defaultBooks.get(u.idStr));
	}

	private JSONArray items(List<JSONObject> l, Map<String, Boolean> all, long since) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject x : l) {
			Boolean f = all.get(x.getString("bookId"));
			if (f != null && (f ? x.getInt("state") >= 0 : x.getLong("_t") >= since))
				a.put(out(x));
		}
		return a;
	}

	private boolean lostShare(String book, String user, long since) throws JSONException {
		for (JSONObject s : shares)
			if (s.getString("bookId").equals(book) && s.getString("userId").equals(user) && s.getLong("_t") >= since)
				return true;
		return false;
	}

	private void ensureDefault(Store.User u) throws JSONException {
		JSONObject first = find(books, defaultBooks.get(u.idStr));
		if (first != null && (u.idStr.equals(first.getString("userId")) || share(first.getString("idStr"), u.idStr) != null))
			return;
		first = null;
		for (JSONObject b : books)
			if (first == null && b.getInt("state") >= 0 && u.idStr.equals(b.getString("userId")))
				first = b;
		if (first == null)
			first = add(books, null).put("name", "日常账本").put("userId", u.idStr).put("coverUrl", "");
		defaultBooks.put(u.idStr, first.getString("idStr"));
	}

	/** A reply copy of a record, with the names of the users it refers to. */
	private JSONObject out(JSONObject x) throws JSONException {
		JSONObject o = new JSONObject(x.toString());
		o.remove("_t");
		if (o.has("name") && o.has("userId")) {
			Store.User owner = server.store.userById(o.getString("userId"));
			o.put("userName", owner == null ? "" : owner.nickName);
		} else if (o.has("userId")) {
			Store.User su = server.store.userById(o.getString("userId"));
			o.put("nickName", su == null ? "" : su.nickName).put("avatarUrl", su == null ? "" : su.avatarUrl);
		}
		return o;
	}

	private JSONObject add(List<JSONObject> l, String bookId) throws JSONException {
		long id = server.store.nextId(), now = System.currentTimeMillis();
		JSONObject r = new JSONObject().put("id", id).put("idStr", String.valueOf(id)).put("bookId", bookId).put("state", 0)
				.put("created", UserApi.time(now, false)).put("updated", UserApi.time(now, false)).put("_t", now);
		l.add(r);
		return r;
	}

	private static JSONObject touch(JSONObject r) throws JSONException {
		long now = System.currentTimeMillis();
		return r.put("updated", UserApi.time(now, false)).put("_t", now);
	}

	private static JSONObject del(JSONObject r) throws JSONException {
		touch(r.put("state", -1));
		return ContactApi.ok();
	}

	private static JSONObject find(List<JSONObject> l, String idStr) throws JSONException {
		for (JSONObject r : l)
			if (r.getString("idStr").equalsIgnoreCase(String.valueOf(idStr)) && r.getInt("state") >= 0)
				return r;
		return null;
	}

	private JSONObject share(String book, String user) throws JSONException {
		for (JSONObject s : shares)
			if (s.getString("bookId").equals(book) && s.getString("userId").equals(user) && s.getInt("state") >= 0)
				return s;
		return null;
	}

	/** A book u owns or shares, else the error 404. */
	private JSONObject book(Store.User u, String idStr) throws JSONException {
		JSONObject b = find(books, idStr);
		if (b == null || !u.idStr.equals(b.getString("userId")) && share(b.getString("idStr"), u.idStr) == null)
			throw new StubServer.ApiError(404, "账本不存在");
		return b;
	}

	private JSONObject own(Store.User u, String idStr) throws JSONException {
		JSONObject b = book(u, idStr);
		if (!u.idStr.equals(b.getString("userId")))
			throw new StubServer.ApiError(403, "只有账本的创建者可以这样做");
		return b;
	}

	/** A live record of a book u has, else the error 404. */
	private JSONObject item(List<JSONObject> l, Store.User u, String idStr) throws JSONException {
		JSONObject r = find(l, idStr);
		if (r == null)
			throw new StubServer.ApiError(404, "记录不存在");
		book(u, r.getString("bookId"));
		return r;
	}

	private JSONObject daybook(JSONObject d, StubServer.Request req) throws JSONException {
		String t = req.param("tradedAt");
		if (t != null) {
			try {
				String s = t.trim().replaceAll("\\s+", " ");
				d.put("traded_at", UserApi.time(new SimpleDateFormat(s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.US)
						.parse(s).getTime(), false));
			} catch (ParseException e) {
				throw new StubServer.ApiError(400, "日期格式错误");
			}
		}
		if (req.param("category") != null)
			d.put("categoryId", req.param("category"));
		if (req.param("member") != null)
			d.put("memberId", req.param("member"));
		if (req.param("notes") != null)
			d.put("notes", req.param("notes"));
		if (req.param("credit") != null)
			d.put("credit", amount(req.param("credit"))).put("debit", 0);
		else if (req.param("debit") != null)
			d.put("debit", amount(req.param("debit"))).put("credit", 0);
		return touch(d);
	}

	private static double amount(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			throw new StubServer.ApiError(400, "金额格式错误");
		}
	}

	private static String name(StubServer.Request req) {
		String n = req.param("name", "").trim();
		if (n.isEmpty())
			throw new StubServer.ApiError(400, "名称不能为空");
		return n;
	}
}

package stubserver;

import com.elnoren.customclass.Consts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in backend server (stubs/): contacts per user (with their change times for the
 * change list), the links that ask a friend for a birthday, the birthdays friends filled in through
 * them (route "/birthday/fill": GET shows a form, POST with token, name, mobile, birthdayYear,
 * birthdayMonth, birthdayDay, isLunar makes a temporary contact for the link's owner), and the
 * forum tags (tags.json: per forum category, [group name, [tag names]]).
 */
public class ContactApi {
	final StubServer server;
	/** Contacts per user idStr, by lower-case uuid; "_c"/"_t" are the create/change times (ms), state -1 = deleted. */
	public final Map<String, Map<String, JSONObject>> contacts = new HashMap<String, Map<String, JSONObject>>();
	/** Birthdays friends filled in, per owner idStr, with BirthdayNotify's keys. */
	public final Map<String, List<JSONObject>> temps = new HashMap<String, List<JSONObject>>();
	/** Birthday links by token: owner, source, to (the uuid of the contact asked about, or ""). */
	public final Map<String, JSONObject> links = new HashMap<String, JSONObject>();
	/** tags.json; tagsTime is when it last changed (a change list since an earlier time gets all tags). */
	public JSONObject tags;
	public long tagsTime = System.currentTimeMillis();
	private static final String[] STR = { "name", "mobile", "gender", "avatarUrl" };
	private static final String[] INT = { "aheadDays", "birthdayYear", "birthdayMonth", "birthdayDay", "isLunar" };

	ContactApi(StubServer server) {
		this.server = server;
		try {
			InputStream in = ContactApi.class.getResourceAsStream("tags.json");
			if (in == null)
				in = new FileInputStream("stubs/stubserver/tags.json");
			tags = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("tags.json", e);
		}
		server.api(Consts.AddContactURL, req -> save(req, true));
		server.api(Consts.UpdateContactURL, req -> save(req, false));
		server.api(Consts.deleteContactMutilURL, req -> {
			Map<String, JSONObject> m = of(req.requireUser().idStr);
			for (String id : req.param("contact", "").split(",")) {
				JSONObject c = m.get(id.trim().toLowerCase(Locale.US));
				if (c != null && c.getInt("state") >= 0)
					c.put("state", -1).put("_t", System.currentTimeMillis());
			}
			return ok();
		});
		server.api(Consts.AddContactMutilURL, req -> {
			Map<String, JSONObject> m = of(req.requireUser().idStr);
			JSONArray a, failed = new JSONArray();
			try {
				a = new JSONArray(req.body);
			} catch (JSONException e) {
				throw new StubServer.ApiError(400, "数据格式错误");
			}
			for (int i = 0; i < a.length(); i++) {
				final JSONObject it = a.getJSONObject(i);
				String id = it.optString("id").trim();
				JSONObject old = m.get(id.toLowerCase(Locale.US));
				if (id.isEmpty() || it.optString("name").trim().isEmpty() || old != null && old.getInt("state") >= 0) {
					failed.put(id);
					continue;
				}
				m.put(id.toLowerCase(Locale.US), set(blank(id), k -> it.isNull(k) ? null : String.valueOf(it.opt(k))));
			}
			return new JSONObject().put("success", failed.length() == 0).put("serverTime", UserApi.serverTime()).put("failedIds", failed);
		});
		server.api(Consts.ContactChangeListURL, req -> list(req.requireUser().idStr, since(req.param("since"))));
		server.api(Consts.ContactListURL, req -> list(req.requireUser().idStr, -1));
		server.api(Consts.ContactAvatarURL, req -> {
			JSONObject c = of(req.requireUser().idStr).get(req.param("contact", "").toLowerCase(Locale.US));
			StubServer.Upload f = req.files.get("image");
			if (c == null || c.getInt("state") < 0)
				throw new StubServer.ApiError(404, "联系人不存在");
			if (f == null)
				throw new StubServer.ApiError(400, "没有上传图片");
			c.put("avatarUrl", Consts.HttpHostName2 + server.users.saveFile(f.fileName, f.data)).put("_t", System.currentTimeMillis());
			return ok().put("avatarUrl", c.getString("avatarUrl"));
		});
		server.api(Consts.CreateBirthdayUrl, req -> {
			String token = UUID.randomUUID().toString().replace("-", "");
			links.put(token, new JSONObject().put("owner", req.requireUser().idStr).put("source", req.intParam("source", 1))
					.put("to", req.param("to", "")));
			return new JSONObject().put("url", Consts.HttpHostName2 + "/birthday/fill?token=" + token);
		});
		server.route("/birthday/fill", this::fill);
		server.api(Consts.getTempContact, req -> new JSONArray(temps(req.requireUser().idStr)));
		server.api(Consts.deleteTempContact, req -> {
			List<JSONObject> l = temps(req.requireUser().idStr);
			for (String id : req.param("contact", "").split(","))
				removeTemp(l, id.trim());
			return ok();
		});
		server.api(Consts.TagsChangeListURL, req -> {
			req.requireUser();
			JSONArray tc = new JSONArray(), tg = new JSONArray();
			if (since(req.param("since")) < tagsTime) {
				for (Iterator<String> it = tags.keys(); it.hasNext();) {
					String cat = it.next();
					JSONArray groups = tags.getJSONArray(cat);
					for (int i = 0; i < groups.length(); i++) {
						String gid = cat + "-" + (i + 1);
						tc.put(new JSONObject().put("idStr", gid).put("name", groups.getJSONArray(i).getString(0)).put("categoryId", cat)
								.put("ordIdx", i + 1).put("state", 0));
						JSONArray names = groups.getJSONArray(i).getJSONArray(1);
						for (int j = 0; j < names.length(); j++)
							tg.put(new JSONObject().put("idStr", gid + "-" + (j + 1)).put("name", names.getString(j)).put("categoryId", cat)
									.put("tagCategoryId", gid).put("state", 0));
					}
				}
			}
			return new JSONObject().put("tagCategories", tc).put("tags", tg);
		});
	}

	/** Temporary contacts that friends filled in for u, not yet added or ignored. */
	public int newContactCount(Store.User u) {
		return temps(u.idStr).size();
	}

	/** Contact create (or re-create) and update; a tempId is the friend-filled birthday this save handles. */
	private Object save(StubServer.Request req, boolean create) throws JSONException {
		Store.User u = req.requireUser();
		String uuid = req.param("id", "").trim();
		if (uuid.isEmpty() || req.param("name", "").trim().isEmpty())
			throw new StubServer.ApiError(400, "姓名不能为空");
		Map<String, JSONObject> m = of(u.idStr);
		JSONObject c = m.get(uuid.toLowerCase(Locale.US));
		if (c == null || c.getInt("state") < 0) {
			if (!create)
				throw new StubServer.ApiError(404, "联系人不存在");
			m.put(uuid.toLowerCase(Locale.US), c = blank(uuid));
		}
		set(c, req::param);
		if (req.param("tempId") != null)
			removeTemp(temps(u.idStr), req.param("tempId"));
		return c;
	}

	private static JSONObject blank(String uuid) throws JSONException {
		return new JSONObject().put("id", uuid).put("name", "").put("mobile", "").put("gender", "女").put("aheadDays", 10).put("company", "")
				.put("birthdayDay", 0).put("birthdayYear", -1).put("birthdayMonth", 0).put("isLunar", 1).put("email", "").put("address", "")
				.put("avatarUrl", "").put("notes", "").put("_c", System.currentTimeMillis());
	}

	/** Copies the given fields (null = not sent) into c and marks it changed now. */
	private static JSONObject set(JSONObject c, Function<String, String> get) throws JSONException {
		for (String k : STR)
			if (get.apply(k) != null)
				c.put(k, get.apply(k));
		for (String k : INT) {
			try {
				if (get.apply(k) != null)
					c.put(k, Integer.parseInt(get.apply(k).trim()));
			} catch (NumberFormatException e) {
				throw new StubServer.ApiError(400, "数据格式错误: " + k);
			}
		}
		return c.put("state", 0).put("_t", System.currentTimeMillis());
	}

	/** The user's contacts changed at or after since (ms; -1 = all live ones); deleted ones only if they existed before since. */
	private JSONArray list(String user, long since) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : of(user).values())
			if (c.getLong("_t") >= since && !(c.getInt("state") < 0 && c.getLong("_c") >= since))
				a.put(c);
		return a;
	}

	private Object fill(StubServer.Request req) throws JSONException {
		String token = req.param("token", "");
		JSONObject l = links.get(token);
		if (l == null)
			throw new StubServer.ApiError(404, "链接已失效");
		if (!"POST".equals(req.method))
			return new StubServer.Raw(200, "text/html; charset=utf-8", ("<html><meta charset=\"utf-8\"><form method=\"post\">"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">姓名<input name=\"name\"> 手机<input name=\"mobile\"><br>"
					+ "生日 <input name=\"birthdayYear\" size=\"4\">年<input name=\"birthdayMonth\" size=\"2\">月<input name=\"birthdayDay\" size=\"2\">日 "
					+ "<label><input type=\"checkbox\" name=\"isLunar\" value=\"1\">农历</label> <button>提交</button></form></html>")
					.getBytes(StandardCharsets.UTF_8));
		String owner = l.getString("owner");
		JSONObject c = of(owner).get(l.getString("to").toLowerCase(Locale.US));
		if (c != null && c.getInt("state") < 0)
			c = null;
		String name = req.param("name", "").trim();
		if (name.isEmpty() && c != null)
			name = c.getString("name");
		int month = req.intParam("birthdayMonth", 0), day = req.intParam("birthdayDay", 0);
		if (name.isEmpty())
			throw new StubServer.ApiError(400, "请填写姓名");
		if (month == 0 || Math.abs(month) > 12 || day < 1 || day > 31)
			throw new StubServer.ApiError(400, "请填写正确的生日");
		String id = String.valueOf(server.store.nextId());
		temps(owner).add(new JSONObject().put("idStr", id).put("name", name).put("mobile", req.param("mobile", ""))
				.put("contactId", c == null ? "" : c.getString("id")).put("isLunar", req.intParam("isLunar", 0))
				.put("birthdayYear", req.intParam("birthdayYear", -1)).put("birthdayMonth", month).put("birthdayDay", day)
				.put("source", l.getInt("source")).put("created", UserApi.time(System.currentTimeMillis(), false)));
		return ok().put("idStr", id);
	}

	private Map<String, JSONObject> of(String user) {
		Map<String, JSONObject> m = contacts.get(user);
		if (m == null)
			contacts.put(user, m = new LinkedHashMap<String, JSONObject>());
		return m;
	}

	private List<JSONObject> temps(String user) {
		List<JSONObject> l = temps.get(user);
		if (l == null)
			temps.put(user, l = new ArrayList<JSONObject>());
		return l;
	}

	private static void removeTemp(List<JSONObject> l, String idStr) {
		for (Iterator<JSONObject> it = l.iterator(); it.hasNext();)
			if (it.next().optString("idStr").equals(idStr))
				it.remove();
	}

	/** A "since" time as the server time replies write it (RFC 3339), in ms; -1 when empty or not a time. */
	static long since(String s) {
		if (s == null || s.trim().isEmpty())
			return -1;
		for (String p : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" }) {
			try {
				return new SimpleDateFormat(p, Locale.US).parse(s.trim()).getTime();
			} catch (ParseException e) {
			}
		}
		return -1;
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true);
	}
}

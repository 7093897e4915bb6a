package stubserver;

import com.elnoren.customclass.Consts;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in backend server (stubs/): users (temporary users, sign-in, registration with SMS and
 * invite codes, password, nickname, mobile binding, avatar, push and profile settings), daily sign-in and
 * points, the lucky draw, skin test and care plans, weather per city, server time, the app version and
 * APK, and the saved files under "/files/". What only the real server would hold comes from data.json
 * (system property "nikooga.stubdata", else the classpath, else stubs/stubserver/data.json).
 */
public class UserApi {
	final StubServer server;
	final Store store;
	/** data.json: admins, serviceQQ, version, game, products, plans, weather. Tests may change it. */
	public JSONObject data;
	/** User names that become admins when they sign in ("admins" of data.json). */
	public final Set<String> admins = new HashSet<String>();
	/** The latest SMS code issued per phone; register, reset and bind use it up. */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Saved files by name, served under "/files/". */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Prizes won in the lucky draw, oldest first (with "userIdStr"). */
	public final List<JSONObject> history = new ArrayList<JSONObject>();
	public static final int DAILY_POINTS = 10;
	private final Random random = new Random();
	private int fileSeq;
	private final StubServer.Handler fileHandler = req -> {
		String name = req.path.substring(7);
		if (name.indexOf(':') >= 0)
			name = name.substring(0, name.indexOf(':'));
		byte[] b = files.get(name);
		if (b == null)
			return new StubServer.Raw(404, "text/plain", "not found".getBytes());
		String n = name.toLowerCase(Locale.US);
		return new StubServer.Raw(200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg")
				? "image/jpeg" : "application/octet-stream", b);
	};

	UserApi(StubServer server) {
		this.server = server;
		this.store = server.store;
		try {
			String p = System.getProperty("nikooga.stubdata");
			InputStream in = p != null ? new FileInputStream(p) : UserApi.class.getResourceAsStream("data.json");
			if (in == null)
				in = new FileInputStream("stubs/stubserver/data.json");
			data = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
			in.close();
			JSONArray a = data.optJSONArray("admins");
			for (int i = 0; a != null && i < a.length(); i++)
				admins.add(a.getString(i));
			gameJson();
			for (Iterator<String> it = data.getJSONObject("products").keys(); it.hasNext();)
				product(it.next());
			JSONArray ch = data.getJSONObject("version").getJSONArray("channels");
			for (int i = 0; i < ch.length(); i++)
				server.route("/nikooga" + (ch.getString(i).isEmpty() ? "" : "_" + ch.getString(i)) + ".apk",
						req -> new StubServer.Raw(200, "application/vnd.android.package-archive", apk()));
		} catch (Exception e) {
			throw new RuntimeException("stub data: " + e, e);
		}
		server.route("/files/", fileHandler);
		register();
	}

	private void register() {
		server.route(cn.smssdk.SMSSDK.CODE_PATH, req -> {
			String phone = req.param("phone", "");
			if (phone.isEmpty())
				throw new StubServer.ApiError(101, "手机号不能为空");
			// The code comes from this process's Random, is kept in smsCodes and is returned in
			// the reply, and no text message is sent. An SMS verification service sends the code
			// to the phone by text message and does not hand it back to the caller.
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone, code);
			return new JSONObject().put("code", code);
		});
		server.api(Consts.RegTempUserURL, req -> {
			String name = req.param("userName", "");
			if (name.isEmpty())
				throw new StubServer.ApiError(101, "用户名不能为空");
			if (findLogin(name) != null)
				throw new StubServer.ApiError(100, "用户已存在");
			return userJson(store.addUser(name, req.param("password", ""), true));
		});
		server.api(Consts.LoginURL, req -> {
			Store.User u = findLogin(req.param("userName", ""));
			if (u == null || !u.password.equals(req.param("password")))
				throw new StubServer.ApiError(120, "用户名或密码错误");
			if (admins.contains(u.userName))
				u.isAdmin = true;
			store.newToken(u);
			return userJson(u).put("authorization", u.token);
		});
		server.api(Consts.RegUserURL, req -> register(req, null));
		server.api(Consts.Official, req -> {
			Store.User u = req.requireUser();
			if (!u.isTemp)
				throw new StubServer.ApiError(150, "已经是正式用户");
			return register(req, u);
		});
		server.api("user/password/reset", req -> {
			String mobile = req.param("mobile", "");
			Store.User u = store.userByMobile(mobile);
			if (u == null)
				throw new StubServer.ApiError(143, "该手机号未注册");
			if (req.param("password", "").isEmpty())
				throw new StubServer.ApiError(101, "密码不能为空");
			useCode(mobile, req.param("code"));
			u.password = req.param("password");
			return ok();
		});
		server.api(Consts.UserPasswordUpdate, req -> {
			Store.User u = req.requireUser();
			if (!u.password.equals(req.param("oldPassword")))
				throw new StubServer.ApiError(145, "原密码错误");
			u.password = req.param("newPassword", "");
			return ok();
		});
		server.api(Consts.UserNickNameUpdate, req -> {
			Store.User u = req.requireUser();
			String n = req.param("nickName", "").trim();
			if (n.isEmpty())
				throw new StubServer.ApiError(101, "昵称不能为空");
			u.nickName = n;
			return ok();
		});
		server.api(Consts.UserInvcodeUpdateURL, req -> {
			Store.User u = req.requireUser();
			if (u.isSetInvCode)
				throw new StubServer.ApiError(159, "已经填写过邀请码");
			Store.User inviter = store.userByInvCode(req.param("invCode", "").trim());
			if (inviter == null || inviter == u)
				throw new StubServer.ApiError(158, "无效的邀请码");
			u.invitedBy = inviter.idStr;
			u.isSetInvCode = true;
			return ok();
		});
		server.api(Consts.Bind, req -> bind(req, false));
		server.api(Consts.reBind, req -> bind(req, true));
		server.api(Consts.UserAvatarURL, req -> {
			Store.User u = req.requireUser();
			StubServer.Upload f = req.files.get("image");
			if (f == null)
				throw new StubServer.ApiError(101, "没有上传图片");
			u.avatarUrl = Consts.HttpHostName2 + saveFile(f.fileName, f.data);
			return new JSONObject().put("link", u.avatarUrl);
		});
		server.api(Consts.pushConfigURL, req -> {
			Store.User u = req.requireUser();
			u.pushPostFlag = bool(req.param("pushPostFlag"), u.pushPostFlag);
			u.pushBirthdayFlag = bool(req.param("pushBirthdayFlag"), u.pushBirthdayFlag);
			u.pushProductFlag = bool(req.param("pushProductFlag"), u.pushProductFlag);
			return ok();
		});
		server.api(Consts.UserUpdate, req -> {
			Store.User u = req.requireUser();
			u.gender = req.intParam("gender", u.gender);
			u.babyGender = req.intParam("babyGender", u.babyGender);
			u.height = req.intParam("height", u.height);
			u.weight = req.intParam("weight", u.weight);
			u.babyBirthday = req.param("babyBirthday", u.babyBirthday);
			u.dueDate = req.param("dueDate", u.dueDate);
			u.birthday = req.param("birthday", u.birthday);
			if (req.param("followCategory") != null)
				u.followCategory = ints(req.param("followCategory"));
			if (req.param("skinProblemValue") != null)
				u.skinProblem = ints(req.param("skinProblemValue"));
			return ok();
		});
		server.api(Consts.UserDailyURL, req -> {
			Store.User u = req.requireUser();
			if (today().equals(u.signedDay))
				throw new StubServer.ApiError(166, "今天已经签到过了");
			u.signedDay = today();
			u.points += DAILY_POINTS;
			return ok();
		});
		server.api(Consts.UserPointShowURL, req -> new JSONObject().put("point", req.requireUser().points));
		server.api(Consts.GameShowURL, req -> {
			req.requireUser();
			return gameJson();
		});
		server.api(Consts.GamePlayURL, req -> play(req.requireUser(), req.param("id", "")));
		server.api("game/history/list", req -> {
			Store.User u = req.requireUser();
			long max = req.intParam("maxId", 0), since = req.intParam("sinceId", 0);
			JSONArray a = new JSONArray();
			for (int i = history.size() - 1; i >= 0 && a.length() < req.intParam("count", 10); i--) {
				JSONObject h = history.get(i);
				long id = h.getLong("id");
				if (u.idStr.equals(h.getString("userIdStr")) && (max == 0 || id < max) && id > since)
					a.put(h);
			}
			return a;
		});
		server.api(Consts.ServerTimeURL, req -> new JSONObject().put("serverTime", serverTime()));
		server.route(URI.create(Consts.UpdateVersionURL).getPath(), req -> {
			JSONObject v = data.getJSONObject("version");
			return new JSONObject().put("verCode", String.valueOf(v.getInt("verCode"))).put("verName", v.getString("verName"))
					.put("verInfo", v.getString("verInfo")).put("mustUpdate", v.getBoolean("mustUpdate"));
		});
		server.api(Consts.SkinTestResult, req -> {
			Store.User u = req.requireUser();
			int r = req.intParam("result", 0);
			if (r < 1 || r > 6)
				throw new StubServer.ApiError(101, "测试结果无效");
			u.skinTypeId = r;
			u.skinAnswer = req.param("answer", "");
			u.nurseSchemeState = Math.max(u.nurseSchemeState, 1);
			return ok();
		});
		server.api(Consts.NurseSchemeApply, req -> {
			req.requireUser().nurseSchemeState = 2;
			return ok();
		});
		server.api(Consts.SkinCareURL, req -> carePlan(req.requireUser(), req.param("category", ""), req.param("product", "")));
		server.api(Consts.WeatherURL, req -> weather(req.param("city", "")));
	}

	/** Stores an uploaded file; returns its path "/files/<unique name>". */
	public String saveFile(String name, byte[] data) {
		synchronized (store) {
			String n = (++fileSeq) + "_" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
			putFile(n, data);
			return "/files/" + n;
		}
	}

	private void putFile(String name, byte[] b) {
		files.put(name, b);
		for (String s : new String[] { "", ":thumb", ":medium" })
			server.route("/files/" + name + s, fileHandler);
	}

	/** Path of a generated image (a small PNG in a colour of its own), made on first use. */
	private String image(String name) {
		if (!files.containsKey(name))
			putFile(name, png(name.hashCode() & 0xBFBFBF | 0x303030));
		return "/files/" + name;
	}

	/** The user as the login reply carries it (User.fromJson). */
	JSONObject userJson(Store.User u) throws JSONException {
		JSONObject j = new JSONObject().put("userName", u.userName).put("nickName", u.nickName).put("idStr", u.idStr)
				.put("isTemp", u.isTemp).put("mobile", u.mobile).put("isAdmin", u.isAdmin).put("avatarUrl", u.avatarUrl)
				.put("serviceQQ", data.optString("serviceQQ")).put("babyGender", u.babyGender).put("height", u.height)
				.put("weight", u.weight).put("gender", u.gender).put("babyBirthday", u.babyBirthday).put("dueDate", u.dueDate)
				.put("skinTypeId", u.skinTypeId).put("nurseSchemeState", u.nurseSchemeState).put("birthday", u.birthday)
				.put("invCode", u.invCode).put("pushBirthdayFlag", u.pushBirthdayFlag).put("pushPostFlag", u.pushPostFlag)
				.put("pushProductFlag", u.pushProductFlag).put("signedDaily", today().equals(u.signedDay))
				.put("isSetInvCode", u.isSetInvCode);
		j.put("skinProblem", intArray(u.skinProblem)).put("followCategory", intArray(u.followCategory));
		j.put("newContactCount", server.contacts.newContactCount(u));
		j.put("newAccountInvitationCount", server.accounts.invitationCount(u));
		j.put("posts", server.posts.recommendedPosts()).put("notices", server.posts.notices());
		return j;
	}

	private Store.User findLogin(String name) {
		Store.User u = store.usersByName.get(name);
		return u != null ? u : store.userByMobile(name);
	}

	/** Registration (temp == null) or a temporary user turned official in place. */
	private JSONObject register(StubServer.Request req, Store.User temp) throws JSONException {
		String mobile = req.param("userName", "").trim(), pwd = req.param("password", ""), inv = req.param("invCode", "").trim();
		if (mobile.isEmpty() || pwd.isEmpty())
			throw new StubServer.ApiError(101, "手机号和密码不能为空");
		if (findLogin(mobile) != null)
			throw new StubServer.ApiError(141, "该手机号已注册");
		Store.User inviter = inv.isEmpty() ? null : store.userByInvCode(inv);
		if (!inv.isEmpty() && (inviter == null || inviter == temp))
			throw new StubServer.ApiError(158, "邀请码错误");
		useCode(mobile, req.param("code"));
		Store.User u = temp;
		if (u == null)
			u = store.addUser(mobile, pwd, false);
		else {
			if (u.nickName.equals(u.userName))
				u.nickName = mobile;
			store.rename(u, mobile);
			u.password = pwd;
			u.isTemp = false;
		}
		u.mobile = mobile;
		if (inviter != null) {
			u.invitedBy = inviter.idStr;
			u.isSetInvCode = true;
		}
		return userJson(u);
	}

	private JSONObject bind(StubServer.Request req, boolean rebind) throws JSONException {
		Store.User u = req.requireUser();
		String m = req.param("mobile", "").trim();
		if (m.isEmpty())
			throw new StubServer.ApiError(101, "手机号不能为空");
		if (m.equals(u.mobile))
			throw rebind ? new StubServer.ApiError(142, "新手机号与当前绑定的手机号相同") : new StubServer.ApiError(140, "此手机号已经绑定");
		Store.User o = findLogin(m);
		if (o != null && o != u)
			throw new StubServer.ApiError(141, "该手机号已被注册");
		useCode(m, req.param("code"));
		u.mobile = m;
		u.isTemp = false;
		return ok();
	}

	private void useCode(String phone, String code) {
		String c = smsCodes.get(phone);
		if (c == null || !c.equals(code == null ? null : code.trim()))
			throw new StubServer.ApiError(144, "验证码错误");
		smsCodes.remove(phone);
	}

	private JSONObject gameJson() throws JSONException {
		JSONObject g = data.getJSONObject("game");
		JSONArray ps = g.getJSONArray("prizes"), a = new JSONArray();
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			a.put(new JSONObject().put("idStr", p.getString("idStr")).put("name", p.getString("name")).put("image_url", prizeImage(p)));
		}
		return new JSONObject().put("idStr", g.getString("idStr")).put("description", g.getString("description")).put("prizes", a);
	}

	private String prizeImage(JSONObject p) throws JSONException {
		return image("prize_" + p.getString("idStr") + ".png");
	}

	/** One draw: costs the game's points, picks a prize by its weight, keeps what was won. */
	private JSONObject play(Store.User u, String id) throws JSONException {
		JSONObject g = data.getJSONObject("game");
		if (!g.getString("idStr").equals(id))
			throw new StubServer.ApiError(404, "活动不存在");
		int cost = g.optInt("cost");
		if (u.points < cost)
			throw new StubServer.ApiError(167, "积分不足，每次抽奖需要" + cost + "积分");
		JSONArray ps = g.getJSONArray("prizes");
		int total = 0;
		for (int i = 0; i < ps.length(); i++)
			total += ps.getJSONObject(i).optInt("weight", 1);
		int r = random.nextInt(Math.max(total, 1));
		JSONObject p = ps.getJSONObject(ps.length() - 1);
		for (int i = 0; i < ps.length(); i++)
			if ((r -= ps.getJSONObject(i).optInt("weight", 1)) < 0) {
				p = ps.getJSONObject(i);
				break;
			}
		u.points += p.optInt("points") - cost;
		if (!p.optBoolean("blank")) {
			long hid = store.nextId();
			history.add(new JSONObject().put("id", hid).put("idStr", Long.toString(hid)).put("prize", p.getString("name"))
					.put("created", time(System.currentTimeMillis(), false)).put("imageUrl", Consts.HttpHostName2 + prizeImage(p))
					.put("userIdStr", u.idStr));
		}
		return new JSONObject().put("prizeId", p.getString("idStr")).put("description", p.getString("description"));
	}

	/** The care plan for the user's skin type; category (any plan's) and product narrow it down. */
	private JSONObject carePlan(Store.User u, String category, String product) throws JSONException {
		JSONArray plans = data.getJSONArray("plans");
		JSONObject plan = plans.getJSONObject(0);
		for (int i = 0; i < plans.length(); i++) {
			JSONArray t = plans.getJSONObject(i).getJSONArray("skinTypes");
			for (int k = 0; k < t.length(); k++)
				if (t.getInt(k) == u.skinTypeId)
					plan = plans.getJSONObject(i);
		}
		JSONArray cats = new JSONArray();
		for (int i = 0; i < plans.length(); i++) {
			JSONArray cs = plans.getJSONObject(i).getJSONArray("categories");
			for (int k = 0; k < cs.length(); k++)
				if (category.isEmpty() ? plans.getJSONObject(i) == plan : category.equals(cs.getJSONObject(k).optString("id")))
					cats.put(cs.getJSONObject(k));
		}
		JSONArray children = new JSONArray();
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.getJSONObject(i);
			JSONArray steps = c.getJSONArray("steps"), outSteps = new JSONArray();
			for (int s = 0; s < steps.length(); s++) {
				JSONArray ids = steps.getJSONObject(s).getJSONArray("products"), items = new JSONArray();
				for (int k = 0; k < ids.length(); k++)
					if (product.isEmpty() || product.equals(ids.getString(k)))
						items.put(product(ids.getString(k)));
				if (items.length() > 0)
					outSteps.put(new JSONObject().put("title", steps.getJSONObject(s).getString("title")).put("children", items));
			}
			children.put(new JSONObject().put("id", c.optString("id")).put("title", c.getString("title")).put("children", outSteps));
		}
		return new JSONObject().put("level", plan.getInt("level")).put("title", plan.optString("title")).put("children", children);
	}

	private JSONObject product(String id) throws JSONException {
		JSONObject p = data.getJSONObject("products").getJSONObject(id);
		String h = Consts.HttpHostName2;
		return new JSONObject().put("id", id).put("title", p.getString("title")).put("attributes", new JSONObject()
				.put("productUrl", h + image("product_" + id + ".png")).put("usageUrl", h + image("usage_" + id + ".png"))
				.put("effectUrl", h + image("effect_" + id + ".png")).put("effect", p.getString("effect")));
	}

	/** Weather of a city as BaiduLocation reads it: results[{currentCity, temperature (now), pm25, weather_data (from today), index}]. */
	private JSONObject weather(String city) throws JSONException {
		JSONObject all = data.getJSONObject("weather"), w = all.optJSONObject(city);
		if (w == null && city.endsWith("市"))
			w = all.optJSONObject(city.substring(0, city.length() - 1));
		if (w == null)
			throw new StubServer.ApiError(404, "没有该城市的天气：" + city);
		JSONArray days = w.getJSONArray("days"), out = new JSONArray();
		Calendar c = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("MM月dd日 EEEE", Locale.CHINA);
		for (int i = 0; i < days.length(); i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
			JSONObject d = days.getJSONObject(i);
			out.put(new JSONObject().put("date", f.format(c.getTime())).put("weather", d.getString("weather"))
					.put("wind", d.getString("wind")).put("temperature", d.getString("temperature")));
		}
		return new JSONObject().put("results", new JSONArray().put(new JSONObject().put("currentCity", city)
				.put("temperature", w.getString("now")).put("pm25", w.getString("pm25")).put("weather_data", out).put("index", w.getJSONArray("index"))));
	}

	/** The server time in the "serverTime" replies (RFC 3339 with milliseconds). */
	public static String serverTime() {
		return time(System.currentTimeMillis(), true);
	}

	/** RFC 3339 time of this machine's zone, e.g. 2024-05-06T07:08:09+08:00 (with .SSS when millis). */
	public static String time(long ms, boolean millis) {
		return new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(ms));
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static boolean bool(String v, boolean def) {
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	private static int[] ints(String s) {
		String[] p = s.trim().isEmpty() ? new String[0] : s.split(",");
		int[] a = new int[p.length];
		for (int i = 0; i < p.length; i++)
			a[i] = Integer.parseInt(p[i].trim());
		return a;
	}

	private static JSONArray intArray(int[] a) {
		JSONArray j = new JSONArray();
		for (int v : a)
			j.put(v);
		return j;
	}

	/** A small solid-colour 24x24 PNG. */
	static byte[] png(int rgb) {
		int n = 24;
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < n; y++) {
				z.write(0);
				for (int x = 0; x < n; x++)
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		crc.update(t);
		crc.update(d);
		out.writeBytes(ByteBuffer.allocate(4).putInt(d.length).array());
		out.writeBytes(t);
		out.writeBytes(d);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** The APK download: a small archive naming the latest version. */
	private byte[] apk() throws Exception {
		// The download is a zip that holds only version.txt, which carries the "version" object of
		// data.json. An Android APK is a zip that also carries AndroidManifest.xml, compiled
		// classes and a signature, so this file cannot be installed.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(data.getJSONObject("version").toString().getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}
}

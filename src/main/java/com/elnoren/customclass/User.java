/*
 * Holds the signed-in user's profile as one cached instance shared by the whole process.
 * getInstance loads it from SharedPreferences on first use; fromJson then overwrites that same
 * instance with a server reply, and WriteToPreferences saves it back. Posts and notices are kept
 * twice, as parsed lists and as their raw JSON text, and only the text is saved and re-parsed on
 * the next load. Changes made by fromJson stay in memory only until WriteToPreferences is called.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User
{

	public String Authorization;
	public boolean isAdmin;
	public String UserName;
	public String PassWord;
	public boolean isTemp = false;
	public boolean isForbid = false;
	public String NickName;// 昵称
	public String IDStr;
	public String avatarUrl;
	public String city = "";// 地区
	public String bindMobileNo = "";
	public int[] followCategory = new int[0];// 关注话题(ID)
	public int[] skinProblem = new int[0];// 肌肤问题(ID)
	public int height = 0;// 身高
	public int weight = 0;// 体重
	public int gender = 1;// 性别
	public int babyGender = 1;// 宝宝性别
	public String babyBirthday = "";// 宝宝生日
	public String dueDate = "";// 预产期
	public String birthday = "";// 我的生日
	public int nurseSchemeState = 0;
	public int skinTypeId = 0;
	public String invCode;// 邀请码

	public String serviceQQ;// 绑定服务QQ
	public boolean isSetInvCode = false;// 注册后是否填写过邀请码
	public boolean signedDaily = false;// 是否已打卡
	public boolean pushBirthdayFlag = true;// 推送设置 生日
	public boolean pushPostFlag = true;// 推送设置 笔记
	public boolean pushProductFlag = true;// 推送设置 产品
	public boolean syncBirthday = true;// 同步生日至记账本
	public boolean syncAccountbook = true;// 同步孕期信息至记账本
	public String defaultBook = ""; // 默认账本

	public List<CategoryPost> postList = null;
	public List<CategoryNotice> noticeList = null;
	private String postStr = "";
	private String noticeStr = "";
	public int newContactCount = 0;
	public int newAccountInvitationCount = 0;

	private static User curUser = null;

	/**
	 * Synchronized so two threads can't both see null and build separate instances; after the
	 * first call every caller gets the same object.
	 */
	public static synchronized User getInstance(Context ctx)
	{
		// 首次使用时从本地配置读取，之后一直使用缓存的用户
		if (curUser == null)
		{
			User.curUser = User.readFromPreferences(ctx);
		}
		return User.curUser;
	}

	/**
	 * True before the first getInstance call and again after a failed fromJson has dropped the
	 * cache.
	 */
	public static boolean isNull()
	{
		if (curUser == null)
			return true;
		else
			return false;
	}

	/**
	 * A user counts as signed in only when not temporary and holding a non-empty token; null and
	 * "" both fail.
	 */
	public boolean checkUser()
	{
		if (isTemp || TextUtils.isEmpty(Authorization))
			return false;
		else
			return true;
	}

	/**
	 * Writes into the shared cached instance rather than a new object and returns it, or returns
	 * null when any required key is missing or has the wrong type.
	 */
	public static User fromJson(Context ctx, String json_str)
	{
		User user = User.getInstance(ctx);
		try
		{
			JSONObject json = new JSONObject(json_str);
			user.UserName = json.getString("userName");
			user.NickName = json.getString("nickName");
			user.IDStr = json.getString("idStr");
			user.isTemp = json.getBoolean("isTemp");
			// The mobile number and admin flag are only read for non-temporary accounts; a
			// temporary one is forced to non-admin and keeps its previous bindMobileNo.
			if (!user.isTemp)
				user.bindMobileNo = json.getString("mobile");
			if (!user.isTemp)
				user.isAdmin = json.getBoolean("isAdmin");
			else
				user.isAdmin = false;
			// avatarUrl and authorization are optional; when absent the cached values stay as they
			// were.
			if (json.has("avatarUrl"))
				user.avatarUrl = json.getString("avatarUrl");
			if (json.has("authorization"))
				user.Authorization = json.getString("authorization");
			user.serviceQQ = json.getString("serviceQQ");// 绑定服务QQ
			user.babyGender = json.getInt("babyGender");
			user.height = json.getInt("height");
			user.weight = json.getInt("weight");
			user.gender = json.getInt("gender");
			user.babyBirthday = json.getString("babyBirthday");
			user.dueDate = json.getString("dueDate");
			user.avatarUrl = json.optString("avatarUrl", user.avatarUrl);
			user.skinTypeId = json.getInt("skinTypeId");
			user.nurseSchemeState = json.getInt("nurseSchemeState");
			user.birthday = json.getString("birthday");
			user.invCode = json.getString("invCode");
			user.pushBirthdayFlag = json.getBoolean("pushBirthdayFlag");
			user.pushPostFlag = json.getBoolean("pushPostFlag");
			user.pushProductFlag = json.getBoolean("pushProductFlag");
			user.newContactCount = json.getInt("newContactCount");// 新的联系人数量
			user.newAccountInvitationCount = json
					.getInt("newAccountInvitationCount");// 新的账本邀请数量
			user.signedDaily = json.getBoolean("signedDaily");// 是否已打卡
			user.isSetInvCode = json.getBoolean("isSetInvCode");// 注册后是否填过邀请码

			/* 单独处理的一些属性 */
			JSONArray arr = json.getJSONArray("skinProblem");
			// Replaces the whole array sized to the reply, e.g. [3,7] gives int[]{3,7} and []
			// gives an empty array.
			user.skinProblem = new int[arr.length()];
			for (int i = 0; i < arr.length(); i++)
				user.skinProblem[i] = arr.getInt(i);

			arr = json.getJSONArray("followCategory");
			user.followCategory = new int[arr.length()];
			for (int i = 0; i < arr.length(); i++)
				user.followCategory[i] = arr.getInt(i);

			arr = json.getJSONArray("posts");
			user.jsonToPost(arr);
			// The raw array text is kept so WriteToPreferences can save it and readFromPreferences
			// can rebuild the list.
			user.postStr = arr.toString();

			arr = json.getJSONArray("notices");
			user.jsonToNotices(arr);
			user.noticeStr = arr.toString();
		} catch (JSONException e)
		{
			e.printStackTrace();
			curUser = null;// 丢弃改了一半的缓存用户，下次从本地配置重新读取
			return null;
		}
		return user;
	}

	/**
	 * Replaces the notice list contents in place; the same list object is reused, so anyone
	 * holding it sees the new entries. Every entry needs title, content, id, category.id and
	 * topic.intro/name, otherwise a JSONException stops the loop with only the earlier entries
	 * added.
	 */
	public void jsonToNotices(JSONArray arr) throws JSONException
	{
		if (noticeList == null)
			noticeList = new ArrayList<User.CategoryNotice>();
		noticeList.clear();
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject oj = arr.getJSONObject(i);
			CategoryNotice cpn = new CategoryNotice();
			JSONObject category = oj.getJSONObject("category");
			JSONObject topic = oj.getJSONObject("topic");
			cpn.category = category.getInt("id");
			cpn.title = oj.getString("title");
			cpn.content = oj.getString("content");
			cpn.intro = topic.getString("intro");
			cpn.id = oj.getString("id");
			cpn.topic = topic.getString("name");
			noticeList.add(cpn);
		}
	}

	/**
	 * Replaces the post list contents in place, like jsonToNotices, and stops with a JSONException
	 * on the first entry missing a field.
	 */
	public void jsonToPost(JSONArray arr) throws JSONException
	{
		if (postList == null)
			postList = new ArrayList<User.CategoryPost>();
		postList.clear();
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject oj = arr.getJSONObject(i);
			CategoryPost cp = new CategoryPost();
			cp.title = oj.getString("title");
			Time t = new Time();
			// The "created" value is read as RFC 3339 and shown as "%Y-%m-%d %H:%M:%S", e.g.
			// 2010-05-01T08:30:00Z becomes 2010-05-01 08:30:00 in the Time's zone.
			t.parse3339(oj.getString("created"));
			cp.time = t.format("%Y-%m-%d %H:%M:%S");// 时间
			cp.imageUrl = oj.getString("cover");// 封面图
			cp.id = oj.getString("idStr");
			cp.description = oj.getString("abstract").trim();
			// Stored ready for display with its label prefix, e.g. 42 views becomes "浏览：42".
			cp.browseCount = "浏览：" + oj.getInt("browsers");
			JSONObject usr = oj.getJSONObject("user");
			cp.userNickName = usr.getString("nickName");
			cp.userId = usr.getString("idStr");
			JSONObject cat = oj.getJSONObject("category");
			cp.category = cat.getInt("id");
			JSONObject topic = oj.getJSONObject("topic");
			// Posts keep the topic as its numeric id, unlike notices, which keep the topic name.
			cp.topic = topic.getInt("id");
			postList.add(cp);
		}
	}

	/**
	 * Inner (non-static) classes, so instances are created through a User, as the two parsing
	 * methods do.
	 */
	public class CategoryNotice
	{
		public String title;
		public String intro;
		public String id;
		public int category;
		public String content;
		public String topic;
	}

	public class CategoryPost
	{
		public String title;
		public int category;
		public String userNickName;
		public String userId;
		public String id;
		public String imageUrl;
		public String description;
		public String time;
		public String browseCount;
		public int topic;
	}

	/**
	 * Saves every persisted field with commit, which writes synchronously. isAdmin, signedDaily
	 * and the two new-item counts are not saved, so after a restart they hold their defaults until
	 * the next fromJson.
	 */
	public void WriteToPreferences(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(
				Consts.SharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("userName", UserName);
		editor.putString("nickName", NickName);
		// The "authorization" key holds the password passed through DES.EncrypString with a key
		// made of the two Consts names; the token itself goes under "userAuthorization".
		editor.putString(
				"authorization",
				DES.getInstance(context).EncrypString(
						Consts.SharedPreferencesName + Consts.databaseName,
						PassWord));
		editor.putString("userAuthorization", Authorization);
		editor.putString("idStr", IDStr);
		editor.putBoolean("isTemp", isTemp);
		editor.putString("avatarUrl", avatarUrl);
		editor.putString("city", city);
		editor.putString("bindMobileNo", bindMobileNo);
		editor.putString("followCategory",
				Util.intArrayToString(followCategory));
		editor.putString("skinProblem", Util.intArrayToString(skinProblem));
		editor.putInt("height", height);
		editor.putInt("weight", weight);
		editor.putInt("gender", gender);
		editor.putInt("babyGender", babyGender);
		editor.putString("babyBirthday", babyBirthday);
		editor.putString("dueDate", dueDate);
		editor.putString("birthday", birthday);
		editor.putInt("nurseSchemeState", nurseSchemeState);
		editor.putInt("skinTypeId", skinTypeId);
		editor.putString("invCode", invCode);
		editor.putBoolean("pushBirthdayFlag", pushBirthdayFlag);// 推送设置
		editor.putBoolean("pushPostFlag", pushPostFlag);// 推送设置
		editor.putBoolean("pushProductFlag", pushProductFlag);// 推送设置
		editor.putString("serviceQQ", serviceQQ);// 绑定服务QQ
		editor.putBoolean("syncBirthday", syncBirthday);// 同步生日
		editor.putBoolean("syncAccountbook", syncAccountbook);// 同步孕期信息
		editor.putString("defaultBook", defaultBook);// 默认记账本
		editor.putString("postStr", postStr);// 文章列表
		editor.putString("noticeStr", noticeStr);// 快讯列表
		editor.putBoolean("isSetInvCode", isSetInvCode);// 注册后是否填写过邀请码
		editor.commit();
	}

	/**
	 * Blanks the credentials on the cached instance and saves; all other profile fields are
	 * written back unchanged.
	 */
	public static void clearUserInfo(Context ctx)
	{
		User user = User.getInstance(ctx);
		user.Authorization = "";
		user.UserName = "";
		user.PassWord = "";
		user.WriteToPreferences(ctx);
	}

	/**
	 * Builds a fresh User from saved values, using the same keys WriteToPreferences writes, with
	 * field defaults when a key is absent.
	 */
	private static User readFromPreferences(Context context)
	{
		User user = new User();
		SharedPreferences pref = context.getSharedPreferences(
				Consts.SharedPreferencesName, Context.MODE_PRIVATE);
		user.UserName = pref.getString("userName", "");
		user.NickName = pref.getString("nickName", "");
		user.PassWord = pref.getString("authorization", "");
		// An empty stored value is left empty; otherwise it is decoded with DecrypString using the
		// same concatenated key used when saving.
		if (!user.PassWord.isEmpty())
		{
			DES des = DES.getInstance(context);
			user.PassWord = des.DecrypString(Consts.SharedPreferencesName
					+ Consts.databaseName, user.PassWord);
		}
		user.Authorization = pref.getString("userAuthorization", "");
		user.IDStr = pref.getString("idStr", "");
		// Defaults to true, so with nothing saved the user is temporary and checkUser returns
		// false.
		user.isTemp = pref.getBoolean("isTemp", true);
		user.avatarUrl = pref.getString("avatarUrl", "");
		user.city = pref.getString("city", "");
		user.bindMobileNo = pref.getString("bindMobileNo", "");
		user.height = pref.getInt("height", 0);
		user.weight = pref.getInt("weight", 0);
		user.gender = pref.getInt("gender", 1);
		user.babyGender = pref.getInt("babyGender", 1);
		user.babyBirthday = pref.getString("babyBirthday", "");
		user.dueDate = pref.getString("dueDate", "");
		user.birthday = pref.getString("birthday", "");
		user.skinTypeId = pref.getInt("skinTypeId", 0);
		user.nurseSchemeState = pref.getInt("nurseSchemeState", 0);
		user.invCode = pref.getString("invCode", "");
		user.followCategory = Util.strToIntArray(pref.getString(
				"followCategory", ""));
		user.skinProblem = Util.strToIntArray(pref.getString("skinProblem", ""));
		user.pushBirthdayFlag = pref.getBoolean("pushBirthdayFlag", true);
		user.pushPostFlag = pref.getBoolean("pushPostFlag", true);
		user.pushProductFlag = pref.getBoolean("pushProductFlag", true);
		user.serviceQQ = pref.getString("serviceQQ", "");
		user.syncBirthday = pref.getBoolean("syncBirthday", true);
		user.syncAccountbook = pref.getBoolean("syncAccountbook", true);
		user.defaultBook = pref.getString("defaultBook", "");
		user.postStr = pref.getString("postStr", "");
		user.noticeStr = pref.getString("noticeStr", "");
		user.isSetInvCode = pref.getBoolean("isSetInvCode", false);

		// Unparsable saved text is skipped; the list then stays null, or holds the entries read
		// before the failing one.
		if (!user.postStr.isEmpty())
		{
			try
			{
				JSONArray arr = new JSONArray(user.postStr);
				user.jsonToPost(arr);
			} catch (Exception e)
			{
			}
		}
		if (!user.noticeStr.isEmpty())
		{
			try
			{
				JSONArray arr = new JSONArray(user.noticeStr);
				user.jsonToNotices(arr);
			} catch (Exception e)
			{
			}
		}

		return user;
	}

	/**
	 * Linear scan of followCategory, e.g. {2,5} with 5 gives true; an empty array always gives
	 * false.
	 */
	public boolean categoryIsAttentioned(int _category)
	{
		boolean followed = false;
		for (int category : followCategory)
		{
			if (_category == category)
			{
				followed = true;
				break;
			}
		}
		return followed;
	}
}

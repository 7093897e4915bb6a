/*
 * Collects the constants that the app's network and storage code share: the server host and API
 * prefix, endpoint paths grouped by feature, and the names of the preferences file, the database
 * and the downloaded APK. The host is read once when the class loads. Only UpdateVersionURL is a
 * complete address; the other paths are relative names such as WeatherURL, which BaiduLocation
 * passes through Util.GetApiURL before requesting.
 */
package com.elnoren.customclass;

/**
 * Constants: the server's hosts and API paths, names of the preferences and of the base database.
 * The host comes from the system property "nikooga.host" (default: this machine).
 */
public class Consts {
	/**
	 * System.getProperty runs once during class initialisation, so setting the property later
	 * changes nothing.
	 */
	public static final String HttpHostName2 = System.getProperty("nikooga.host", "http://127.0.0.1:8080");
	/**
	 * An alias: both names hold the same string.
	 */
	public static final String HttpHostName = HttpHostName2;
	/**
	 * Placed between the host and a relative path, as UpdateVersionURL shows.
	 */
	public static final String ApiUrl = "/api/v1/";
	/**
	 * Has slashes at both ends like ApiUrl, unlike the endpoint paths below.
	 */
	public static final String DocUrl = "/doc/post/";
	/**
	 * Built once by concatenation: the host, then ApiUrl, then the path.
	 */
	public static final String UpdateVersionURL = HttpHostName + ApiUrl + "app/version";
	public static final String ApkFileName = "nikooga.apk";
	/**
	 * Not final: it starts at 0 and any code can overwrite it.
	 */
	public static int curVersionCode = 0;

	/**
	 * Storage names; changing one makes the app read and write a different file.
	 */
	public static final String SharedPreferencesName = "nikooga";
	public static final String databaseName = "nikooga.db";
	/**
	 * A fixed value shared by every caller, not a per-user one.
	 */
	public static final String DefaultPassWord = "123456";

	// user
	public static final String LoginURL = "user/login";
	public static final String RegTempUserURL = "user/temp/create";
	public static final String RegUserURL = "user/create";
	public static final String Official = "user/temp/official";
	public static final String Bind = "user/mobile/bind";
	public static final String reBind = "user/mobile/rebind";
	public static final String UserPasswordUpdate = "user/password/update";
	public static final String UserNickNameUpdate = "user/nickname/update";
	public static final String UserInvcodeUpdateURL = "user/invcode/update";
	public static final String pushConfigURL = "user/push/update";
	public static final String UserAvatarURL = "user/avatar/update";
	public static final String UserUpdate = "user/update";
	public static final String UserPointShowURL = "user/point/show";
	public static final String UserDailyURL = "user/daily/create";
	public static final String GameShowURL = "game/show";
	public static final String GamePlayURL = "game/play";
	public static final String ServerTimeURL = "server/time";
	public static final String SkinTestResult = "skin/test/result";
	public static final String NurseSchemeApply = "skin/scheme/apply";
	public static final String SkinCareURL = "skin/care/show";
	/**
	 * Used by BaiduLocation.getWeather, which sends it with a city query parameter.
	 */
	public static final String WeatherURL = "weather/show";

	// contacts and tags
	public static final String ContactChangeListURL = "contact/change/list";
	public static final String ContactListURL = "contact/list";
	public static final String AddContactURL = "contact/create";
	public static final String UpdateContactURL = "contact/update";
	public static final String AddContactMutilURL = "contact/multi/create";
	public static final String deleteContactMutilURL = "contact/multi/destroy";
	public static final String deleteTempContact = "contact/temp/destroy";
	public static final String getTempContact = "contact/temp/list";
	public static final String ContactAvatarURL = "contact/avatar/update";
	public static final String CreateBirthdayUrl = "contact/birthday/url/create";
	public static final String TagsChangeListURL = "tag/change/list";

	// posts
	public static final String PostListURL = "post/list";
	/**
	 * Single and multi creation of posts and comments are separate endpoints.
	 */
	public static final String PostCreateURL = "post/create";
	public static final String PostMultiCreateURL = "post/multi/create";
	public static final String CommentCreateURL = "comment/create";
	public static final String CommentMmultiCreateURL = "comment/multi/create";
	public static final String PostDelete = "post/destroy";
	public static final String CommentURL = "comment/list";
	public static final String RecommendPost = "post/recommend/list";
	public static final String NoticeListURL = "notice/list";
	public static final String RecommendUrlCreate = "post/recommend/create";
	public static final String RecommendDestory = "post/recommend/destroy";
	public static final String FavoritesCreateURL = "favorites/post/create";
	public static final String FavoritesDestroyURL = "favorites/post/destroy";
	public static final String TipoffURL = "tipoff/create";

	// account books
	public static final String AccountCreateURL = "account/book/create";
	public static final String AccountUpdatURL = "account/book/update";
	public static final String AccountDestroyURL = "account/book/destroy";
	public static final String AccountShareDestroyURL = "account/share/destroy";
	public static final String AccountDefaultUpdatURL = "account/book/default/update";
	public static final String AccountInvitationListURL = "account/book/invitation/list";
	public static final String AccountInvitationAcceptURL = "account/book/invitation/accept";
	public static final String AccountSetbudgetURL = "account/budget/update";
	public static final String AccountAddCategoryURL = "account/category/create";
	public static final String AccountDelectCategoryURL = "account/category/destroy";
	public static final String AccountAddDaybookURL = "account/daybook/create";
	public static final String AccountUpdateDaybookURL = "account/daybook/update";
	public static final String AccountChangeListURL = "account/change/list";
}

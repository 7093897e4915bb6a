/*
 * Runs the account screens against the stub server: login, registration with an SMS code, password
 * reset, mobile binding, password change, nickname and invite code, push settings, cache clearing,
 * avatar upload, logout, and sending a temporary user to login. Each test starts activities, types
 * and clicks, then checks the toast or dialog shown, the next started intent, the server's
 * Store.User record and the saved preferences. Screens opened for a result follow one pattern:
 * forResult takes the request, the target starts with the request's intent, and receiveResult
 * hands the outcome back to the caller.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elnoren.customclass.FileHelper;
import com.elnoren.customclass.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;
import stubserver.Store;

/** Jobs 6 to 14: log in, register, reset the password, the account screen and what it opens. */
public class UserAccountJobsTest extends UserTestBase {

	/** An official user on the server only (password abc123, mobile = user name). */
	private static Store.User newUser() {
		// The store's lock is held so the new user and its mobile are set together before the
		// server can see them.
		synchronized (server.store) {
			String mobile = newMobile();
			Store.User u = server.store.addUser(mobile, "abc123", false);
			u.mobile = mobile;
			return u;
		}
	}

	/** The screen the activity started for a result, built with the app's intent; returns its request. */
	private static ShadowActivity.IntentForResult forResult(Activity from) {
		// After taking the for-result request, the remaining record of started activities is
		// cleared so later next-intent checks do not pick up this screen.
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(app()).clearNextStartedActivities();
		return r;
	}

	private static void countdownEnds() {
		// Advances the main looper by 61 seconds, past the resend countdown, which still reads 5x
		// seconds after 1.5 s, so every posted tick runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void loginRefusesEmptyFieldsShowsTheServerMessageAndGoesOn() {
		Store.User u = newUser();
		// Style 3 hides Back; with only the user name typed, the empty password is refused before
		// any request.
		LoginActivity l = start(LoginActivity.class, new Intent(app(), LoginActivity.class).putExtra("style", 3));
		assertEquals(View.GONE, l.findViewById(R.id.login_btnback).getVisibility());
		type(l, R.id.login_edtuser, u.userName);
		click(l, R.id.login_btnlogin);
		toast("用户或密码不能为空");
		type(l, R.id.login_edtpwd, "wrong1");
		click(l, R.id.login_btnlogin);
		toast("登陆失败:用户名或密码错误");
		type(l, R.id.login_edtpwd, "abc123");
		click(l, R.id.login_btnlogin);
		Intent main = nextIntent(RemindActivity.class);
		// The main screen intent must carry FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(l.isFinishing());
		assertEquals(u.userName, prefs().getString("userName", ""));
		assertFalse(prefs().getBoolean("isTemp", true));

		// from the other screens (style 0): Back shows and the link opens registration
		l = start(LoginActivity.class, new Intent(app(), LoginActivity.class).putExtra("style", 0));
		assertEquals(View.VISIBLE, l.findViewById(R.id.login_btnback).getVisibility());
		// The style-0 value is passed on to the registration screen.
		click(l, R.id.login_tvregist);
		assertEquals(0, nextIntent(RegistActivity.class).getIntExtra("style", -1));
		click(l, R.id.login_tvforgetpassword);
		nextIntent(ForgetPwdActivity.class);
	}

	@Test
	public void registerWithAnSmsCodeUpgradesTheTemporaryUserInPlace() {
		// The temporary user's server record is fetched by the returned name; the later checks on
		// this same object show that registration changed it rather than creating a new user.
		Store.User temp = server.store.usersByName.get(signInTemporaryUser());
		Store.User inviter = newUser();
		RegistActivity r = start(RegistActivity.class, new Intent(app(), RegistActivity.class).putExtra("style", 0));
		String mobile = newMobile();
		type(r, R.id.regist_edt_username, mobile);
		click(r, R.id.regist_btngetcode);
		// The code button stays disabled while the countdown runs.
		assertFalse(r.findViewById(R.id.regist_btngetcode).isEnabled());
		String code = smsCode(mobile);
		toast("验证码已发送");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(text(r, R.id.regist_btngetcode).matches("\\(5\\d秒\\)重新获取"));
		countdownEnds();
		assertEquals("获取验证码", text(r, R.id.regist_btngetcode));
		assertTrue(r.findViewById(R.id.regist_btngetcode).isEnabled() && r.findViewById(R.id.regist_edt_username).isEnabled());

		// The checks come in order: a five-character password is refused first, then the wrong
		// code, then the unknown invite code.
		type(r, R.id.regist_edt_password, "abc12");
		type(r, R.id.regist_edt_code, "x" + code);
		click(r, R.id.regist_btn_regist);
		toast("密码不能少于6位");
		type(r, R.id.regist_edt_password, "abc123");
		click(r, R.id.regist_btn_regist);
		toast("验证码错误");
		type(r, R.id.regist_edt_code, code);
		type(r, R.id.regist_edt_invite, "0000000");
		click(r, R.id.regist_btn_regist);
		toast("邀请码错误");
		type(r, R.id.regist_edt_invite, inviter.invCode);
		click(r, R.id.regist_btn_regist);
		toast("注册成功，欢迎你的加入");
		nextIntent(RemindActivity.class);
		// The temporary record now has the mobile as its name, is no longer temporary and points
		// to the inviter.
		assertEquals(mobile, temp.userName);
		assertFalse(temp.isTemp);
		assertEquals(inviter.idStr, temp.invitedBy);
		assertEquals(temp.idStr, prefs().getString("idStr", ""));
		assertEquals(mobile, prefs().getString("bindMobileNo", ""));
		assertFalse(prefs().getBoolean("isTemp", true));
	}

	@Test
	public void resetPasswordWithAnSmsCode() throws Exception {
		Store.User u = newUser();
		ForgetPwdActivity f = start(ForgetPwdActivity.class);
		type(f, R.id.tvforgetpswvalidate, u.mobile);
		click(f, R.id.forgetpswvalidate_btngetcode);
		type(f, R.id.forgetpswvalidate_edtcode, smsCode(u.mobile));
		// The hyphen makes "new-12" refused; "new123" is accepted and written to the server
		// record.
		type(f, R.id.tvresetPassword, "new-12");
		click(f, R.id.forgetpswvalidate_btnvalidate);
		toast("密码只能是数字和字母");
		type(f, R.id.tvresetPassword, "new123");
		click(f, R.id.forgetpswvalidate_btnvalidate);
		toast("重置密码成功");
		assertTrue(f.isFinishing());
		assertEquals("new123", u.password);

		// A number that was never registered is refused, even though no code was requested for it.
		f = start(ForgetPwdActivity.class);
		type(f, R.id.tvforgetpswvalidate, newMobile());
		type(f, R.id.forgetpswvalidate_edtcode, "123456");
		type(f, R.id.tvresetPassword, "new123");
		click(f, R.id.forgetpswvalidate_btnvalidate);
		toast("该手机号未注册");
	}

	/** Requests a code for the number on the mobile screen and submits it (or the given code). */
	private static void bind(ValidateMobileActivity v, String mobile, String code) {
		// Requests a code for the number. A null code submits the one the server sent; otherwise
		// the given code is sent.
		type(v, R.id.validate_edtmobile, mobile);
		click(v, R.id.validate_btngetcode);
		String sent = smsCode(mobile);
		type(v, R.id.validate_edtcode, code != null ? code : sent);
		click(v, R.id.validate_btnvalidate);
	}

	@Test
	public void bindAndRebindTheMobileWithTheirCodes() {
		// other is created first so its number can be tried later as already taken.
		Store.User other = newUser(), u = signInUser();
		UserActivity ua = start(UserActivity.class);
		assertEquals(Util.maskMobileNo(u.mobile), text(ua, R.id.user_tvbindmobile));
		click(ua, R.id.user_btnbindmobile);
		ShadowActivity.IntentForResult req = forResult(ua);
		// A user with a number gets action 2, titled 更改手机号.
		assertEquals(2, req.intent.getIntExtra("action", 0));
		ValidateMobileActivity v = start(ValidateMobileActivity.class, req.intent);
		assertEquals("更改手机号", text(v, R.id.validatemobile_tvtitle));
		bind(v, u.mobile, null); // the same number: 142
		assertTrue(message().startsWith("该手机号已被注册"));
		answer(true);
		// The first request's countdown must end before bind can ask for another code.
		countdownEnds();
		String mobile = newMobile();
		bind(v, mobile, "0000000");
		toast("验证码错误");
		// The correct code is read from the server after the wrong one was refused.
		type(v, R.id.validate_edtcode, server.users.smsCodes.get(mobile));
		click(v, R.id.validate_btnvalidate);
		toast("绑定手机成功");
		assertTrue(v.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		assertEquals(mobile, u.mobile);
		assertEquals(mobile, prefs().getString("bindMobileNo", ""));
		// Feeding the result back makes the account screen show the new masked number.
		shadowOf(ua).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals(Util.maskMobileNo(mobile), text(ua, R.id.user_tvbindmobile));

		// an account without a number binds one (action 1); another user's number is refused (141)
		Store.User w = newUser();
		// Clearing w's mobile makes the account screen show 未绑定 and send action 1.
		w.mobile = "";
		login(w.userName, "abc123");
		ua = start(UserActivity.class);
		assertEquals("未绑定", text(ua, R.id.user_tvbindmobile));
		click(ua, R.id.user_btnbindmobile);
		req = forResult(ua);
		assertEquals(1, req.intent.getIntExtra("action", 0));
		v = start(ValidateMobileActivity.class, req.intent);
		assertEquals("手机验证", text(v, R.id.validatemobile_tvtitle));
		type(v, R.id.validate_edtmobile, other.mobile);
		click(v, R.id.validate_btngetcode);
		smsCode(other.mobile);
		type(v, R.id.validate_edtcode, "123456");
		click(v, R.id.validate_btnvalidate);
		assertTrue(message().startsWith("该手机号已被注册"));
		answer(true);
		countdownEnds();
		mobile = newMobile();
		// With the countdown over, a fresh number binds with its own code.
		bind(v, mobile, null);
		toast("绑定手机成功");
		assertEquals(mobile, w.mobile);
	}

	@Test
	public void changePasswordThenLogInAgain() {
		Store.User u = signInUser();
		UserActivity ua = start(UserActivity.class);
		click(ua, R.id.user_btnchangepwd);
		ChangePassword c = next(ChangePassword.class);
		// An empty old password is refused first; the new password's length is checked next, and
		// the old password is checked by the server last.
		click(c, R.id.change_btn);
		toast("原密码不能为空");
		type(c, R.id.edt_oldPassword, "wrong1");
		type(c, R.id.edt_newPassword, "new45");
		click(c, R.id.change_btn);
		toast("密码不能低于6位数");
		type(c, R.id.edt_newPassword, "new456");
		click(c, R.id.change_btn);
		toast("修改密码失败:原密码错误");
		type(c, R.id.edt_oldPassword, "abc123");
		click(c, R.id.change_btn);
		toast("修改密码成功请重新登陆 ");
		Intent i = nextIntent(LoginActivity.class);
		// After a password change, login starts with style 2 and the saved user name is cleared.
		assertEquals(2, i.getIntExtra("style", 0));
		assertEquals("", prefs().getString("userName", "x"));
		assertEquals("new456", u.password);
		LoginActivity l = start(LoginActivity.class, i);
		type(l, R.id.login_edtuser, u.mobile);
		type(l, R.id.login_edtpwd, "new456");
		click(l, R.id.login_btnlogin);
		nextIntent(RemindActivity.class);
		assertEquals(u.mobile, prefs().getString("userName", ""));
	}

	@Test
	public void nicknameAndInviteCodeFromTheAccountScreen() {
		Store.User inviter = newUser(), u = signInUser();
		UserActivity ua = start(UserActivity.class);
		click(ua, R.id.user_btnnickname);
		ShadowActivity.IntentForResult req = forResult(ua);
		NickNameActivity n = start(NickNameActivity.class, req.intent);
		// A name of spaces only is treated as empty.
		type(n, R.id.nickname_edtuser, "  ");
		click(n, R.id.nickname_btn);
		toast("称昵不能为空");
		type(n, R.id.nickname_edtuser, "小花");
		click(n, R.id.nickname_btn);
		toast("修改成功 ");
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		assertEquals("小花", u.nickName);
		assertEquals("小花", prefs().getString("nickName", ""));
		shadowOf(ua).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertEquals("小花", text(ua, R.id.user_tvusername));

		// The invite button shows only while no invite code has been set.
		assertEquals(View.VISIBLE, ua.findViewById(R.id.user_btn_invite).getVisibility());
		click(ua, R.id.user_btn_invite);
		req = forResult(ua);
		InviteCodeActivity ic = start(InviteCodeActivity.class, req.intent);
		// The user's own code in lower case is refused.
		type(ic, R.id.invite_edtcode, u.invCode.toLowerCase());
		click(ic, R.id.invite_btnok);
		toast("无效的邀请码");
		type(ic, R.id.invite_edtcode, "0000000");
		click(ic, R.id.invite_btnok);
		toast("无效的邀请码"); // the server's message
		type(ic, R.id.invite_edtcode, inviter.invCode);
		click(ic, R.id.invite_btnok);
		toast("邀请码提交成功");
		assertEquals(inviter.idStr, u.invitedBy);
		assertTrue(prefs().getBoolean("isSetInvCode", false));
		shadowOf(ua).receiveResult(req.intent, Activity.RESULT_OK, null);
		// The button stays hidden on the current screen and on a newly built one, since
		// isSetInvCode is saved.
		assertEquals(View.GONE, ua.findViewById(R.id.user_btn_invite).getVisibility());
		assertEquals(View.GONE, start(UserActivity.class).findViewById(R.id.user_btn_invite).getVisibility());
	}

	@Test
	public void pushSettingsAreSavedAndTheImageCacheCleared() {
		Store.User u = newUser();
		// The avatar URL points at the stub server's host, so showing it puts an image into the
		// disk cache.
		u.avatarUrl = com.elnoren.customclass.Consts.HttpHostName2 + "/files/prize_1.png";
		login(u.userName, "abc123");
		UserActivity ua = start(UserActivity.class); // shows the avatar: the image is kept in the cache
		File cache = FileHelper.getDiskCacheDir(app());
		waitFor(() -> FileHelper.getDirSize(cache) > 0);
		click(ua, R.id.user_btn_config);
		SysconfigActivity s = next(SysconfigActivity.class);
		CheckBox post = s.findViewById(R.id.sysconfig_post);
		// Both push options start checked; only the post option is turned off, so only
		// pushPostFlag changes on the server.
		assertTrue(post.isChecked() && ((CheckBox) s.findViewById(R.id.sysconfig_birthday)).isChecked());
		post.setChecked(false);
		click(s, R.id.sysconfig_save);
		toast("保存成功");
		assertFalse(u.pushPostFlag);
		assertTrue(u.pushBirthdayFlag);
		assertFalse(prefs().getBoolean("pushPostFlag", true));

		// The cache size must be above 0B before clearing, or the clear step would prove nothing.
		assertNotEquals("0B", text(s, R.id.sysconfig_tvsize));
		click(s, R.id.sysocnfig_btnclearcache);
		answer(true);
		toast("清除完成");
		assertEquals("0B", text(s, R.id.sysconfig_tvsize));
		assertEquals(0, FileHelper.getDirSize(cache));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// With the cache empty, the clear button shows no confirmation dialog.
		click(s, R.id.sysocnfig_btnclearcache); // nothing to clear: no question
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Picks a picture in CropPictureActivity (camera: a Bitmap, gallery: a file) and confirms; returns its result. */
	private static Intent crop(Intent start, boolean camera, Object picture) {
		CropPictureActivity c = start(CropPictureActivity.class, start);
		click(c, camera ? R.id.btn_take_photo : R.id.btn_pick_photo);
		ShadowActivity.IntentForResult r = forResult(c);
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, r.intent.getAction());
		// A camera result carries a Bitmap in the "data" extra, while a gallery result carries the
		// picture's Uri as its data.
		Intent data = camera ? new Intent().putExtra("data", (Bitmap) picture) : new Intent().setData((Uri) picture);
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, data);
		ArrayList<View> ok = new ArrayList<View>();
		// The confirm button is found by its text "确定".
		c.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		return shadowOf(c).getResultIntent();
	}

	@Test
	public void accountScreenUploadsACroppedAvatarAndLogsOut() throws Exception {
		Store.User u = signInUser();
		UserActivity ua = start(UserActivity.class);
		click(ua, R.id.iv_change_headimg);
		ShadowActivity.IntentForResult req = forResult(ua);
		// A 120×80 camera picture comes back as an 80×80 Bitmap under imgData.
		Bitmap photo = crop(req.intent, true, Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)).getParcelableExtra("imgData");
		assertEquals(80, photo.getWidth());
		assertEquals(80, photo.getHeight());

		File pic = new File(app().getFilesDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The 300×200 gallery file goes through the same crop request; its result is then
		// delivered to the account screen to upload.
		Intent result = crop(req.intent, false, Uri.fromFile(pic));
		shadowOf(ua).receiveResult(req.intent, Activity.RESULT_OK, result);
		// The upload is done once the server record and the saved avatarUrl hold the same
		// non-empty URL.
		waitFor(() -> !u.avatarUrl.isEmpty() && u.avatarUrl.equals(prefs().getString("avatarUrl", "")));
		// The stored file is keyed by the URL's last path segment; the uploaded image is 100
		// pixels wide.
		byte[] png = server.users.files.get(u.avatarUrl.substring(u.avatarUrl.lastIndexOf('/') + 1));
		assertEquals(100, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		click(ua, R.id.btn_logout);
		answer(true);
		assertEquals(2, nextIntent(LoginActivity.class).getIntExtra("style", 0));
		// Logging out stops push, opens login with style 2 and clears the saved user name.
		assertTrue(JPushInterface.stopped);
		assertEquals("", prefs().getString("userName", "x"));
		// the next start does not sign in again
		prefs().edit().putInt("isnikooga", 1).commit();
		// With isnikooga set to 1 and no saved user, the splash screen starts login with style 3.
		start(SplashActivity.class);
		assertEquals(3, nextIntent(LoginActivity.class).getIntExtra("style", 0));
	}

	@Test
	public void leavingTheAccountScreenWhileTheAvatarUploadsStillSavesIt() {
		Store.User u = signInUser();
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class).setup();
		synchronized (server.store) { // the server answers once the screen is gone
			// Request code 1 with an imgData Bitmap starts the upload. Holding the store's lock
			// keeps the server from answering until the activity is paused, stopped and destroyed.
			c.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("imgData", Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));
			c.pause().stop().destroy();
		}
		// The avatar must still reach both the server record and the preferences after the screen
		// is gone.
		waitFor(() -> !u.avatarUrl.isEmpty() && u.avatarUrl.equals(prefs().getString("avatarUrl", "")));
		// Running the looper's remaining tasks checks that callbacks posted for the destroyed
		// screen do not fail the test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void temporaryUsersAreSentToLoginFromTheMainScreen() {
		signInTemporaryUser();
		RemindActivity main = start(RemindActivity.class);
		// A temporary user gets no daily entry on the main screen.
		assertEquals(View.GONE, main.findViewById(R.id.remind_tvdaily).getVisibility());
		((ViewGroup) main.findViewById(R.id.remind_ll_bottm)).getChildAt(3).findViewById(R.id.dot_button).performClick();
		// The fourth bottom button sends a temporary user to login with style 0.
		assertEquals(0, nextIntent(LoginActivity.class).getIntExtra("style", -1));
		// The user icon also leads to login.
		click(main, R.id.remind_ivuser);
		nextIntent(LoginActivity.class);
	}
}

/*
 * Profile screen that shows the current user's nickname, masked bound mobile number and avatar,
 * and routes taps to account sub-screens. The avatar picker, mobile binding, nickname and invite
 * code screens are started for results with codes 1 to 4. onActivityResult then refreshes the
 * matching field from the current user. Code 1 instead passes the returned image to submitAvatar.
 * submitAvatar shrinks the image, writes it to a cache file and posts it with the user's
 * Authorization header. On success, it stores the returned link in preferences and shows the local
 * file.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tsz.afinal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends HRActivity {
	private TextView tv_username; // 用户名
	private TextView tvmobile;// 手机
	private ImageView iv_change_headimg;// 更换头像

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initObject();
	}

	@Override
	protected void onDestroy() {
		iv_change_headimg = null;
		tv_username = null;
		tvmobile = null;
		super.onDestroy();
	}

	private void initObject() {
		tv_username = (TextView) findViewById(R.id.user_tvusername);
		tv_username.setText(getCurrentUser().NickName);
		tvmobile = (TextView) findViewById(R.id.user_tvbindmobile);
		// An empty bound number shows placeholder text; otherwise the number is shown masked by
		// Util.maskMobileNo.
		tvmobile.setText(getCurrentUser().bindMobileNo.isEmpty() ? "未绑定"
				: Util.maskMobileNo(getCurrentUser().bindMobileNo));

		iv_change_headimg = (ImageView) findViewById(R.id.iv_change_headimg);
		iv_change_headimg.setOnClickListener(this);
		// 显示用户头像
		FinalBitmap.create(UserActivity.this).display(iv_change_headimg,
				getCurrentUser().avatarUrl,
				BitmapFactory.decodeResource(getResources(),
						R.drawable.default_portrait2));
		View view = findViewById(R.id.user_btn_invite);
		// The invite entry stays visible only until the user has set an invite code; result code 4
		// re-checks this flag.
		view.setVisibility(getCurrentUser().isSetInvCode ? View.GONE : View.VISIBLE);
		view.setOnClickListener(this);
		findViewById(R.id.user_btnbindmobile).setOnClickListener(this);
		findViewById(R.id.user_rl_collection).setOnClickListener(this);
		findViewById(R.id.user_btnnickname).setOnClickListener(this);
		findViewById(R.id.user_btnchangepwd).setOnClickListener(this);
		findViewById(R.id.user_btn_qrcode).setOnClickListener(this);
		findViewById(R.id.user_btn_config).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		findViewById(R.id.user_btnback).setOnClickListener(this);
		findViewById(R.id.user_btn_luck).setOnClickListener(this);
		findViewById(R.id.user_btn_advice).setOnClickListener(this);
	}

	// 获取头像图片路径
	private String getPortraitFile() {
		// Appends ".jpg" to the cache directory path, so a directory path ending in headimage
		// yields a sibling file named headimage.jpg.
		return Utils.getDiskCacheDir(this, "headimage").getAbsolutePath()
				+ ".jpg";
	}

	// 上传头像
	private void submitAvatar(Intent data) {
		setLoadState(5);
		showWait("正在提交...");
		// The cropped image comes back from CropPictureActivity under "imgData".
		Bitmap bitmap = data.getParcelableExtra("imgData");
		// OPTIONS_RECYCLE_INPUT frees the source bitmap, so only the 100 by 100 thumbnail is used
		// from here on.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		String path = getPortraitFile();
		AjaxParams param = new AjaxParams();
		boolean written = false;
		try {
			FileOutputStream fos = new FileOutputStream(path);
			written = bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			written = false;
		}
		// Freed right after writing, because the upload sends the file, not the bitmap.
		bitmap.recycle();
		// A file that could not be written is not uploaded.
		if (!written) {
			setLoadState(STYLE_NONE);
			waitClose();
			myToast.showToast(this, "上传头像失败", 1500);
			return;
		}

		try {
			param.put("image", new File(path));
		} catch (FileNotFoundException e) {
		}
		FinalHttp http = new FinalHttp();
		// The post carries the current user's Authorization value so the server can link the image
		// to this account.
		http.addHeader("Authorization", getCurrentUser().Authorization);
		http.post(Util.GetApiURL(Consts.UserAvatarURL), param,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						setLoadState(STYLE_NONE);
						waitClose();
						File file = new File(getPortraitFile());
						try {
							JSONObject json = new JSONObject(t);
							// A reply without "link" leaves the stored avatar URL unchanged and
							// shows no message.
							if (json.has("link")) {
								getCurrentUser().avatarUrl = json.getString("link");
								getCurrentUser().WriteToPreferences(UserActivity.this);
								// After onDestroy the view is gone; the new link is still saved.
								if (iv_change_headimg != null)
									iv_change_headimg.setImageURI(Uri.fromFile(file));
							}
						} catch (JSONException e) {
							myToast.showToast(UserActivity.this, "上传头像失败", 1500);
							// On a reply that cannot be parsed, the local copy is deleted so a
							// later upload starts fresh.
							file.delete();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						setLoadState(STYLE_NONE);
						waitClose();
						// On a failed post, the cached file is removed and the load state is
						// reset, the same as on the success path.
						new File(getPortraitFile()).delete();
						myToast.showToast(UserActivity.this, "上传头像失败", 1500);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled sub-screens leave every field as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				submitAvatar(data);
				break;
			case 2:
				// Runs after the mobile binding screen returns, re-reading the number that screen
				// saved on the current user.
				tvmobile.setText(Util.maskMobileNo(getCurrentUser().bindMobileNo));
				break;
			case 3:
				tv_username.setText(getCurrentUser().NickName);
				break;
			case 4:
				View view = findViewById(R.id.user_btn_invite);
				view.setVisibility(getCurrentUser().isSetInvCode ? View.GONE
						: View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	private void showReBindMobileView() {
		Intent intent = new Intent(this, ValidateMobileActivity.class);
		int action = ValidateMobileActivity.action_rebind_user;// rebind
		// With no bound number, the validation screen binds a new one instead of replacing the
		// existing one.
		if (TextUtils.isEmpty(getCurrentUser().bindMobileNo))
			action = ValidateMobileActivity.action_bind_user;// bind
		intent.putExtra("action", action);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_btnback:
			finish();
			break;
		case R.id.iv_change_headimg:
			Intent intent = new Intent(this, CropPictureActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.user_btnnickname:
			intent = new Intent(UserActivity.this, NickNameActivity.class);
			startActivityForResult(intent, 3);
			break;
		case R.id.user_btnbindmobile:
			showReBindMobileView();
			break;
		case R.id.user_btnchangepwd:
			intent = new Intent(UserActivity.this, ChangePassword.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.user_rl_collection:
			// Unchecked users are sent to login instead of the post list.
			if (getCurrentUser().checkUser()) {
				intent = new Intent(UserActivity.this, MyPostActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				intent = new Intent(UserActivity.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
			break;
		case R.id.user_btn_qrcode:
			intent = new Intent(UserActivity.this, QRCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.user_btn_luck:
			intent = new Intent(this, MyPointActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.user_btn_invite:
			intent = new Intent(this, InviteCodeActivity.class);
			startActivityForResult(intent, 4);
			break;
		case R.id.user_btn_config:
			intent = new Intent(this, SysconfigActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.user_btn_advice:
			intent = new Intent(this, AdviceListActivity.class);
			// With FLAG_ACTIVITY_NO_HISTORY, the advice list is not kept in the back stack once
			// the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			break;
		case R.id.btn_logout:
			// Logs out only after confirmation: push is stopped first, then the login screen opens
			// in LOGOUT mode.
			MessageDialog.messageBox(this, "提示", "确定要注销当前用户？",
					new MessageDialog.MessageDialogCallback() {

						@Override
						public void onResult(boolean result) {
							if (result) {
								JPushInterface
										.stopPush(getApplicationContext());
								Util.showLoginView(UserActivity.this, LoginActivity.LOGOUT);
							}
						}
					});
			break;
		}
	}

}

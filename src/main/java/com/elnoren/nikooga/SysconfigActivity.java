/*
 * Settings screen with two push-notification checkboxes loaded from the current user, plus the
 * image disk cache size and a button to clear it. Saving posts both flags to the server with the
 * user's Authorization header, and only a successful reply updates and persists the local user
 * settings.
 */
package com.elnoren.nikooga;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.FileHelper;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SysconfigActivity extends HRActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysconfig);
		initObject();
	}

	//初始化
	private void initObject() {
		CheckBox cb_post = (CheckBox) findViewById(R.id.sysconfig_post);
		CheckBox cb_birthday = (CheckBox) findViewById(R.id.sysconfig_birthday);
		
		//从本地读取配置
		cb_post.setChecked(getCurrentUser().pushPostFlag);
		cb_birthday.setChecked(getCurrentUser().pushBirthdayFlag);
		
		findViewById(R.id.sysconfig_save).setOnClickListener(this);
		findViewById(R.id.sysconfig_btnback).setOnClickListener(this);
		findViewById(R.id.sysocnfig_btnclearcache).setOnClickListener(this);
		TextView tvsize = (TextView) findViewById(R.id.sysconfig_tvsize);
		// Shows the cache size measured over the disk cache directory when the screen opens.
		tvsize.setText(FileHelper.FormetFileSize(getImageCacheSize()));
	}
	
	//获取图片缓存大小
	private long getImageCacheSize(){
		return FileHelper.getDirSize(FileHelper.getDiskCacheDir(this));
	}
	//清除缓存
	private void clearCache(){
		FileHelper.deleteDir(FileHelper.getDiskCacheDir(this));
	}
	
	//保存配置记录
	private void saveConfig(){
		// Cancelling the wait dialog closes this screen.
		showWait("正在提交...", new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				waitClose();
				finish();
			}
		});
		// Captured as finals so the HTTP callback can store the values that were sent.
		final boolean cb_post = ((CheckBox) findViewById(R.id.sysconfig_post)).isChecked();
		final boolean cb_birthday = ((CheckBox) findViewById(R.id.sysconfig_birthday)).isChecked();
		FinalHttp http = new FinalHttp();
		AjaxParams Params=new AjaxParams();
		// Both flags are sent as the strings "true" or "false".
		Params.put("pushPostFlag", cb_post?"true":"false");
		Params.put("pushBirthdayFlag", cb_birthday?"true":"false");
		

		//HTTP请求前设置Authorization请求属性
		http.addHeader("Authorization", getCurrentUser().Authorization);
		
		

		http.post(Util.GetApiURL(Consts.pushConfigURL), Params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					JSONObject json = new JSONObject(t);
					// The local flags change only when the reply contains "success": true; any
					// other valid JSON leaves them as they are and shows no message.
					if(json.has("success")&&json.getBoolean("success")){
						getCurrentUser().pushPostFlag=cb_post;
						getCurrentUser().pushBirthdayFlag=cb_birthday;
						getCurrentUser().WriteToPreferences(SysconfigActivity.this);
						myToast.showToast(SysconfigActivity.this, "保存成功", 1500);
					}
				} catch (JSONException e) {
					// An unparsable reply is reported to the user as a save failure.
					e.printStackTrace();
					myToast.showToast(SysconfigActivity.this, "保存失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(SysconfigActivity.this, "保存失败", 1500);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sysconfig_btnback://返回
			finish();
			break;
		case R.id.sysocnfig_btnclearcache://清除缓存
			// Confirmation is asked only when the cache is non-empty. After deletion the size
			// label is recomputed from disk.
			if(getImageCacheSize()>0)
				MessageDialog.messageBox(SysconfigActivity.this, "提示", "确定要清除图片缓存？", new MessageDialog.MessageDialogCallback() {
				
				@Override
				public void onResult(boolean result) {
					if (result) {
						clearCache();
						TextView tvsize = (TextView) findViewById(R.id.sysconfig_tvsize);
						tvsize.setText(FileHelper.FormetFileSize(getImageCacheSize()));
						myToast.showToast(SysconfigActivity.this, "清除完成", 1500);
					}
				}
			});
			break;
		case R.id.sysconfig_save:
			saveConfig();
			break;
		default:
			break;
		}
	}

}

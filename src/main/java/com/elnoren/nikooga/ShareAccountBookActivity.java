/*
 * Sends an invitation to share an account book with another user. The book id comes from the
 * launching intent, and the typed account goes as "target" beside "book" in a POST to the
 * invitation/create endpoint, carrying the current user's Authorization header. A wait dialog
 * covers the request and is closed in both callbacks. A JSON reply holding a "success" key shows a
 * toast and closes the screen; otherwise the message of its "error" object is shown.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAccountBookActivity extends HRActivity{
	
	private EditText share_accountbook;
	private String bookId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_accountbook);
		bookId = getIntent().getStringExtra("bookId");
		initObject();
	}

	
	private void initObject(){
		findViewById(R.id.share_accountbook_btnback).setOnClickListener(this);
		share_accountbook = (EditText)findViewById(R.id.share_accountbook_edt);
		Util.setEditHintfont(share_accountbook);
		findViewById(R.id.share_accountbook_btn).setOnClickListener(this);;
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.share_accountbook_btnback:
			finish();
			break;
		case R.id.share_accountbook_btn:
			shareAccountBook();
			break;

		default:
			break;
		}
	}
	
	private void shareAccountBook(){
		final String targetId = share_accountbook.getText().toString();
		// Empty input stops here with a prompt, and no request is sent.
		if (TextUtils.isEmpty(targetId)) {
			myToast.showToast(this, "请输入好友的妮管家账号", 1500);
		}
		else {
			showWait("正在提交...");
			FinalHttp http=new FinalHttp();
			// Timeout in milliseconds, so 5 seconds.
			http.configTimeout(5000);
			AjaxParams params=new AjaxParams();
			params.put("target", targetId);
			params.put("book", bookId);
			http.addHeader("Authorization", getCurrentUser().Authorization);
			http.post(Consts.HttpHostName2+Consts.ApiUrl+"account/book/invitation/create",params, new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					waitClose();
					try {
						JSONObject jsonObj=new JSONObject(t);
						// Only the presence of "success" is checked, not its value. A reply with
						// neither "success" nor "error", or one that is not JSON, lands in the
						// JSONException branch.
						if (jsonObj.has("success")) {
							myToast.showToast(ShareAccountBookActivity.this, "邀请已发送", 1500);
							finish();
						}else {
							JSONObject error = jsonObj.getJSONObject("error");
							myToast.showToast(ShareAccountBookActivity.this, error.getString("message"), 1500);
						}
						
					} catch (JSONException e) {
						myToast.showToast(ShareAccountBookActivity.this, "操作失败", 1500);
						e.printStackTrace();
					}
				}


				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					// Covers transport failures such as timeouts or no connection; server error
					// replies arrive through onSuccess instead.
					myToast.showToast(ShareAccountBookActivity.this, "操作失败： 请检查网络设置", 1500);
					waitClose();
				}
				
			});
		}
	}
}

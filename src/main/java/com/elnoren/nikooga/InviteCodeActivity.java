/*
 * Lets a signed-in user submit an invitation code. Back closes the screen. Confirm rejects an
 * empty code or one equal to the user's own code, then posts the code with the user's
 * Authorization header. A reply holding an error object shows its message. Any other parsed reply
 * marks the stored user as having set a code, saves it, returns RESULT_OK and closes the screen.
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

public class InviteCodeActivity extends HRActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_code);
		initObject();
	}
	
	
	private void initObject()
	{
	    this.findViewById(R.id.invite_btnback).setOnClickListener(this);
	    this.findViewById(R.id.invite_btnok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.invite_btnback:
			this.finish();
			break;
		case R.id.invite_btnok:
			this.sumbitInvcode();
			break;
		default:
			break;
		}
	}
	
	private void sumbitInvcode()
	{
		EditText edtCode =(EditText)findViewById(R.id.invite_edtcode);
		String code =edtCode.getText().toString();
		if(TextUtils.isEmpty(code))
		{
			myToast.showToast(this, "请输入邀请码", 1500);
			return;
		}
		
		// The comparison ignores case, so a code that differs from the user's own only in letter
		// case is still rejected locally.
		if(this.getCurrentUser().invCode.equalsIgnoreCase(code))
		{
			myToast.showToast(this, "无效的邀请码", 1500);
			return;
		}
		
		AjaxParams param=new AjaxParams();
		param.put("invCode", code);
		FinalHttp http=new FinalHttp();
		http.addHeader("Authorization",this.getCurrentUser().Authorization);
		// Both callbacks close this wait indicator first, so every reply path dismisses it,
		// including unparsable text and network failure.
		this.showWait("正在提交...");
		http.post(Util.GetApiURL(Consts.UserInvcodeUpdateURL), param, new AjaxCallBack<String>()
		{

			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					JSONObject js = new JSONObject(t);
					if(js.has("error"))
					{
						JSONObject jserror=js.getJSONObject("error");
						myToast.showToast(InviteCodeActivity.this, jserror.getString("message"), 1500);
					}
					else
					{
						// The flag is set before the user is written to preferences so the saved
						// record reflects the submission; setResult then tells the caller it
						// succeeded.
						InviteCodeActivity.this.getCurrentUser().isSetInvCode=true;
						InviteCodeActivity.this.getCurrentUser().WriteToPreferences(InviteCodeActivity.this);
						myToast.showToast(InviteCodeActivity.this, "邀请码提交成功", 1500);
						InviteCodeActivity.this.setResult(RESULT_OK);
						InviteCodeActivity.this.finish();
					}
				} catch (JSONException e) {
					// Reply text that is not a JSON object ends up here; a generic error toast
					// shows and the screen stays open for another try.
					myToast.showToast(InviteCodeActivity.this, "提交错误", 1500);
				}
				
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(InviteCodeActivity.this, "网络不给力,请重试", 1500);
			}
		});
		
	}
	
	

}

/*
 * Lets a signed-in user change their password. The change button reads both fields and checks them
 * locally. It then posts them, with the stored Authorization header, to the password-update
 * endpoint. A JSON reply that has a "success" key wipes and saves the stored credentials, then
 * opens the login screen and closes this one. Any other reply, a parse error or a network failure
 * shows a failure toast and leaves the screen open.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class ChangePassword extends HRActivity implements View.OnClickListener{
	
	private String oldPassword;
	private String newPassword;
	private EditText edtOldPassword;
	private EditText edtNewPassword;
	private Button btnback, change_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.change_password);
		init();
	}
	

	
	private void init(){
		btnback = (Button) findViewById(R.id.changepassword_btnback);
		btnback.setOnClickListener(this);
		change_btn  =  (Button) findViewById(R.id.change_btn);
		change_btn.setOnClickListener(this);
		edtOldPassword = (EditText) findViewById(R.id.edt_oldPassword);
		edtNewPassword = (EditText) findViewById(R.id.edt_newPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepassword_btnback:
				finish();
			break;
		case R.id.change_btn:
			// The raw field text is passed on untrimmed. Trimming happens only inside the length
			// checks.
			oldPassword = edtOldPassword.getText().toString();
			newPassword = edtNewPassword.getText().toString();
			changePassword(oldPassword, newPassword);
			break;
		default:
			break;
		}
	}

	private void changePassword(String oldPassword, String newPassword) {
		final User user = User.getInstance(this);

		// The checks run in order and stop at the first hit: empty old password, then empty new
		// password, then a new password under 6 characters after trimming. The request is sent
		// only when all three pass.
		if(oldPassword.trim().length()==0){
			myToast.showToast(this, "原密码不能为空", 1000);
		}
        else if(newPassword.trim().length()==0){
        	myToast.showToast(this, "新密码不能为空", 1000);
		}
        else if(newPassword.trim().length()<6){
        	myToast.showToast(this, "密码不能低于6位数", 1000);
		}else{
                 showWait("正在提交...");
             	FinalHttp http = new FinalHttp();
        		// This request gets a 4000 ms timeout. A request that runs longer ends in
        		// onFailure, which shows the generic failure toast.
        		http.configTimeout(4000);
        		AjaxParams Params = new AjaxParams();
        		Params.put("oldPassword", oldPassword);
        		Params.put("newPassword", newPassword);
        		
        		// The token comes from the shared User instance and is read once, before the
        		// request starts.
        		http.addHeader("Authorization", user.Authorization);
                http.post(Util.GetApiURL(Consts.UserPasswordUpdate),Params,new AjaxCallBack<String>() {
        			public void onSuccess(String t) {
        				waitClose();
        				try {
        					JSONObject json = new JSONObject(t);
        					
        					// Only the presence of the key matters, not its value. Otherwise the
        					// body must hold error.message; if it doesn't, the JSON exception
        					// falls through to the generic failure toast below.
        					if (json.has("success")) {
            					myToast.showToast(ChangePassword.this, "修改密码成功请重新登陆 ", 1500);
        						// Credentials are cleared and written to preferences before
        						// showLogin runs.
        						user.UserName = "";
        						user.PassWord = "";
        						user.Authorization = "";
        						user.WriteToPreferences(ChangePassword.this);
        						waitClose();
        						showLogin();
        					} else {
                            	JSONObject error = json.getJSONObject("error");
        						myToast.showToast(ChangePassword.this, "修改密码失败:" + error.getString("message"), 1500);
        					}
        				} catch (Exception e) {
        					myToast.showToast(ChangePassword.this, "修改密码失败 ", 1500);
        				}
        			}
        
        			public void onFailure(Throwable t, int errorNo, String strMsg) {
        				waitClose();
        				myToast.showToast(ChangePassword.this, "修改密码失败 ", 1500);
        			}
        			
        		});
		}

	}

	/**
	 * Opens the login view in LOGOUT mode, then finishes so that Back does not return to this
	 * screen.
	 */
	private void showLogin() {
		Util.showLoginView(this,LoginActivity.LOGOUT);
		finish();
	}
}

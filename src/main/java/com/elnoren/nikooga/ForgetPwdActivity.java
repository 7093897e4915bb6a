/*
 * Resets a forgotten password by phone number. The user first requests a verification code through
 * the shared ValidateCode object, then submits the mobile number, the code and a new password. The
 * countdown callback set in initValidateCode keeps the get-code button disabled and shows the
 * remaining seconds, and re-enables it when the countdown finishes. onDestroy detaches that
 * callback. submit posts the form and closes the screen when the reply has no error.
 */
package com.elnoren.nikooga;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.elnoren.customclass.Util;
import com.elnoren.customclass.myCountDownTimer;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.msgpush.ValidateCode;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends HRActivity implements View.OnClickListener {

	private EditText mobileText,codeText,resetPassword;
	private Button nextbtn,backbtn,btngetCode;
	/**
	 * The last number read from the mobile field; each button click re-reads it before validating,
	 * and submit sends this value.
	 */
	private String mobileNo;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpasswordvalidate);
		initObject();
		initValidateCode();
	}

	private void initObject(){
		mobileText=(EditText) findViewById(R.id.tvforgetpswvalidate);
		codeText=(EditText) findViewById(R.id.forgetpswvalidate_edtcode);
		nextbtn=(Button) findViewById(R.id.forgetpswvalidate_btnvalidate);
		nextbtn.setOnClickListener(this);
		backbtn=(Button) findViewById(R.id.forgetpswvalidate_btnback);
		backbtn.setOnClickListener(this);
		btngetCode=(Button) findViewById(R.id.forgetpswvalidate_btngetcode);
		btngetCode.setOnClickListener(this);
		resetPassword=(EditText) findViewById(R.id.tvresetPassword);
		
	}
	private void initValidateCode() {
		ValidateCode.getObject(this).setCallBack(new myCountDownTimer.myCountDownTimerCallback(){

			@Override
			public void onFinish() {
				btngetCode.setText("获取验证码");
				btngetCode.setTextColor(Color.parseColor("#EA7BB5"));
				btngetCode.setEnabled(true);
			}

			@Override
			public void onTick(long millisUntilFinished) {
		        // The button is disabled on the first tick only; later ticks just update the text.
		        if (btngetCode.isEnabled()) {
		        	btngetCode.setEnabled(false);
		        	btngetCode.setTextColor(Color.GRAY);
		        }
				// Integer division drops the fraction: 59500 ms shows (59秒)重新获取.
				btngetCode.setText(String.format("(%1$d秒)重新获取", millisUntilFinished/1000));
			}
			
		});
	}
	@Override
	protected void onDestroy() {
		mobileText=null;
		codeText=null;
		resetPassword=null;
		nextbtn=null;
		backbtn=null;
		btngetCode=null;
		mobileNo=null;
		// Detaches this screen's callback from the shared ValidateCode object, since the button it
		// updates was just set to null.
		ValidateCode.getObject(this).setCallBack(null);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.forgetpswvalidate_btnback:
			finish();
			break;
		case R.id.forgetpswvalidate_btnvalidate://提交
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			String code=codeText.getText().toString();
			String password=resetPassword.getText().toString();
			mobileNo=mobileText.getText().toString();
			// Checks run in order: mobile format, non-empty code, at least 6 characters after
			// trimming, then Util.isPassword. The first failure shows a toast and stops. For
			// example, "  ab12" trims to 4 characters and is rejected. The untrimmed text is what
			// gets checked further and sent.
			if(!Util.isMobileNO(mobileNo)){
				myToast.showToast(this, "请输入正确的手机号码", 1500);
				break;
			}
			if(TextUtils.isEmpty(code))
			{
				myToast.showToast(this, "请输入验证码", 1500);
				break;
			}
			else if(password.trim().length()<6)
			{
				myToast.showToast(this, "密码不能少于6位", 1500);
				break;
			}
			else if(!Util.isPassword(password)){
				myToast.showToast(this, "密码只能是数字和字母", 1500);
				break;
			}
			else
			{
				submit(code,password);
			}
			break;
		case R.id.forgetpswvalidate_btngetcode:
			InputMethodManager im = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			mobileNo=mobileText.getText().toString();
			if(!Util.isMobileNO(mobileNo)){
				myToast.showToast(ForgetPwdActivity.this, "请输入正确的手机号码", 1500);
				break;
			}
			// Disabled right away so the button can't be tapped again before the first countdown
			// tick.
			btngetCode.setEnabled(false);
			btngetCode.setTextColor(Color.GRAY);
			ValidateCode.getObject(this).getVerificationCode(mobileNo);
			break;
		default:
			break;
		}
		
	}

	private void submit(String code,String password) {
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		http.configTimeout(5000);
		AjaxParams Params = new AjaxParams();
		Params.put("mobile",mobileNo);
		Params.put("password",password);//密码
		Params.put("code",code);//验证码
		Params.put("source", "2");
		// Sends mobile, password, code and a fixed source value to the reset endpoint.
		http.post(Util.GetApiURL("user/password/reset"), Params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							JSONObject json=new JSONObject(t);
							// Success is judged only by the absence of an "error" key in the
							// reply.
							if(!json.has("error"))
							{
								myToast.showToast(ForgetPwdActivity.this, "重置密码成功", 1500);
								finish();
							}
							else{
								String message=json.getJSONObject("error").getString("message");
								myToast.showToast(ForgetPwdActivity.this, message, 1500);
							}
						} catch (JSONException e) {
							// A reply that isn't valid JSON, or that lacks error.message, is
							// reported as a reset failure.
							myToast.showToast(ForgetPwdActivity.this, "重置密码失败", 1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						waitClose();
						myToast.showToast(ForgetPwdActivity.this, "重置密码失败", 1500);
					}
				});
	}
}

/*
 * Lets the user bind or change the mobile number on their account by requesting an SMS code and
 * then posting the number and code to the server. Getting a code locks the number field and the
 * button at once. A countdown callback registered on the shared ValidateCode object keeps them
 * locked and relabels the button on each tick, then unlocks both when it finishes; onDestroy
 * unregisters it. Confirm checks the field format, that a code was requested (mobileNo is set) and
 * that a code was typed, then submit routes to bindMobile. On a successful bind, afterBind saves
 * the user and either returns RESULT_OK or opens the care plan.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myCountDownTimer;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;
import com.elnoren.msgpush.ValidateCode;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateMobileActivity extends HRActivity{
	/**
	 * The action comes from the "action" intent extra, and a missing extra yields action_bind_user
	 * (see onCreate), not this field's initial value.
	 */
	static final int action_bind_skintest=0;//肤质测试前绑定
	static final int action_bind_user=1;//用户第一次帮顶
	static final int action_rebind_user=2;//用户更改了手机号
	private TextView tvTitle;
	private Button btngetCode,btnvalidate;
	private EditText edtMobile;
	private EditText edtCode;
	/**
	 * Set only when a get-code click passes the number check. The server receives this stored
	 * number, not whatever the field holds at confirm time.
	 */
	private String mobileNo="";
	private int action=action_bind_skintest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validatemobile);
		// Read before initObject because the title chosen there depends on the action.
		action=getIntent().getIntExtra("action", action_bind_user);
		initObject();
		initValidateCode();
	}
	
	@Override
	protected void onDestroy(){
		edtMobile=null;
		edtCode=null;
		btngetCode=null;
		btnvalidate=null;
		tvTitle=null;
		mobileNo=null;
		// Detaches the countdown callback so later ticks from the shared ValidateCode object no
		// longer reach this activity, whose views are nulled above.
		ValidateCode.getObject(this).setCallBack(null);
		super.onDestroy();
	}
	
	//初始化验证码，需要重置验证码的回调函数
	private void initValidateCode(){
		// Re-registered on each onCreate so the countdown drives this instance's views; with 59999
		// ms left, integer division shows "(59秒)重新获取".
		ValidateCode.getObject(ValidateMobileActivity.this).setCallBack(new myCountDownTimer.myCountDownTimerCallback() {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//倒计时回调
				if(btngetCode.isEnabled()){
					btngetCode.setEnabled(false);
					btngetCode.setTextColor(Color.GRAY);
				}
				if(edtMobile.isEnabled())
					edtMobile.setEnabled(false);
				btngetCode.setText(String.format("(%1$d秒)重新获取",millisUntilFinished / 1000));
			}
			
			@Override
			public void onFinish() {
				//倒计时结束回调
				btngetCode.setText("获取验证码");
				edtMobile.setEnabled(true);
				btngetCode.setTextColor(Color.parseColor("#EA7BB5"));
				btngetCode.setEnabled(true);
			}
		});
	}
	
	private void initObject(){
		tvTitle=(TextView)findViewById(R.id.validatemobile_tvtitle);
		btnvalidate=(Button)findViewById(R.id.validate_btnvalidate);
		btnvalidate.setOnClickListener(this);
		edtMobile=(EditText)findViewById(R.id.validate_edtmobile);
		edtCode=(EditText)findViewById(R.id.validate_edtcode);
		
		btngetCode=(Button)findViewById(R.id.validate_btngetcode);
		btngetCode.setOnClickListener(this);
		findViewById(R.id.validatemobile_btnback).setOnClickListener(this);
		
		String title="手机验证";
		String btnTitle="确认";
		// Only the rebind action changes the title; the button text is always "确认".
		switch(action){
		case action_bind_skintest:
			break;
		case action_rebind_user:
			title="更改手机号";
			break;
		default:
			break;
		}
		tvTitle.setText(title);
		btnvalidate.setText(btnTitle);
	}
	
	private void afterBind(){
		// Persists first, so the isTemp and bindMobileNo changes made in onSuccess are saved on
		// every branch.
		getCurrentUser().WriteToPreferences(ValidateMobileActivity.this);
		switch(action){
		case action_bind_skintest:
			showCarePlan();
			break;
		case action_bind_user:
		case action_rebind_user:
			setResult(RESULT_OK,null);
			finish();
			break;
		default:
			break;			
		}
	}
	
	//跳到护肤方案
	private void showCarePlan(){
		// Closes the skin-test screen through its static reference, closes this one, then starts
		// the plan in a new task.
		SkinTestActivity.mSkinTestActivity.finish();
		finish();
		Intent intent = new Intent(this, SkinCarePlanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void bindMobile(String code){
		final User user=User.getInstance(ValidateMobileActivity.this);
		// If the user is already bound and this is not a rebind, no request is sent: the same
		// number (compared case-insensitively) goes straight to afterBind, and a different one
		// only shows the dialog.
		if(!TextUtils.isEmpty(user.bindMobileNo)&&action!=action_rebind_user){
			//用户已经绑定过手机号了，如果该手机号和当前输入的手机号一样，直接跳过此界面往下走，否则提示一次此手机号已经存在
			if(user.bindMobileNo.equalsIgnoreCase(mobileNo)){
				afterBind();
			}else{
				MessageDialog.showMessage(this,"提示" , 
						"该手机号已被注册，请尝试用手机号登陆或修改密码？", 
						false, null);	
			}
		}else{
			showWait("正在提交...");
			FinalHttp http=new FinalHttp();
			// Requests that take longer than 5000 ms end in onFailure.
			http.configTimeout(5000);
			AjaxParams Params=new AjaxParams();
			Params.put("mobile", mobileNo);
			Params.put("code", code);
			Params.put("mobType", "1");
			
			http.addHeader("Authorization", user.Authorization);
			// A rebind posts to the reBind endpoint and every other action posts to Bind, with the
			// form fields mobile, code and mobType "1".
			http.post(Util.GetApiURL(action==action_rebind_user?Consts.reBind:Consts.Bind), Params,new AjaxCallBack<String>(){
				@Override
				public void onSuccess(String t) {
					waitClose();
					JSONObject json;
					try {
						json=new JSONObject(t);
						// Any response without an "error" key counts as success; the user is
						// marked non-temporary and given the number before afterBind writes it
						// out.
						if(!json.has("error")){
							user.isTemp=false;
							user.bindMobileNo=mobileNo;
							afterBind();
							myToast.showToast(ValidateMobileActivity.this, "绑定手机成功", 1500);
						}else{
							JSONObject error=json.getJSONObject("error");
							int errno=error.getInt("code");
							switch(errno){
							// Code 140 stores the number but leaves isTemp unchanged. Unlisted
							// codes fall to default and show nothing.
							case 140:
								//此手机号已经是当前用户的绑定的手机号
								user.bindMobileNo=mobileNo;
								myToast.showToast(ValidateMobileActivity.this, "绑定手机成功", 1500);
								afterBind();
								break;
							case 141://手机号被注册
							case 142://更改手机号时，尝试更改为现在的手机号 
								MessageDialog.showMessage(ValidateMobileActivity.this,"提示" , 
										"该手机号已被注册，请尝试用手机号登陆或修改密码？", 
										false, null);	
								break;
							case 144://验证码错误
								myToast.showToast(ValidateMobileActivity.this, "验证码错误",2000);
								break;
							default:
								break;
							}
						}
					} catch (JSONException e) {
						// A body that is not JSON, or an error without an integer "code", ends
						// here; the wait dialog was already closed above.
						myToast.showToast(ValidateMobileActivity.this, "绑定手机失败", 1500);
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg){
					waitClose();
					myToast.showToast(ValidateMobileActivity.this, "绑定手机失败"+"  ", 1500);
				}				
			});
		}
	}
	
	/**
	 * Only action_bind_user and action_rebind_user reach bindMobile.
	 */
	private void submit(String code){
		switch(action){
		case action_bind_skintest:
			break;
		case action_bind_user:
		case action_rebind_user:
			bindMobile(code);
			break;
		default:
			break;			
		}
	}
	
	@Override
	public void onClick(View v) {
		InputMethodManager imm; 
		switch(v.getId()){
		case R.id.validatemobile_btnback:
			finish();
			break;
		case R.id.validate_btngetcode:
			imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		    // Hides the keyboard before validating so the toast or the countdown stays visible.
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			mobileNo=edtMobile.getText().toString();
			// Locks the UI immediately instead of waiting for the first tick, then asks
			// ValidateCode to send the code to this number.
			if(Util.isMobileNO(mobileNo)){
				btngetCode.setEnabled(false);
				btngetCode.setTextColor(Color.GRAY);
				edtMobile.setEnabled(false);
				ValidateCode.getObject(ValidateMobileActivity.this).getVerificationCode(mobileNo);
			}else{
				myToast.showToast(ValidateMobileActivity.this, "请输入正确的手机号码", 1500);
			}
			break;
		case R.id.validate_btnvalidate:
			imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			// Checks the current field text, while the check below uses the stored mobileNo; an
			// empty mobileNo means no get-code click was ever accepted.
			if(!Util.isMobileNO(edtMobile.getText().toString())){
				myToast.showToast(ValidateMobileActivity.this, "请输入正确的手机号码", 1500);
				return;
			}
			if(TextUtils.isEmpty(mobileNo)){
				myToast.showToast(ValidateMobileActivity.this, "请先获取验证码", 1500);
				return;
			}
			String code=edtCode.getText().toString();
			if(TextUtils.isEmpty(code)){
				myToast.showToast(ValidateMobileActivity.this, "请输入验证码", 1500);
				return;
			}
			submit(code);			
			break;
		default:
			break;		
		}
	}
}

/*
 * Registers an account by phone number. The user requests an SMS verification code, fills in
 * password, code and an optional invite code, then submits. After a successful registration it
 * logs in at once and navigates according to the "style" extra. The verification countdown runs on
 * an object returned by ValidateCode.getObject. Its callback is installed in onCreate and removed
 * in onDestroy. A temporary current user is registered through a different endpoint with its
 * Authorization header.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.User;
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

public class RegistActivity extends HRActivity implements View.OnClickListener
{
	/**
	 * Values of the "style" intent extra: GO_SCHEME opens SkinCarePlanActivity after login, and
	 * any other value goes to the home screen.
	 */
	public static final int GO_HOME=0;
	public static final int GO_SCHEME=1;
	
	private EditText edtUser,edtPwd,edtcode,edtinvite;
	private Button btngetcode;
	private String mobileNo = "";
	private int style=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		
		// A missing extra gives 0, the GO_HOME path.
		style=getIntent().getIntExtra("style", 0);

		initObject();
		initValidateCode();
	}

	private void initObject()
	{
		edtUser = (EditText) findViewById(R.id.regist_edt_username);
		edtPwd = (EditText) findViewById(R.id.regist_edt_password);
		edtcode = (EditText) findViewById(R.id.regist_edt_code);
		btngetcode=(Button)findViewById(R.id.regist_btngetcode);
		edtinvite=(EditText)findViewById(R.id.regist_edt_invite);
		
		findViewById(R.id.regist_btnback).setOnClickListener(this);
		btngetcode.setOnClickListener(this);
		findViewById(R.id.regist_btn_regist).setOnClickListener(this);
	}
	
	private void initValidateCode()
	{
		// onTick shows whole remaining seconds, e.g. 59500 ms shows 59; onFinish undoes the
		// locking done in getCode.
		ValidateCode.getObject(this).setCallBack(new myCountDownTimer.myCountDownTimerCallback()
		{
			@Override
			public void onFinish()
			{
				btngetcode.setText("获取验证码");
				edtUser.setEnabled(true);
				btngetcode.setTextColor(Color.parseColor("#EA7BB5"));
				btngetcode.setEnabled(true);
			}
			
			@Override
			public void onTick(long millisUntilFinished)
			{
				btngetcode.setText(String.format("(%1$d秒)重新获取", millisUntilFinished / 1000));
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		edtUser=null;edtPwd=null;edtcode=null;edtinvite=null;
		btngetcode=null;mobileNo=null;
		// Needed alongside the nulling above, because the callbacks dereference btngetcode and
		// edtUser.
		ValidateCode.getObject(this).setCallBack(null);
		super.onDestroy();
	}
	
	/**
	 * Checks run in order and only the first failure is shown; returns true only when every check
	 * passes. The text is checked untrimmed, while regUser sends trimmed values.
	 */
	private boolean checkData()
	{
		boolean isOK=false;
		String user = edtUser.getText().toString();
		String pwd = edtPwd.getText().toString();
		String code = edtcode.getText().toString();

		if (!Util.isMobileNO(user))
			myToast.showToast(this, "请输入正确的手机号码", 1500);
		else if(pwd.length()<6)
			myToast.showToast(this, "密码不能少于6位", 1500);
		else if(!Util.isPassword(pwd))
			myToast.showToast(this, "密码只能是数字或字母", 1500);
		else if(TextUtils.isEmpty(code))
			myToast.showToast(this, "请先获取验证码", 1500);
		else
			isOK=true;
		return isOK;
	}

	private void regUser()
	{
		showWait("正在提交...");
		final String user = edtUser.getText().toString().trim();
		final String pwd = edtPwd.getText().toString().trim();
		String code = edtcode.getText().toString().trim();
		String invCode = edtinvite.getText().toString().trim();
		String url;

		FinalHttp http = new FinalHttp();
		AjaxParams Params = new AjaxParams();
		// The invite code is sent only when the field is non-empty.
		if (!TextUtils.isEmpty(invCode))
			Params.put("invCode", invCode);
		Params.put("userName", user);
		Params.put("password", pwd);
		Params.put("source","2");
		
		// A temporary current user goes to the Official endpoint with its Authorization header; no
		// user or a regular user uses the normal registration endpoint.
		if (User.isNull() || !getCurrentUser().isTemp)
			url = Consts.RegUserURL;
		else
		{
			url = Consts.Official;
			http.addHeader("Authorization", getCurrentUser().Authorization);
		}
		Params.put("code", code);
		
		String channel = Util.getChannelId(this);
		// Only a channel starting with "hrmy" is altered, e.g. "hrmy12" becomes "12"; replace
		// removes every occurrence, not just the prefix.
		if (channel.indexOf("hrmy") == 0)
			channel = channel.replace("hrmy", "");
		Params.put("reference", channel);
		
		http.post(Util.GetApiURL(url), Params,
				new AjaxCallBack<String>()
				{
					@Override
					public void onSuccess(String t)
					{	
						waitClose();
						try
						{
							waitClose();
							JSONObject json = new JSONObject(t);
							// An "error" object marks failure: codes 100, 141 and 150 mean the
							// number is already registered, 144 a wrong verification code, 158 a
							// wrong invite code, and any other code a generic failure.
							if (json.has("error"))
							{
								JSONObject error = json.getJSONObject("error");
								switch (error.getInt("code"))
								{
									case 100:
									case 141:
									case 150:
										myToast.showToast(RegistActivity.this, "该手机号已注册，请尝试使用手机号登陆或更改密码", 1500);
										break;
									case 144:
										myToast.showToast(RegistActivity.this, "验证码错误", 1500);
										break;
									case 158:
										myToast.showToast(RegistActivity.this, "邀请码错误", 1500);
										break;
									default:
										myToast.showToast(RegistActivity.this, "注册失败", 1500);
										break;
								}
							}
							else
							{
								myToast.showToast(RegistActivity.this, "注册成功，欢迎你的加入", 1500);
								showWait("正在登陆...");
								// Logs in with the same trimmed phone number and password that
								// were just registered.
								LoginTask task=new LoginTask(RegistActivity.this, false, new LoginTask.ResultCallback()
								{
									@Override
									public void onCompleted(Boolean sucess, String errorMsg)
									{
										waitClose();
										if(sucess)
										{
											switch (style)
											{
												case GO_SCHEME:
													Intent intent=new Intent(RegistActivity.this,SkinCarePlanActivity.class);
													intent.putExtra("style", 2);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
													finish();
													break;
												case GO_HOME:
												default:
													showHome();
													break;
											}
										}
										else
										{
											// A failed login clears the current user's name before
											// reporting the error.
											getCurrentUser().UserName="";
											myToast.showToast(RegistActivity.this, "登陆失败:"+errorMsg, 2000);
										}
									}
								});
								task.execute(user,pwd);
							}
						}
						catch (JSONException e)
						{
							myToast.showToast(RegistActivity.this, "注册失败", 1500);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg)
					{
						waitClose();
						myToast.showToast(RegistActivity.this, "注册失败：" + t.getMessage(),1500);
					}
				});
	}

	private void showHome()
	{
		Intent intent=new Intent(this,RemindActivity.class);
		// CLEAR_TOP brings an existing RemindActivity forward and removes activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private void getCode()
	{
		mobileNo = edtUser.getText().toString().trim();
		// Validation comes before locking the UI, so an invalid number leaves the button and field
		// enabled.
		if (Util.isMobileNO(mobileNo)==false)
		{
			myToast.showToast(this, "请输入正确的手机号", 1500);
			return;
		}
		
		btngetcode.setEnabled(false);
		btngetcode.setTextColor(Color.GRAY);
		edtUser.setEnabled(false);
		// The countdown callback set in initValidateCode later re-enables the button and phone
		// field.
		ValidateCode.getObject(this).getVerificationCode(mobileNo);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.regist_btnback:
				finish();
				break;
			case R.id.regist_btngetcode:
				getCode();
				break;
			case R.id.regist_btn_regist:
				// regUser runs only after checkData accepts the input.
				if(checkData())
					regUser();
				break;
			default:
				break;
		}
	}
}

/*
 * Signs a user in with a name and password, then routes by the launch style read from the intent's
 * style extra. The style decides whether the back button shows and where a successful login goes.
 * For SKINTEST_LOGIN it goes to the skin-care plan; otherwise it goes to the remind screen. The
 * style also sets which mode the register screen opens in. Credentials are trimmed and checked for
 * emptiness, then handed to LoginTask. Its callback closes the wait dialog and either navigates or
 * shows the error message.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

public class LoginActivity extends HRActivity {

	private EditText edtUser;
	private EditText edtPwd;
	private TextView tvregist;
	private TextView tvforgetPwd;
	private Button btnback;
	/**
	 * Launch mode from the intent, defaulting to 0. No constant has that value, so the default
	 * branches handle it the same way as CHANGE_ACCOUNT.
	 */
	private int style = 0;

	public static final int CHANGE_ACCOUNT = 1;
	public static final int LOGOUT = 2;
	public static final int SPLASH = 3;
	public static final int SKINTEST_LOGIN = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initObject();
		// Runs after initObject, so registering this activity as the listener here replaces the
		// anonymous register listener set there; register clicks therefore reach onClick.
		initOnClickListener();
	}

	private void initOnClickListener() {
		int[] objects = new int[] { R.id.login_btnlogin, R.id.login_tvregist,
				R.id.login_btnback };
		for (int resid : objects) {
			this.findViewById(resid).setOnClickListener(this);
		}
	}

	private void showRegistActivity(int style) {
		Intent intent = new Intent(this, RegistActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("style", style);
		startActivity(intent);
	}

	private void initObject() {
		this.style = this.getIntent().getIntExtra("style", 0);
		this.edtUser = (EditText) this.findViewById(R.id.login_edtuser);
		this.edtPwd = (EditText) this.findViewById(R.id.login_edtpwd);
		this.tvregist = (TextView) this.findViewById(R.id.login_tvregist);
		this.tvforgetPwd = (TextView) this
				.findViewById(R.id.login_tvforgetpassword);
		this.btnback = (Button) findViewById(R.id.login_btnback);
		this.findViewById(R.id.login_tvforgetpassword).setOnClickListener(this);

		switch (this.style) {
		case LOGOUT:
		case SPLASH:
			this.btnback.setVisibility(View.GONE);
			break;
		default:
			this.btnback.setVisibility(View.VISIBLE);
			tvregist.setVisibility(View.VISIBLE);
			this.tvregist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRegistActivity(RegistActivity.GO_HOME);
				}
			});
			break;
		}
	}

	private void showMain() {
		Intent intent = new Intent(LoginActivity.this, RemindActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With CLEAR_TOP, activities above an existing remind screen are removed. Finishing the
		// login screen afterwards means back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	private void login() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		// Both fields are trimmed before the empty check, so input made only of spaces counts as
		// empty.
		String user = edtUser.getText().toString().trim();
		String pwd = edtPwd.getText().toString().trim();

		if (user.length() == 0 || pwd.length() == 0) {
			myToast.showToast(this, "用户或密码不能为空", 1000);
			return;
		}
		this.showWait("正在登陆...");
		LoginTask lt = new LoginTask(this, false,
				new LoginTask.ResultCallback() {
					@Override
					public void onCompleted(Boolean sucess, String errorMsg) {
						waitClose();
						if (sucess) {
							switch (LoginActivity.this.style) {
							case SKINTEST_LOGIN:
								LoginActivity.this.showSkinSchemeView();
								break;
							default:
								showMain();
								break;
							}

						} else {
							myToast.showToast(LoginActivity.this, "登陆失败:"
									+ errorMsg, 15000);
						}
					}
				});
		// The two strings go to LoginTask in user, password order; the outcome arrives in the
		// callback above.
		lt.execute(new String[] { user, pwd });

	}

	private void showSkinSchemeView() {
		Intent intent = new Intent(this, SkinCarePlanActivity.class);
		intent.putExtra("style", 1);
		startActivity(intent);
		this.finish();
	}

	private void showForgetPwdView() {
		Intent intent = new Intent(this, ForgetPwdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btnback:
			this.finish();
			break;
		case R.id.login_btnlogin:
			this.login();
			break;
		case R.id.login_tvforgetpassword:
			this.showForgetPwdView();
			break;
		case R.id.login_tvregist:
			// In skin-test mode, register opens in scheme mode and this screen finishes. Otherwise
			// it opens in home mode and the login screen stays beneath it.
			switch (this.style) {
			case SKINTEST_LOGIN:
				this.showRegistActivity(RegistActivity.GO_SCHEME);
				this.finish();
				break;
			default:
				this.showRegistActivity(RegistActivity.GO_HOME);
				break;
			}
			break;
		}
	}

}

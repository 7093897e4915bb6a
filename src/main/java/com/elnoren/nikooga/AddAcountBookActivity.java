/*
 * Creates a new account book, or renames an existing one, through the server API, then mirrors the
 * change in the user database. A missing bookId in the launching intent means create mode;
 * otherwise the screen edits the name it was given. Both paths check the name, show a wait dialog
 * and post with the current user's Authorization header. On success they write the local
 * AccountBook row, set the needRefresh flags of AccountBookActivity and MyAccountActivity, and
 * finish.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountBook;
import com.elnoren.loader.HRActivity;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAcountBookActivity extends HRActivity {
	private boolean isInsert = true;
	private String bookId;
	private String bookName;
	private EditText add_accountbook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addaccount_book);
		bookId = getIntent().getStringExtra("bookId");
		bookName = getIntent().getStringExtra("bookName");
		isInsert = TextUtils.isEmpty(bookId);
		initObject();
	}

	private void initObject() {
		findViewById(R.id.add_accountbook_btnback).setOnClickListener(this);
		add_accountbook = (EditText) findViewById(R.id.add_accountbook_edit);
		findViewById(R.id.add_accountbook_btn).setOnClickListener(this);
		TextView titletv = (TextView) findViewById(R.id.add_accountbook_tvtitle);
		titletv.setText(isInsert ? "添加账本" : "修改账本名称");
		// Prefills the current name and puts the cursor after its last character.
		if (!TextUtils.isEmpty(bookName)) {
			add_accountbook.setText(bookName);
			add_accountbook.setSelection(bookName.length());
		}
	}

	/**
	 * Saves the id and name the server returned, not the typed text, under the current user, so
	 * the local row matches the server's record.
	 */
	private void onAddSuccess(String idstr, String name) {
		AccountBook accountBook = new AccountBook();
		accountBook.setIdStr(idstr);
		accountBook.setName(name);
		accountBook.setUserId(getCurrentUser().IDStr);
		getUserDb().save(accountBook);
		AccountBookActivity.needRefresh = true;
		MyAccountActivity.needRefresh = true;
		finish();
	}

	/**
	 * Empty input stops with a toast before any request; a name of only spaces is not empty and is
	 * sent.
	 */
	private void saveAccountBook() {
		bookName = add_accountbook.getText().toString();
		if (TextUtils.isEmpty(bookName)) {
			myToast.showToast(this, "账本名不能为空", 1500);
		} else {
			showWait("正在创建账本...");
			FinalHttp http = new FinalHttp();
			http.configTimeout(5000);
			AjaxParams params = new AjaxParams();
			params.put("name", bookName);
			http.addHeader("Authorization", getCurrentUser().Authorization);
			http.post(Util.GetApiURL(Consts.AccountCreateURL), params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							// The wait dialog closes before parsing, so it goes away whatever the
							// body holds. A body without idStr shows no message and leaves the
							// screen open.
							waitClose();
							try {
								JSONObject jsonObj = new JSONObject(t);
								if (jsonObj.has("idStr")) {
									onAddSuccess(jsonObj.getString("idStr"), jsonObj.getString("name"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								myToast.showToast(AddAcountBookActivity.this,
										"创建账本失败", 1500);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							myToast.showToast(AddAcountBookActivity.this,
									"创建账本失败，请检查网络设置", 1500);
							waitClose();
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.add_accountbook_btnback:
			finish();
			break;
		case R.id.add_accountbook_btn:
			if (isInsert) {
				saveAccountBook();
			} else {
				saveEditAccountBook();
			}
			break;
		}
	}

	/**
	 * Returns the new name to the caller as bookName, then renames the first local book with this
	 * idStr. If none exists locally, only the result and refresh flags take effect.
	 */
	private void onEditSuccess() {
		Intent intent = new Intent();
		intent.putExtra("bookName", bookName);
		setResult(RESULT_OK, intent);

		FinalDb db = getUserDb();
		List<AccountBook> books = db.findAllByWhere(AccountBook.class,
				String.format("idStr=%1$s",
						DatabaseUtils.sqlEscapeString(String.valueOf(bookId))));
		if (books != null && books.size() > 0) {
			AccountBook book = books.get(0);
			book.setName(bookName);
			db.update(book);
		}
		AccountBookActivity.needRefresh = true;
		MyAccountActivity.needRefresh = true;
		finish();
	}

	/**
	 * Sends both id and new name. The reply is expected to carry success true, or else an error
	 * object whose message is shown.
	 */
	private void saveEditAccountBook() {
		bookName = add_accountbook.getText().toString();
		if (TextUtils.isEmpty(bookName)) {
			myToast.showToast(this, "账本名不能为空", 1500);
		} else {
			showWait("正在提交...");
			FinalHttp http = new FinalHttp();
			http.configTimeout(5000);
			AjaxParams params = new AjaxParams();
			params.put("id", bookId);
			params.put("name", bookName);
			http.addHeader("Authorization", getCurrentUser().Authorization);
			http.post(Util.GetApiURL(Consts.AccountUpdatURL), params,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							waitClose();
							try {
								JSONObject jsonObj = new JSONObject(t);
								if (jsonObj.has("success")
										&& jsonObj.getBoolean("success")) {
									onEditSuccess();
								} else {
									// A reply with neither success true nor an error object throws
									// JSONException here, which leads to the generic edit-failure
									// toast.
									JSONObject jsonError = jsonObj
											.getJSONObject("error");
									myToast.showToast(
											AddAcountBookActivity.this,
											jsonError.getString("message"), 1500);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								myToast.showToast(AddAcountBookActivity.this,
										"编辑账本失败", 1500);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							myToast.showToast(AddAcountBookActivity.this,
									"编辑账本失败，请检查网络设置", 1500);
							waitClose();
						}
					});
		}
	}
}

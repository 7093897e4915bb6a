/*
 * Collects a member name for one account book, registers it with the server, then stores the
 * returned record in the per-user local database. A save click checks the field and calls
 * savemember, which posts the book id and name asynchronously. Only a success reply carrying idStr
 * writes the row, raises EditMemberActivity.needRefresh and closes the screen; a failure only
 * logs.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountMember;
import com.elnoren.loader.HRActivity;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends HRActivity implements View.OnClickListener {

	private EditText memberEdit;
	private String bookIDStr;
	/**
	 * Set from the field on each save click. The success callback reads this field rather than the
	 * EditText, so it stores the name that was actually posted.
	 */
	private String memberName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		memberEdit = (EditText)findViewById(R.id.addmember_edit);
		findViewById(R.id.addmember_save).setOnClickListener(this);
		findViewById(R.id.add_member_btnback).setOnClickListener(this);
		//仅有book的IDStr
		bookIDStr = getIntent().getStringExtra("bookId");
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.add_member_btnback:
			memberEdit.setEnabled(false);
			finish();
			break;
		case R.id.addmember_save:
			memberName = memberEdit.getText().toString();
			// An empty or null name stops here with a toast, so no request is sent.
			if (TextUtils.isEmpty(memberName)) {
				myToast.showToast(this, "请先填写成员名称", 1500);
				return;
			}
			savemember();
			break;
		default:
			break;
		}
	}
	
	//保存成员
	private void savemember() {
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		//设置网络超时时间为5秒
		http.configTimeout(5000);
		
		AjaxParams Params = new AjaxParams();
		Params.put("book", bookIDStr);
		Params.put("name", memberName);
		
		// Authenticates the request with the current user's Authorization value from the base
		// activity.
		http.addHeader("Authorization", getCurrentUser().Authorization);
		
    	http.post(Consts.HttpHostName2 + Consts.ApiUrl + "account/member/create", Params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				waitClose();
				try {
					JSONObject jsonObj = new JSONObject(t);
					// A reply without idStr counts as not created: nothing is saved and the screen
					// stays open with no message.
					if (jsonObj.has("idStr")) {
						FinalDb db = getUserDb();
						AccountMember member = new AccountMember();
						member.setIdStr(jsonObj.getString("idStr"));
						member.setBook_id(bookIDStr);
						member.setName(memberName);
						// Both id and idStr come from the server reply; the book id is the one
						// this screen was opened with.
						member.setId(jsonObj.getInt("id"));
						db.save(member);
						
						memberEdit.setEnabled(false);
						// Static flag for EditMemberActivity to read; it is set only after the
						// local save succeeds.
						EditMemberActivity.needRefresh = true;
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				super.onFailure(t, errorNo, strMsg);
				Log.i("tag", strMsg);
			}
    	});
	}
}

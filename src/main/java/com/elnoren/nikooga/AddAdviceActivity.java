/*
 * Lets the user submit a complaint or suggestion under a category. initObject loads the categories
 * from the base database ordered by ord and preselects the first. A dialog lists them by name for
 * re-selection. Submit needs more than ten characters of trimmed text, then posts category and
 * content with the Authorization header, and the screen closes on a success reply.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AdviceCategory;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投诉建议
 */
public class AddAdviceActivity extends HRActivity {
	private List<AdviceCategory> categories;
	/**
	 * Stays 0 when no categories were loaded.
	 */
	private int categoryId = 0;
	private TextView tvCategory;
	private EditText edtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_advice);
		initObject();
	}

	private void submitAdvice(String content) {
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		AjaxParams p = new AjaxParams();
		// Any id below 1 is sent as 1, so with an empty category table the 0 above goes out as 1.
		p.put("category", "" + (categoryId >= 1 ? categoryId : 1));
		p.put("content", content);
		http.addHeader("Authorization", getCurrentUser().Authorization);
		http.post(Util.GetApiURL("advice/create"), p,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							// A reply without success true must hold an error object with a
							// message; otherwise JSONException shows the generic failure toast.
							JSONObject json = new JSONObject(t);
							if (json.has("success")
									&& json.getBoolean("success")) {
								myToast.showToast(AddAdviceActivity.this, "提交成功,感谢您的参与");
								finish();
							} else {
								JSONObject error = json.getJSONObject("error");
								myToast.showToast(AddAdviceActivity.this,
										error.getString("message"));
							}
						} catch (JSONException e) {
							myToast.showToast(AddAdviceActivity.this, "提交失败");
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						waitClose();
						myToast.showToast(AddAdviceActivity.this, "提交失败");
					}
				});
	}

	private void initObject() {
		findViewById(R.id.advice_btnback).setOnClickListener(this);
		findViewById(R.id.advice_sumbit).setOnClickListener(this);
		edtContent = (EditText) findViewById(R.id.advice_edtcontent);
		tvCategory = (TextView) findViewById(R.id.advice_tvcategory);
		tvCategory.setOnClickListener(this);
		categories = getBaseDb().findAll(AdviceCategory.class, "ord");
		if (categories != null && categories.size() > 0) {
			AdviceCategory category = categories.get(0);
			categoryId = category.getId();
			tvCategory.setText(category.getName());
		}
	}

	private void selectAdviceCategory() {
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		if (categories != null && categories.size() > 0) {
			for (AdviceCategory category : categories) {
				// Items are added in list order, so the clicked position in onItemClick indexes
				// straight back into categories.
				items.add(new AskDlgItem(category.getName(), 0));
			}
		}
		final AskDialog mDlg = new AskDialog(AddAdviceActivity.this, items, 0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDlg.dismiss();
				AdviceCategory category = categories.get(position);
				categoryId = category.getId();
				tvCategory.setText(category.getName());
			}
		});
		mDlg.setGravity(Gravity.CENTER);
		mDlg.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advice_btnback:
			finish();
			break;
		case R.id.advice_tvcategory:
			selectAdviceCategory();
			break;
		case R.id.advice_sumbit:
			String content = edtContent.getText().toString().trim();
			// The check rejects lengths up to and including ten: a trimmed text of 10 characters
			// fails and 11 passes.
			if (TextUtils.isEmpty(content) || content.length() <= 10) {
				myToast.showToast(AddAdviceActivity.this, "内容不能少于10个字符");
			} else {
				submitAdvice(content);
			}
			break;
		}
	}
}

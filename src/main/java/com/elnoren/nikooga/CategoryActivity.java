/*
 * Lets the user fill in the survey for one of four follow categories (baby, pregnancy, beauty,
 * weight), then saves it to the server and opens that category's post list. The category number
 * from the intent picks which panel is shown. Edits go into tempUser, a copy of the current user's
 * fields, and only replace the current user after the server accepts the update in
 * sumbitUserConfigTask. On success the task also reloads recommended posts and notices and saves
 * the user to preferences, and then the screen broadcasts the change, opens PostListActivity and
 * finishes. Skipping instead remembers a per-category flag that hides the skip button on later
 * visits.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.DatePickerDialog;
import com.elnoren.dialog.NumberPickerDialog;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 孕育、减肥等问题调查界面
 * 
 */
public class CategoryActivity extends HRActivity {
	/**
	 * Holds every value edited on this screen. The current user changes only after a successful
	 * submit, so leaving early discards the edits.
	 */
	private User tempUser = new User();
	/**
	 * Category values 1 to 4 match the INDEX_ constants below and are what checkData switches on
	 * and what is sent and added to followCategory.
	 */
	private int category = -1;
	private String title = "";
	/**
	 * Indexed by the stored gender values: 0 and 2 both show 女, and 1 shows 男.
	 */
	private String[] gendertext = new String[] { "女", "男", "女" };

	final int INDEX_YUER = 1;
	final int INDEX_YUNQI = 2;
	final int INDEX_MEIRONG = 3;
	final int INDEX_JIANFEI = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		initIntent();
		initObject();
	}

	private void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			title = intent.getStringExtra("title");
			// With no extra, category stays -1, and initObject then clamps it to 1.
			category = intent.getIntExtra("category", -1);
		}

	}

	private void initObject() {
		
		int viewId[] = new int[] { R.id.categoty_yuer, R.id.categoty_yunqi,
				R.id.categoty_meirong, R.id.categoty_jianfei };
		// The category is clamped to 1..4 so it can index viewId, for example 0 becomes 1 and 7
		// becomes 4. The chosen value is also what gets submitted.
		if (category < 1) {
			category = 1;
		}
		if(category>4)
		{
			category=4;
		}
		int childIndex = category-1;
		findViewById(viewId[childIndex]).setVisibility(View.VISIBLE);
		User user = getCurrentUser();
		tempUser.followCategory = user.followCategory;
		tempUser.skinProblem = user.skinProblem;
		tempUser.babyBirthday = user.babyBirthday;
		tempUser.babyGender = user.babyGender;
		tempUser.dueDate = user.dueDate;
		tempUser.weight = user.weight;
		tempUser.height = user.height;
		tempUser.gender = user.gender;
		tempUser.birthday = user.birthday;
		
		((TextView) findViewById(R.id.category_tvtitle)).setText(title);
		findViewById(R.id.category_tvok).setOnClickListener(this);
		findViewById(R.id.category_btnback).setOnClickListener(this);
		
		// The flag is written when the user taps skip, and from then on the skip button is hidden
		// for this category.
		boolean isIgnore=MySharedPreferences.getInstance(this).contains("ignoreCategory"+category);
		View skipView=findViewById(R.id.category_tvnext);
		skipView.setOnClickListener(this);
		if(isIgnore)
		{
			skipView.setVisibility(View.GONE);
		}
		
		EditText edtduedate = (EditText) findViewById(R.id.category_edtduedate);
		edtduedate.setText(tempUser.dueDate);
		edtduedate.setOnClickListener(this);

		EditText edtheight = (EditText) findViewById(R.id.category_edtheight);
		edtheight.setText("" + tempUser.height);
		edtheight.setOnClickListener(this);

		EditText edtweight = (EditText) findViewById(R.id.category_edtweight);
		edtweight.setText("" + tempUser.weight);
		edtweight.setOnClickListener(this);

		EditText edtgender = (EditText) findViewById(R.id.category_gender);
		edtgender.setText(gendertext[tempUser.gender]);
		edtgender.setOnClickListener(this);

		EditText edtbabybirthday = (EditText) findViewById(R.id.category_edtbabybirthday);
		edtbabybirthday.setText(tempUser.babyBirthday);
		edtbabybirthday.setOnClickListener(this);

		EditText edtbabygender = (EditText) findViewById(R.id.category_edtbabygender);
		edtbabygender.setText(gendertext[tempUser.babyGender]);
		edtbabygender.setOnClickListener(this);

		int cbID[] = new int[] { R.id.category_cbheitou, R.id.category_cbmeibai,
				R.id.category_cbqudou, R.id.category_cbguomin, R.id.category_cbbandian };
		for (int i : cbID) {
			CheckBox cb = (CheckBox) findViewById(i);
			cb.setOnClickListener(this);
			// Each check box's tag holds its numeric skin problem value, so the box starts checked
			// when tempUser.skinProblem contains that value.
			cb.setChecked(containsProblem(Integer.parseInt((String)cb.getTag())));
		}

		EditText edtgender2 = (EditText) findViewById(R.id.category_gender2);
		edtgender2.setText(gendertext[tempUser.gender]);
		edtgender2.setOnClickListener(this);
	}

	/**
	 * 判断tempUser.skinProblem里面是否包含value
	 * @param value
	 * @return
	 */
	private boolean containsProblem(int value) {
		if (tempUser.skinProblem != null) {
			for (int i : tempUser.skinProblem) {
				if (i == value)
					return true;
			}
		}
		return false;
	}

	/**
	 * 字符串时间转换成int[]
	 * @param strDate
	 * @return int[]  year,month,date
	 */
	private int[] dateStrtoArray(String strDate) {
		// Defaults to today, with a month from 1 to 12 because Calendar.MONTH counts from 0. These
		// values are returned unchanged when the string is empty.
		int d[] = new int[3];
		Calendar cal = Calendar.getInstance();
		d[0] = cal.get(Calendar.YEAR);
		d[1] = cal.get(Calendar.MONTH) + 1;
		d[2] = cal.get(Calendar.DAY_OF_MONTH);
		if (TextUtils.isEmpty(strDate)) {
			return d;
		}
		try {
			// Expects "yyyy-MM-dd" at fixed positions. If a part is not a number, the parts
			// already read keep their parsed values and the rest stay at today's.
			d[0] = Integer.parseInt(strDate.substring(0, 4));
			d[1] = Integer.parseInt(strDate.substring(5, 7));
			d[2] = Integer.parseInt(strDate.substring(8, 10));
		} catch (NumberFormatException e) {

		}
		return d;
	}

	/**
	 * 出生日期检查
	 * @param babyBirthday
	 * @return
	 */
	private boolean checkbabyBirthday(int[] babyBirthday) {
		Calendar today = Calendar.getInstance();
		//仅仅只需要年月日，所以屏蔽时分秒来判断
		Util.clearCalendarTime(today);
		Calendar picked = Calendar.getInstance();
		// clear() removes the time fields so that, together with the cleared time of today, only
		// dates are compared. The callback's result holds the year at index 1, the month counting
		// from 1 at index 2 and the day at index 3.
		picked.clear();
		picked.set(babyBirthday[1], babyBirthday[2] - 1, babyBirthday[3]);
		//选择宝宝的出生日期只能在今天或者和今天之前的日期
		if (picked.after(today)) {
			return false;
		}
		return true;
	}

	/**
	 * 预产期检查
	 * @param dueDate
	 * @return
	 */
	private boolean checkdueDate(int[] dueDate) {
		Calendar today = Calendar.getInstance();
		//仅仅只需要年月日，所以屏蔽时分秒来判断
		Util.clearCalendarTime(today);
		Calendar picked = Calendar.getInstance();
		picked.clear();
		picked.set(dueDate[1], dueDate[2] - 1, dueDate[3]);
		//预产期只能选择今天之后的日期，和10个月内的日期
		if (picked.before(today)) {
			return false;
		}
		// This moves today forward by 280 days (ten 28-day months), so a due date exactly 280 days
		// ahead passes and one 281 days ahead fails.
		today.add(Calendar.DAY_OF_MONTH, 10*28);
		if (picked.after(today)) {
			return false;
		}
		return true;
	}

	/**
	 * 判断id对应的checkbox是否被选中
	 * @param id
	 * @return
	 */
	private boolean isChecked(int id) {
		CheckBox cb = (CheckBox) findViewById(id);
		return cb.isChecked();
	}

	/**
	 * 检查数据
	 * @return
	 */
	private boolean checkData() {
		// Each case checks only the fields of the panel being shown.
		switch (category) {
		case INDEX_YUER: {
			EditText edtbabybirthday = (EditText) findViewById(R.id.category_edtbabybirthday);
			if (TextUtils.isEmpty(edtbabybirthday.getText())) {
				myToast.showToast(this, "请选择宝宝日期", 1500);
				return false;
			}
			break;
		}
		case INDEX_YUNQI: {
			EditText edtduedate = (EditText) findViewById(R.id.category_edtduedate);
			if (TextUtils.isEmpty(edtduedate.getText())) {
				myToast.showToast(this, "请选择预产期", 1500);
				return false;
			}
			break;
		}
		case INDEX_MEIRONG: {
			boolean ischecked = false;
			if (isChecked(R.id.category_cbbandian)
					|| isChecked(R.id.category_cbheitou)
					|| isChecked(R.id.category_cbqudou)
					|| isChecked(R.id.category_cbmeibai)
					|| isChecked(R.id.category_cbguomin)) {
				ischecked = true;
			}
			if (!ischecked) {
				myToast.showToast(this, "请选择皮肤问题", 1500);
				return false;
			}
			break;
		}
		case INDEX_JIANFEI:
			EditText edtheight = (EditText) findViewById(R.id.category_edtheight);
			//因为可能输入非数字
			try {
				// Empty or non-numeric text throws NumberFormatException and lands in the catch
				// below, while values of 0 or less get their own messages.
				int height = Integer.parseInt(edtheight.getText().toString());
				if (height <= 0) {
					myToast.showToast(this, "请选择身高", 1500);
					return false;
				}
				EditText edtweight = (EditText) findViewById(R.id.category_edtweight);
				int weight = Integer.parseInt(edtweight.getText().toString());
				if (weight <= 0) {
					myToast.showToast(this, "请选择体重", 1500);
					return false;
				}
			} catch (NumberFormatException e) {
				myToast.showToast(this, "请选择身高和体重", 1500);
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * 创建皮肤问题选择
	 * @param value
	 */
	private void addSkinProblem(int value) {
		List<Integer> skinProblem = new ArrayList<Integer>();
		// A null skinProblem counts as empty, as in containsProblem. Adding a value already
		// present changes nothing.
		for (int i = 0; tempUser.skinProblem != null && i < tempUser.skinProblem.length; i++) {
			skinProblem.add(tempUser.skinProblem[i]);
		}
		if (skinProblem.contains(value) == false) {
			skinProblem.add(value);
		}
		tempUser.skinProblem = new int[skinProblem.size()];
		for (int i = 0; i < skinProblem.size(); i++) {
			tempUser.skinProblem[i] = skinProblem.get(i);
		}
	}

	/**
	 * 删除皮肤问题选择
	 * @param value
	 */
	private void removeSkinProblem(Integer value) {
		// Builds a new array without the value. An absent value leaves the contents as they were.
		List<Integer> skinProblem = new ArrayList<Integer>();
		for (int i = 0; i < tempUser.skinProblem.length; i++) {
			skinProblem.add(tempUser.skinProblem[i]);
		}
		if (skinProblem.contains(value)) {
			// value is an Integer, so this calls remove(Object) and removes the matching element,
			// not the element at that index.
			skinProblem.remove(value);
		}
		tempUser.skinProblem = new int[skinProblem.size()];
		for (int i = 0; i < skinProblem.size(); i++) {
			tempUser.skinProblem[i] = skinProblem.get(i);
		}
	}

	private void addCategory() {
		// Adds the current category if absent, so submitting twice does not duplicate it in
		// followCategory.
		List<Integer> followCategory = Util.intArrayToList(tempUser.followCategory);
		if (followCategory.contains(category) == false) {
			followCategory.add(category);
		}
		tempUser.followCategory = new int[followCategory.size()];
		for (int i = 0; i < followCategory.size(); i++) {
			tempUser.followCategory[i] = followCategory.get(i);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.category_btnback:
			finish();
			break;
		case R.id.category_edtbabygender:
			// The toggle maps 1 to 0 and any other value to 1, so a stored 2 becomes 1.
			tempUser.babyGender = tempUser.babyGender == 1 ? 0 : 1;
			((EditText) v).setText(gendertext[tempUser.babyGender]);
			break;
		case R.id.category_edtbabybirthday:
			int[] babybirthday = dateStrtoArray(tempUser.babyBirthday);
			Calendar cal=Calendar.getInstance();
			int year=cal.get(Calendar.YEAR);
			// The current year and the year ten years earlier are passed as the two year
			// arguments. A cancelled dialog leaves tempUser and the field unchanged.
			DatePickerDialog.showCategoryDialog(this, babybirthday, false, false, false,year, year-10, new DatePickerDialog.DatePickerDialogCallback() {

				@Override
				public void onResult(boolean isCancelled, int[] results) {
					if(isCancelled)
					{
						return;
					}
					if (checkbabyBirthday(results)) {
						// The month and day are padded to two digits so the string keeps the fixed
						// positions that dateStrtoArray reads.
						tempUser.babyBirthday = results[1]+"-"+Util.int2String(results[2], 2)+"-"+Util.int2String(results[3], 2);
						((EditText) v).setText(tempUser.babyBirthday);
					} else {
						myToast.showToast(CategoryActivity.this, "宝宝还没出生？请选择个正确的日期吧", 1500);
					}
					
				}
			});
			break;
		case R.id.category_edtduedate:
			int[] duedate = dateStrtoArray(tempUser.dueDate);
			cal=Calendar.getInstance();
			year=cal.get(Calendar.YEAR);
			// Next year and the current year are passed as the two year arguments. checkdueDate
			// then limits the choice to the 280-day window.
			DatePickerDialog.showCategoryDialog(this, duedate, false, false, false, year+1,year, new DatePickerDialog.DatePickerDialogCallback() {
				
				@Override
				public void onResult(boolean isCancelled, int[] results) {
					if(isCancelled)
					{
						return;
					}
					if (checkdueDate(results)) {
						tempUser.dueDate =results[1]+"-"+Util.int2String(results[2], 2)+"-"+Util.int2String(results[3], 2);
						((EditText) v).setText(tempUser.dueDate);
					} else {
						myToast.showToast(CategoryActivity.this, "只能选择十个月之内的日期", 1500);
					}
					
				}
			});
			break;
		case R.id.category_edtheight:
			NumberPickerDialog.showDialog(this, "身高(单位:厘米)", tempUser.height, new NumberPickerDialog.NumberPickerCallback() {
				
				@Override
				public void onResult(boolean isCancelled, int results) {
					if(isCancelled)
					{
						return;
					}
					// The number picked is stored directly, and checkData later rejects values of
					// 0 or less.
					tempUser.height=results;
					((EditText) v).setText(""+tempUser.height);
				}
			});
			break;
		case R.id.category_edtweight:
			 NumberPickerDialog.showDialog(this, "体重(单位:公斤)", tempUser.weight, new NumberPickerDialog.NumberPickerCallback() {
				
				@Override
				public void onResult(boolean isCancelled, int results) {
					if(isCancelled)
					{
						return;
					}
					tempUser.weight=results;
					((EditText) v).setText(""+tempUser.weight);
				}
			});
			break;
		case R.id.category_gender:
			tempUser.gender = tempUser.gender == 1 ? 0 : 1;
			((EditText) v).setText(gendertext[tempUser.gender]);
			break;
		case R.id.category_gender2:
			tempUser.gender = tempUser.gender == 1 ? 0 : 1;
			((EditText) v).setText(gendertext[tempUser.gender]);
			break;
		case R.id.category_cbheitou:
		case R.id.category_cbmeibai:
		case R.id.category_cbqudou:
		case R.id.category_cbguomin:
		case R.id.category_cbbandian:
			if (((CheckBox) v).isChecked()) {
				this.addSkinProblem(Integer.parseInt(v.getTag().toString()));
			} else {
				this.removeSkinProblem(Integer.parseInt(v.getTag().toString()));
			}
			break;
		case R.id.category_tvok:
			// The category is added to followCategory only after validation passes, and the wait
			// dialog stays open until onPostExecute closes it.
			if (checkData()) {
				addCategory();
				showWait("正在提交...");
				new sumbitUserConfigTask().execute();
			}
			break;
		case R.id.category_tvnext:
			
			MySharedPreferences.getInstance(this).
			edit().putBoolean("ignoreCategory"+category, true).commit();
			showForumView();
			finish();
			break;
		}
	}

	/**
	 * 显示Baby妈圈或者准妈妈圈或者美容圈或者
	 */
	private void showForumView() {
		Intent intent = new Intent(CategoryActivity.this, PostListActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is set on the post list intent, and this screen finishes right
		// after starting it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("category", category);
		CategoryActivity.this.startActivity(intent);
	}

	private class sumbitUserConfigTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written only on the background thread and read in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		private boolean saved = false;

		@Override
		protected Void doInBackground(Void... params) {
			User mcurrentuser = getCurrentUser();
			AjaxParams Params = new AjaxParams();
			FinalHttp finalhttp = new FinalHttp();
			// Every field of tempUser is sent, not just those of the shown category, so the server
			// receives the full survey state.
			String newfollowCategory = Util.intArrayToString(tempUser.followCategory);
			
			finalhttp.addHeader("Authorization", mcurrentuser.Authorization);
			
			Params.put("followCategory", newfollowCategory);
			Params.put("skinProblemValue",
					Util.intArrayToString(tempUser.skinProblem));
			Params.put("babyBirthday", tempUser.babyBirthday);
			Params.put("babyGender", "" + tempUser.babyGender);
			Params.put("dueDate", tempUser.dueDate);
			Params.put("weight", "" + tempUser.weight);
			Params.put("height", "" + tempUser.height);
			Params.put("gender", "" + tempUser.gender);
			Params.put("birthday", "" + tempUser.birthday);
			

			// postSync blocks this background thread until the request finishes. A null result
			// counts as failure.
			String mresult = (String) finalhttp.postSync(Util.GetApiURL(Consts.UserUpdate), Params);

			if (mresult != null) {
				try {
					JSONObject json = new JSONObject(mresult);
					// With an "error" key, a null result or unparsable JSON, the stored user is
					// left unchanged. onPostExecute then closes the wait and stays on this screen.
					if (json.has("error")) {
					} else {
						mcurrentuser.followCategory = tempUser.followCategory;
						mcurrentuser.skinProblem = tempUser.skinProblem;
						mcurrentuser.babyBirthday = tempUser.babyBirthday;
						mcurrentuser.babyGender = tempUser.babyGender;
						mcurrentuser.dueDate = tempUser.dueDate;
						mcurrentuser.weight = tempUser.weight;
						mcurrentuser.height = tempUser.height;
						mcurrentuser.gender = tempUser.gender;
						mcurrentuser.birthday = tempUser.birthday;

						// Runs only after the server accepts the update, and it too makes blocking
						// requests on this background thread before the user is written to
						// preferences.
						getPostAndNoticeData();
						mcurrentuser.WriteToPreferences(CategoryActivity.this);
						saved = true;
					}
				} catch (JSONException e) {

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			waitClose();
			if (!saved) {
				myToast.showToast(CategoryActivity.this, "提交失败", 1500);
				return;
			}
			// Sent only after a successful save, so receivers see the updated user.
			Intent intent = new Intent("com.elnoren.nikooga.CATEGORYRECEIVER");
			sendBroadcast(intent);
			showForumView();
			finish();
		}

	}

	/**
	 * 获取推荐的帖子和公告数据，然后进行相应的处理
	 */
	private void getPostAndNoticeData() {

		// 获取帖子
		FinalHttp finalhttp = new FinalHttp();
		String mresult;
		// The same FinalHttp, with its Authorization header, is used for both requests below.
		finalhttp.addHeader("Authorization", getCurrentUser().Authorization);
		mresult = (String) finalhttp.getSync(Util.GetApiURL(Consts.RecommendPost));
		if (mresult != null) {
			JSONArray postarray;
			try {
				postarray = new JSONArray(mresult);
				// A response that is not a JSON array is printed and skipped, and the notices are
				// still fetched.
				getCurrentUser().jsonToPost(postarray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// 获取公告
		mresult = (String) finalhttp.getSync(Util.GetApiURL(Consts.NoticeListURL));
		// Fetched even when the posts request failed, since the two results are handled
		// separately.
		if (mresult != null) {
			JSONArray noticearray;
			try {
				noticearray = new JSONArray(mresult);
				getCurrentUser().jsonToNotices(noticearray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}

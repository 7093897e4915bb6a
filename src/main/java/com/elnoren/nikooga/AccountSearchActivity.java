/*
 * Lets the user pick a search filter (start date, end date, account category and member) and hands
 * it back to the calling activity. onCreate reads the current filter from the intent and moves the
 * end date back one day for display. initObject then renders the four rows: a placeholder with an
 * arrow icon when unset, or the value with a clear icon when set. Tapping a row opens a date
 * picker or a selection activity, whose category or member pick returns through onActivityResult.
 * doOk puts the non-empty fields into the result and moves the end date forward again.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountMember;
import com.elnoren.dialog.DatePickerDialog;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.loader.HRActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountSearchActivity extends HRActivity {
	private TextView tvStart;
	private TextView tvEnd;
	private TextView tvCategory;
	private TextView tvMember;
	/**
	 * Current filter values; getStringExtra gives null for a missing extra, and TextUtils.isEmpty
	 * treats null and empty string alike as unset.
	 */
	private String startDate = "";
	private String endDate = "";
	private String category = "";
	private String member = "";
	/**
	 * Placeholder shown for any unset field; the handlers test the stored values, never this text.
	 */
	private final String selStr = "请选择";
	/**
	 * Used for every date parse and format here, so all dates passed in or out must be in
	 * yyyy-MM-dd form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	private Drawable drawable_arrow;
	private Drawable drawable_clear;
	/**
	 * Forwarded unchanged to both selection screens.
	 */
	private String bookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_search);
		Intent intent = getIntent();
		startDate = intent.getStringExtra("startDate");
		endDate = intent.getStringExtra("endDate");
		// the caller's end is exclusive, the day after the one shown here (doOk adds that day back)
		try {
			// A null or unparseable end date throws inside the try and is left as received, so a
			// missing extra stays null and later shows the placeholder.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sdf.parse(endDate));
			calendar.add(Calendar.DATE, -1);
			endDate = sdf.format(calendar.getTime());
		} catch (Exception e) {
		}
		category = intent.getStringExtra("category");
		member = intent.getStringExtra("member");
		bookId = intent.getStringExtra("bookId");
		// Must run after the fields above are read, since it renders them.
		initObject();
	}

	@Override
	protected void onDestroy() {
		tvStart = null;
		tvEnd = null;
		tvCategory = null;
		tvMember = null;
		drawable_arrow = null;
		drawable_clear = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	/**
	 * Wraps the value as a quoted SQL literal with inner quotes escaped. String.valueOf turns a
	 * null id into the text null before quoting.
	 */
	private static String quoteSql(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns the name only when exactly one category row has this idStr. No match, several
	 * matches or a null list give an empty string, so the view shows blank text rather than the
	 * placeholder.
	 */
	private String getCategoryName(String id) {
		List<AccountCategory> categories = getUserDb().findAllByWhere(
				AccountCategory.class, String.format(" idStr=%1$s", quoteSql(id)));
		if (categories != null && categories.size() == 1)
			return categories.get(0).getName();
		return "";
	}

	/**
	 * Same single-match lookup as getCategoryName, against member rows.
	 */
	private String getMemberName(String id) {
		List<AccountMember> members = getUserDb().findAllByWhere(
				AccountMember.class, String.format(" idStr=%1$s", quoteSql(id)));
		if (members != null && members.size() == 1)
			return members.get(0).getName();
		return "";
	}

	private void initObject() {
		drawable_arrow = getResources().getDrawable(R.drawable.arrow);
		drawable_clear = getResources().getDrawable(R.drawable.clear);
		tvStart = (TextView) findViewById(R.id.account_search_tvstart);
		tvEnd = (TextView) findViewById(R.id.account_search_tvend);
		tvCategory = (TextView) findViewById(R.id.account_search_tvcategory);
		tvMember = (TextView) findViewById(R.id.account_search_tvmember);

		// All four rows follow one rule: unset shows the placeholder and arrow, set shows the
		// value with the clear icon, with category and member ids resolved to names. The icon
		// signals what tapping the text will do in onClick: open a picker, or clear the value.
		tvStart.setText(TextUtils.isEmpty(startDate) ? selStr : startDate);
		tvStart.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				TextUtils.isEmpty(startDate) ? drawable_arrow : drawable_clear,
				null);
		tvEnd.setText(TextUtils.isEmpty(endDate) ? selStr : endDate);
		tvEnd.setCompoundDrawablesWithIntrinsicBounds(null, null,
				TextUtils.isEmpty(endDate) ? drawable_arrow : drawable_clear,
				null);
		tvCategory
				.setText(TextUtils.isEmpty(category) ? selStr : getCategoryName(category));
		tvCategory.setCompoundDrawablesWithIntrinsicBounds(null, null,
				TextUtils.isEmpty(category) ? drawable_arrow : drawable_clear,
				null);
		tvMember.setText(TextUtils.isEmpty(member) ? selStr : getMemberName(member));
		tvMember.setCompoundDrawablesWithIntrinsicBounds(null, null,
				TextUtils.isEmpty(member) ? drawable_arrow : drawable_clear,
				null);

		// Both the text views and their enclosing rows get listeners, and onClick gives them
		// different meanings.
		tvStart.setOnClickListener(this);
		tvEnd.setOnClickListener(this);
		tvCategory.setOnClickListener(this);
		tvMember.setOnClickListener(this);

		findViewById(R.id.account_search_start).setOnClickListener(this);
		findViewById(R.id.account_search_end).setOnClickListener(this);
		findViewById(R.id.account_search_category).setOnClickListener(this);
		findViewById(R.id.account_search_member).setOnClickListener(this);
		findViewById(R.id.account_search_ok).setOnClickListener(this);
		findViewById(R.id.account_search_btnback).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the old selection as it was. Code 3 comes from showMemberView
		// and 4 from showCategoryView. The returned id is stored and its name looked up again; an
		// empty id brings back the arrow icon.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				member = data.getStringExtra("memberId");
				tvMember.setText(getMemberName(member));
				tvMember.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(member) ? drawable_arrow
								: drawable_clear, null);
				break;
			case 4:
				category = data.getStringExtra("categoryId");
				tvCategory.setText(getCategoryName(category));
				tvCategory.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(category) ? drawable_arrow
								: drawable_clear, null);
				break;
			}
		}
	}

	/**
	 * Only non-empty fields become extras, so the caller sees unset filters as missing extras. An
	 * end date that fails to parse is left out rather than sent unshifted.
	 */
	private void doOk() {
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(startDate))
			intent.putExtra("startDate", startDate);
		if (!TextUtils.isEmpty(endDate)) {
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.setTime(sdf.parse(endDate));
				// 查询条件为大于开始时间，小于结束时间,所以此处*结束时间加一天*
				calendar.add(Calendar.DATE, 1);
				intent.putExtra("endDate", sdf.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(category))
			intent.putExtra("category", category);
		if (!TextUtils.isEmpty(member))
			intent.putExtra("member", member);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_search_btnback:
			finish();
			break;
		case R.id.account_search_ok:
			doOk();
			break;
		// Tapping the row always opens the picker, while tapping the text (next case) clears a set
		// value instead.
		case R.id.account_search_start:
			showTimeMenu(startDate, findViewById(R.id.account_search_tvstart), 0);
			break;
		case R.id.account_search_tvstart:
			if (TextUtils.isEmpty(startDate))
				showTimeMenu(startDate,
						findViewById(R.id.account_search_tvstart), 0);
			else {
				// Clearing restores the placeholder; since the value was just emptied, the icon
				// test always picks the arrow.
				startDate = "";
				tvStart.setText(selStr);
				tvStart.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(startDate)?drawable_arrow:drawable_clear, null);
			}
			break;
		case R.id.account_search_end:
			showTimeMenu(endDate, findViewById(R.id.account_search_tvend), 1);
			break;
		case R.id.account_search_tvend:
			if (TextUtils.isEmpty(endDate))
				showTimeMenu(endDate, findViewById(R.id.account_search_tvend),
						1);
			else {
				endDate = "";
				tvEnd.setText(selStr);
				tvEnd.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(endDate)?drawable_arrow:drawable_clear, null);
			}
			break;
		// Category and member rows mirror the date rows: the row opens the selection screen, and
		// the text clears a set value or opens it when empty.
		case R.id.account_search_category:
			showCategoryView();
			break;
		case R.id.account_search_tvcategory:
			if(TextUtils.isEmpty(category))
				showCategoryView();
			else{
				category="";
				tvCategory.setText(selStr);
				tvCategory.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(category)?drawable_arrow:drawable_clear, null);
			}
			break;
		case R.id.account_search_member:
			showMemberView();
			break;
		case R.id.account_search_tvmember:
			if(TextUtils.isEmpty(member))
				showMemberView();
			else{
				member="";
				tvMember.setText(selStr);
				tvMember.setCompoundDrawablesWithIntrinsicBounds(null, null,
						TextUtils.isEmpty(member)?drawable_arrow:drawable_clear, null);
			}
			break;
		}
	}

	private void showCategoryView() {
		Intent selectintent = new Intent(AccountSearchActivity.this,
				SelectAccountCategoryActivity.class);
		selectintent.putExtra("bookId", bookId);
		selectintent.putExtra("categoryId", category);
		startActivityForResult(selectintent, 4);
	}

	private void showMemberView() {
		Intent editmemberintent = new Intent(AccountSearchActivity.this,
				EditMemberActivity.class);
		editmemberintent.putExtra("bookId", bookId);
		editmemberintent.putExtra("isSelect", true);
		editmemberintent.putExtra("memberId", member);
		startActivityForResult(editmemberintent, 3);
	}

	/**
	 * True when either bound is unset, since a single open end cannot conflict. Otherwise true
	 * only if start is on or before end, so equal days pass. A parse failure gives false.
	 */
	private boolean checkDate() {
		if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate))
			return true;
		try {
			Date startD = sdf.parse(startDate);
			Date endD = sdf.parse(endDate);
			if (startD.compareTo(endD) > 0)
				return false;
			else
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the date picker seeded from the current value, offering years from ten before to ten
	 * after the current year. The view's tag decides the field: the text startDate (any case)
	 * selects the start date, anything else the end date.
	 */
	private void showTimeMenu(final String selectDate, final View v,
			final int tag) {
		int[] date = MyDateHelper.parserSolarDate(selectDate, "yyyy-MM-dd");
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		DatePickerDialog.showCategoryDialog(this, date, false, false, false,
				curYear + 10, curYear - 10, new DatePickerDialog.DatePickerDialogCallback() {
					@Override
					public void onResult(boolean cancel, int[] date) {
						if (!cancel) {// 确认选择
							// Joins picker slots 1, 2 and 3 with dashes into the yyyy-MM-dd order
							// sdf expects; slot 0 is not read.
							String result = date[1] + "-"
									+ Util.int2String(date[2], 2) + "-"
									+ Util.int2String(date[3], 2);
							String previousDate;
							// The new value is written into the field before checkDate runs, so
							// the check compares the proposed pair.
							if ("startDate".equalsIgnoreCase((String) v.getTag())) {// 开始时间
								previousDate = startDate;
								startDate = result;
							} else {// 结束时间
								previousDate = endDate;
								endDate = result;
							}

							// On success only the view is updated. On failure a toast appears, the
							// field goes back to previousDate, and the view keeps its old text, so
							// field and view stay in step.
							if (checkDate()) {// 时间选择正确
								((TextView) v).setText(result);
								((TextView) v)
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												null,
												TextUtils.isEmpty(result)?drawable_arrow:drawable_clear,
												null);
							} else {
								myToast.showToast(AccountSearchActivity.this, "结束时间必须大于开始时间", 1500);
								if ("startDate"
										.equalsIgnoreCase((String) v.getTag())) {// 开始时间
									startDate = previousDate;
								} else {
									endDate = previousDate;
								}
							}
						}
					}
				});
	}
}

/*
 * Lets the user fill in the profile details that one followed category needs, then follow or
 * unfollow it. showCategoryDialog stores the category, title and callback before show(), so
 * onCreate and init can read them. init copies the current User fields into tempUser, reveals that
 * category's section, and fills the fields and checkboxes. Clicks on fields toggle values or open
 * date and number pickers, and the profile edits land on tempUser. The OK button runs checkData,
 * adds the category to tempUser's follow list and hands tempUser to the callback; cancel and the
 * unfollow link also end through the callback.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.nikooga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CategoryEditorDialog extends Dialog implements View.OnClickListener {

	private CategoryEditorCallback callback;
	/**
	 * Category value 1 to 4, matching the INDEX_ constants; it picks the visible section, the
	 * validation in checkData and the entry added to or removed from followCategory. Other values
	 * show no section and skip validation.
	 */
	private int category;
	private String title;
	private Context context;
	/**
	 * Working copy that the dialog edits and passes to the callback in every outcome; init fills
	 * it from User.getInstance.
	 */
	private User tempUser=new User();
	/**
	 * Label by gender value: 1 is the male label, 0 and 2 the female one. Values must stay within
	 * 0 to 2 or the lookups in init throw; a stored 2 becomes 1 on its first toggle.
	 */
	private String[] gendertext={"女","男","女"};
	final int INDEX_YUER=1;
	final int INDEX_YUNQI=2;
	final int INDEX_MEIRONG=3;
	final int INDEX_JIANFEI=4;
	
	public CategoryEditorDialog(Context context) {
		super(context, R.style.CustomerDialogStyle);
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_editor_dlg);
		init();
	}

	/**
	 * Runs from onCreate, so category and title must already be set; showCategoryDialog does that
	 * before show().
	 */
	private void init() {
		int resid[]={R.id.edit_categoty_yuer,R.id.edit_categoty_yunqi,R.id.edit_categoty_meirong,R.id.edit_categoty_jianfei};
		// The id array is indexed by category-1, so category 3 reveals the third section; values
		// outside 1 to 4 reveal none.
		if (category>0&&category<5) {
			findViewById(resid[category-1]).setVisibility(View.VISIBLE);
		}
		// Only these nine fields are copied; anything else in tempUser keeps whatever new User()
		// gives it.
		User user=User.getInstance(context);
		tempUser.followCategory=user.followCategory;
		tempUser.skinProblem=user.skinProblem;
		tempUser.babyBirthday=user.babyBirthday;
		tempUser.babyGender=user.babyGender;
		tempUser.dueDate=user.dueDate;
		tempUser.weight=user.weight;
		tempUser.height=user.height;
		tempUser.gender=user.gender;
		tempUser.birthday=user.birthday;
		//cancel follow
		List<Integer> categorys=Util.intArrayToList(user.followCategory);
		TextView tvcancelaction=(TextView)findViewById(R.id.edit_category_tvcancelaction);
		// The unfollow link appears only when the category is already in the user's follow list.
		if (categorys.indexOf(category)>-1) {
			tvcancelaction.setVisibility(View.VISIBLE);
			tvcancelaction.setOnClickListener(this);
		}else {
			tvcancelaction.setVisibility(View.GONE);
			
		}
		//title
		((TextView)findViewById(R.id.edit_categoty_tvtile)).setText(title);
		
		EditText edtduedate=(EditText) findViewById(R.id.edit_category_edtduedate);
		edtduedate.setText(tempUser.dueDate);
		edtduedate.setOnClickListener(this);
		
		EditText edtheight=(EditText) findViewById(R.id.edit_category_edtheight);
		// Height and weight are ints shown as text; checkData later parses this text back.
		edtheight.setText(""+tempUser.height);
		edtheight.setOnClickListener(this);
		
		EditText edtweight=(EditText) findViewById(R.id.edit_category_edtweight);
		edtweight.setText(""+tempUser.weight);
		edtweight.setOnClickListener(this);
		
		EditText edtgender=(EditText) findViewById(R.id.edit_category_gender);
		edtgender.setText(gendertext[tempUser.gender]);
		edtgender.setOnClickListener(this);
		
		EditText edtbabybirthday=(EditText) findViewById(R.id.edit_category_edtbabybirthday);
		edtbabybirthday.setText(tempUser.babyBirthday);
		edtbabybirthday.setOnClickListener(this);
		
		EditText edtbabygender=(EditText) findViewById(R.id.edit_category_edtbabygender);
		edtbabygender.setText(gendertext[tempUser.babyGender]);
		edtbabygender.setOnClickListener(this);
		
		int cbId[]={R.id.edit_category_cbheitou,R.id.edit_category_cbmeibai,R.id.edit_category_cbqudou,R.id.edit_category_cbguomin,R.id.edit_category_cbbandian};
		
		// Each checkbox's tag must be a String holding an integer, the skin problem value it
		// stands for, or the cast and parseInt throw. A box starts checked when
		// tempUser.skinProblem holds that value, and onClick parses the same tag again.
		for(int id:cbId)
		{   
			CheckBox cb=(CheckBox)findViewById(id);
			cb.setOnClickListener(this);
			cb.setChecked(containsProblem(Integer.parseInt((String) cb.getTag())));
		}
		
		// A second gender field bound to the same tempUser.gender as edtgender.
		EditText edtgender2=(EditText) findViewById(R.id.edit_category_gender2);
		edtgender2.setText(gendertext[tempUser.gender]);
		edtgender2.setOnClickListener(this);
		
		findViewById(R.id.edit_categoty_btnok).setOnClickListener(this);
		findViewById(R.id.edit_categoty_btncancel).setOnClickListener(this);
	}

	
	public interface CategoryEditorCallback{
		void onResult(boolean cancel,User user);
	}
	
	/**
	 * Sets the fields directly on the new dialog before show(), because show() triggers onCreate,
	 * which reads category and title in init.
	 */
	public static void showCategoryDialog(Context context,int category,String title,CategoryEditorCallback callback) {
		CategoryEditorDialog mDialog=new CategoryEditorDialog(context);
		mDialog.category=category;
		mDialog.callback=callback;
		mDialog.title=title;
		mDialog.show();
	}
	
	/**
	 * 皮肤问题是否已选
	 */
	private boolean containsProblem(int id)
	{
		boolean result=false;
		// A null skinProblem array counts as no problems selected, so every checkbox starts
		// unchecked.
		if (tempUser.skinProblem!=null) {
			for(int pro:tempUser.skinProblem)
			{
				if (pro==id) {
					result=true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds skinProblem as a new array with value appended, treating null as empty and ignoring
	 * a value already present; for {2,5}, adding 5 keeps {2,5} and adding 7 gives {2,5,7}.
	 */
	private void addSkinProblem(int value)
	{
		List<Integer> skinProblem=new ArrayList<Integer>();
		for(int i=0;tempUser.skinProblem!=null&&i<tempUser.skinProblem.length;i++)
		{
			skinProblem.add(tempUser.skinProblem[i]);
		}
		if (!skinProblem.contains(value)) {
			skinProblem.add(value);
		}
		tempUser.skinProblem=new int[skinProblem.size()];
		for(int i=0;i<skinProblem.size();i++)
		{
			tempUser.skinProblem[i]=skinProblem.get(i);
		}
	}
	/**
	 * Taking an Integer makes skinProblem.remove(value) call List.remove(Object), dropping the
	 * element equal to value instead of the element at that index; for {2,5,7}, removing 5 gives
	 * {2,7}.
	 */
	private void removeSkinProblem(Integer value)
	{
		List<Integer> skinProblem=new ArrayList<Integer>();
		for(int i=0;i<tempUser.skinProblem.length;i++)
		{
			skinProblem.add(tempUser.skinProblem[i]);
		}
		if (skinProblem.contains(value)) {
			skinProblem.remove(value);
		}
		tempUser.skinProblem=new int[skinProblem.size()];
		for(int i=0;i<skinProblem.size();i++)
		{
			tempUser.skinProblem[i]=skinProblem.get(i);
		}
	}
	/**
	 * 日期: { year, month, day }
	 * @param str
	 * @return
	 */
	private int[] dateStrtoArray(String str)
	{
		// Defaults to today's date, with the month moved from Calendar's 0-based value to 1-based,
		// so an empty string yields today.
		int date[]=new int[3];
		Calendar calendar=Calendar.getInstance();
		date[0]=calendar.get(Calendar.YEAR);
		date[1]=calendar.get(Calendar.MONTH)+1;
		date[2]=calendar.get(Calendar.DAY_OF_MONTH);
		if (!TextUtils.isEmpty(str)) {
			try {
				// Reads the year-month-day string by the fixed substrings 0-4, 5-7 and 8-10. A
				// NumberFormatException stops parsing at the failing part, so parts already parsed
				// are kept and the rest stay today's.
				date[0]=Integer.parseInt(str.substring(0, 4));
				date[1]=Integer.parseInt(str.substring(5, 7));
				date[2]=Integer.parseInt(str.substring(8, 10));
			} catch (NumberFormatException e) {
			}
		}
		return date;
	}
	/**
	 * 预产期为十个月之内
	 * @param dueDate
	 * @return
	 */
	private boolean checkdueDate(int[] dueDate)
	{   
		boolean result=false;
		Calendar calendar=Calendar.getInstance();
		Util.clearCalendarTime(calendar);
		Calendar duecalendar=Calendar.getInstance();
		duecalendar.clear();
		// The array is read from index 1 as year, month and day, the layout the picker callbacks
		// join into the saved string; the month is lowered by one for Calendar's 0-based months.
		duecalendar.set(dueDate[1],dueDate[2]-1,dueDate[3]);
		if (!duecalendar.before(calendar)) {
			// Valid means from today up to today plus 280 days, both ends included, since only a
			// date strictly before or strictly after fails.
			calendar.add(Calendar.DAY_OF_MONTH, 280);
			if (!duecalendar.after(calendar)) {
				result=true;
			}
		}
		return result;
	}
	/**
	 * 不能选未来时间 
	 * @param babyBirthday
	 * @return
	 */
	private boolean checkbabyBirthday(int[] babyBirthday)
	{
		boolean result=true;
		Calendar calendar=Calendar.getInstance();
		Util.clearCalendarTime(calendar);
		Calendar birthdaycalendar=Calendar.getInstance();
		birthdaycalendar.clear();
		birthdaycalendar.set(babyBirthday[1],babyBirthday[2]-1,babyBirthday[3]);
		// Only a date strictly after today is rejected, so today itself passes; the array is read
		// from index 1 as in checkdueDate.
		if (birthdaycalendar.after(calendar)) {
			result=false;
		}
		return result;
	}
	
	private boolean isChecked(int id)
	{
		CheckBox cb=(CheckBox)findViewById(id);
		return cb.isChecked();
	}
	
	//输入检查
	private boolean checkData()
	{   
		// Returns false after a toast naming the missing input for the current category;
		// categories other than 1 to 4 are not checked.
		boolean result=true;
		EditText editText;
		switch (category) {
		case INDEX_YUER:
			editText=(EditText) findViewById(R.id.edit_category_edtbabybirthday);
			if (TextUtils.isEmpty(editText.getText())) {
				myToast.showToast(context, "请选择宝宝日期", 1500);
				return false;
			}
			break;
		case INDEX_YUNQI:
			editText=(EditText) findViewById(R.id.edit_category_edtduedate);
			if (TextUtils.isEmpty(editText.getText())) {
				myToast.showToast(context, "请选择预产期", 1500);
				return false;
			}
			break;
		case INDEX_MEIRONG:
			// Category 3 needs at least one of the five skin checkboxes ticked; it reads the
			// widgets, not tempUser.skinProblem.
			result=isChecked(R.id.edit_category_cbbandian)||isChecked(R.id.edit_category_cbheitou)
			||isChecked(R.id.edit_category_cbqudou)||isChecked(R.id.edit_category_cbmeibai)||isChecked(R.id.edit_category_cbguomin);
			if (!result) {
				myToast.showToast(context, "请选择皮肤问题", 1500);
				return false;
			}
			break;
		case INDEX_JIANFEI:
			editText=(EditText) findViewById(R.id.edit_category_edtheight);
			// Height and weight are parsed from the field text: text that is not an integer, an
			// empty field included, fails with the combined toast, and zero or a negative value
			// fails with its own toast. Height is checked before weight.
			try {
				int h=Integer.parseInt(editText.getText().toString());
				if (h<=0) {
					myToast.showToast(context, "请选择身高", 1500);
					return false;
				}
				editText=(EditText) findViewById(R.id.edit_category_edtweight);
				h=Integer.parseInt(editText.getText().toString());
				if (h<=0) {
					myToast.showToast(context, "请选择体重", 1500);
					return false;
				}
			} catch (NumberFormatException e) {
				myToast.showToast(context, "请选择身高和体重", 1500);
				return false;
			}
			
			break;

		default:
			break;
		}
		return true;
	}
	
	/**
	 * Rebuilds followCategory as a new array with this category appended unless already present;
	 * {1,3} with category 2 gives {1,3,2}.
	 */
	private void addCategory(){
		List<Integer> followCategory= Util.intArrayToList(tempUser.followCategory);
		if (!followCategory.contains(category)) {
			followCategory.add(category);
		}
		tempUser.followCategory=new int[followCategory.size()];
		for(int i=0;i<followCategory.size();i++)
		{
			tempUser.followCategory[i]=followCategory.get(i);
		}
	}
	
	private void removeCategory(){
		List<Integer> followCategory= Util.intArrayToList(tempUser.followCategory);
		if (followCategory.contains(category)) {
			// Integer.valueOf selects List.remove(Object); passing the int would remove by index,
			// so category 2 would drop the third entry.
			followCategory.remove(Integer.valueOf(category));
		}
		tempUser.followCategory=new int[followCategory.size()];
		for(int i=0;i<followCategory.size();i++)
		{
			tempUser.followCategory[i]=followCategory.get(i);
		}
	}

	/**
	 * Each view id maps to one action: field clicks change tempUser and the clicked view, while
	 * the three buttons dismiss the dialog and report through callback.
	 */
	@Override
	public void onClick(View v) {
		int date[]=null;
		Calendar calendar=null;
		int currentyear=0;
		switch (v.getId()) {
		// Unfollow drops the category from tempUser and reports cancel as false, so the caller
		// receives the shorter follow list as a normal result.
		case R.id.edit_category_tvcancelaction:
			dismiss();
			removeCategory();
			if (callback!=null) {
				callback.onResult(false, tempUser);
			}
			break;
		case R.id.edit_category_edtbabygender:
			// Any value other than 1 becomes 1, and 1 becomes 0.
			tempUser.babyGender=tempUser.babyGender==1?0:1;
			((EditText)v).setText(gendertext[tempUser.babyGender]);
			break;
		case R.id.edit_category_edtbabybirthday:
			date=dateStrtoArray(tempUser.babyBirthday);
			calendar=Calendar.getInstance();
			currentyear=calendar.get(Calendar.YEAR);
			
			// The picker opens on the saved date or today; a picked date later than today is
			// refused with a toast and leaves tempUser and the field unchanged.
			DatePickerDialog.showCategoryDialog(context, date, false, false, false, currentyear,currentyear-10, new DatePickerDialog.DatePickerDialogCallback() {
				
				@Override
				public void onResult(boolean cancel, int[] date) {
					if (!cancel) {
						if (checkbabyBirthday(date)) {
							// Stored as year, month and day joined by dashes, the form
							// dateStrtoArray parses by fixed positions.
							tempUser.babyBirthday=date[1]+"-"+Util.int2String(date[2], 2)+"-"+Util.int2String(date[3], 2);
							((EditText)v).setText(tempUser.babyBirthday);
						}else {
							myToast.showToast(context, "宝宝还没出生？请选择个正确的日期吧", 1500);
						}
					}
				}
			});
			break;
		case R.id.edit_category_edtduedate:
			date=dateStrtoArray(tempUser.dueDate);
			calendar=Calendar.getInstance();
			currentyear=calendar.get(Calendar.YEAR);
			// Same flow for the due date, but checkdueDate limits the choice to the 280-day window
			// from today.
			DatePickerDialog.showCategoryDialog(context, date, false, false, false, currentyear+1,currentyear,new DatePickerDialog.DatePickerDialogCallback() {
				
				@Override
				public void onResult(boolean cancel, int[] date) {
					if (!cancel) {
						if (checkdueDate(date)) {
							tempUser.dueDate=date[1]+"-"+Util.int2String(date[2], 2)+"-"+Util.int2String(date[3], 2);
							((EditText)v).setText(tempUser.dueDate);
						}else {
							myToast.showToast(context, "只能选择十个月之内的日期", 1500);
						}
					}
				}
			});
			break;
		case R.id.edit_category_edtheight:
			// The picker starts at the current height; a confirmed value replaces tempUser.height
			// and the field text, and a cancel changes nothing.
			NumberPickerDialog.showDialog(context, "身高(单位:厘米)", tempUser.height, new NumberPickerDialog.NumberPickerCallback() {
				@Override
				public void onResult(boolean cancel, int value) {
					if (!cancel) {
						tempUser.height=value;
						((EditText)v).setText(""+tempUser.height);
					}
				}
			});
			break;
		case R.id.edit_category_edtweight:
			NumberPickerDialog.showDialog(context, "体重(单位:公斤)", tempUser.weight, new NumberPickerDialog.NumberPickerCallback() {
				@Override
				public void onResult(boolean cancel, int value) {
					if (!cancel) {
						tempUser.weight=value;
						((EditText)v).setText(""+tempUser.weight);
					}
				}
			});
			break;
		case R.id.edit_category_gender:
			tempUser.gender=tempUser.gender==1?0:1;
			((EditText)v).setText(gendertext[tempUser.gender]);
			break;
		case R.id.edit_category_gender2:
			tempUser.gender=tempUser.gender==1?0:1;
			((EditText)v).setText(gendertext[tempUser.gender]);
			break;
		case R.id.edit_category_cbheitou:
		case R.id.edit_category_cbmeibai:
		case R.id.edit_category_cbqudou:
		case R.id.edit_category_cbguomin:
		case R.id.edit_category_cbbandian:
			// A CheckBox has already toggled when its click listener runs, so isChecked reports
			// the new state and decides between adding and removing the tagged value.
			if (((CheckBox)v).isChecked()) {
				addSkinProblem(Integer.parseInt(v.getTag().toString()));
			}else {
				removeSkinProblem(Integer.parseInt(v.getTag().toString()));
			}
			break;
		case R.id.edit_categoty_btnok:
			// Invalid input keeps the dialog open with checkData's toast explaining why; on
			// success the category is added before tempUser reaches the callback.
			if (checkData()) {
				dismiss();
				addCategory();
				if (callback!=null) {
					callback.onResult(false, tempUser);
				}
			}
			break;
		case R.id.edit_categoty_btncancel:
			// Cancel reports true and passes tempUser with any edited fields, but with the follow
			// list as loaded.
			dismiss();
			if (callback!=null) {
				callback.onResult(true, tempUser);
			}
			break;

		default:
			break;
		}
	}
}

/*
 * Shows the birthday reminder section of an Activity's layout and sends taps on it to the birthday
 * screens. The constructor finds fixed views and reads a persisted "setbirthday" flag, which
 * decides whether the section is shown at all. addBirthday stores the contact list and counts,
 * then setNewBirthdayCount chooses between a new-birthday banner, a prompt text or one inflated
 * row per contact. Clicks go through onClick, which opens the matching screen and updates the flag
 * or the new-birthday count. addBirthday must run before any path reaches setNewBirthdayCount,
 * because that method reads the stored contacts list.
 */
package com.elnoren.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.imageparser.PostParser;
import com.elnoren.nikooga.AddContactActivity;
import com.elnoren.nikooga.BirthdayActivity;
import com.elnoren.nikooga.NewBirthdayActivity;
import com.elnoren.nikooga.R;

import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalBitmap;

public class BirthdayView implements View.OnClickListener {
	public View categoryItem;
	/**
	 * Used both as the Context for inflating and starting screens and for findViewById on its
	 * layout.
	 */
	Activity context;
	private List<Contact> contacts;
	/**
	 * Total number of birthday contacts known. Zero selects the empty-data prompt in
	 * setNewBirthdayCount.
	 */
	private int contactCount;
	/**
	 * Stored but not read here; the count used for display is passed directly to
	 * setNewBirthdayCount.
	 */
	private int newContactCount;
	private boolean isSetbirthday;
	private ImageView ivConfig;
	private TextView ivAddBirthday;

	public BirthdayView(Activity context) {
		this.context = context;
		this.categoryItem = context.findViewById(R.id.remind_birthday_body);
		this.ivConfig = (ImageView) context.findViewById(R.id.remind_ivbirthday);
		this.ivAddBirthday = (TextView) context.findViewById(R.id.remind_tvaddbirthday);
		// Uses the persisted flag rather than a default, so visibility matches what an earlier
		// session saved.
		setIsSetBirthday(MySharedPreferences.getInstance(context).contains("setbirthday"));
		ivAddBirthday.setOnClickListener(this);
		ivConfig.setOnClickListener(this);
		context.findViewById(R.id.remind_tvnewbirthday).setOnClickListener(this);
		context.findViewById(R.id.remind_ivnewbirthday).setOnClickListener(this);
	}

	/**
	 * The section is hidden only when birthdays are not set and the user is temporary. A true
	 * value is written once and never cleared, so passing false changes only the field and
	 * visibility, not the stored flag.
	 */
	public void setIsSetBirthday(boolean isSet) {
		this.isSetbirthday = isSet;
		if (isSet) {
			SharedPreferences sp = MySharedPreferences.getInstance(context);
			if (!sp.contains("setbirthday")) {
				sp.edit().putBoolean("setbirthday", true).commit();
			}
		}
		if (!isSetbirthday && User.getInstance(context).isTemp) {
			categoryItem.setVisibility(View.GONE);
		} else {
			categoryItem.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the preference, not the field, so after setIsSetBirthday(false) this can still return
	 * true if the key was saved earlier.
	 */
	public boolean getIsSetBirthday() {
		return MySharedPreferences.getInstance(context).contains(
				"setbirthday");
	}

	public void addBirthday(List<Contact> contacts, int contactCount, int newContactCount) {
		// Same condition that hides the section, so nothing is built for a hidden section.
		if (!isSetbirthday && User.getInstance(context).isTemp) {
			return;
		}
		this.contacts = contacts;
		this.contactCount = contactCount;
		this.newContactCount = newContactCount;
		LinearLayout llbirthday = (LinearLayout) context.findViewById(R.id.remind_llbirthday);
		// Clears earlier rows and puts the prompt text back as the only child. setNewBirthdayCount
		// then either keeps it or replaces it with contact rows.
		llbirthday.removeAllViews();
		llbirthday.addView(ivAddBirthday);
		setNewBirthdayCount(newContactCount);
	}

	private void addbirthdayItem(ViewGroup parent, Contact c) {
		View convertView = View.inflate(context, R.layout.birthday_contact_item, null);
		// A divider goes in only when a child is already present, so dividers fall between rows
		// and never before the first. Three contacts give five children: row, divider, row,
		// divider, row.
		if (parent.getChildCount() > 0) {
			View divider = new View(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			divider.setLayoutParams(lp);
			divider.setBackgroundResource(R.drawable.line);
			parent.addView(divider);
		}
		parent.addView(convertView);
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.birthday_contact_item_ivcontact);

		TextView tvName = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvname);
		TextView tvDays = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvdays);

		TextView tvBirthday = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvbirthday);
		TextView tvAge = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvage);
		TextView tvDay = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvday);

		ImageView ivCheck = (ImageView) convertView.findViewById(R.id.birthday_contact_item_ivchecked);

		tvName.setText(c.getName());
		ivCheck.setImageBitmap(null);
		if (c.getPhoto() != null) {
			// A numeric photo value is an index into the built-in avatars, anything else is a URL
			try {
				int resid = Integer.parseInt(c.getPhoto());
				ivImage.setImageResource(PostParser.contactImageResId[resid]);
			} catch (NumberFormatException e) {
				FinalBitmap.create(context).display(ivImage,
						c.getPhoto());
			}
		} else {
			// Contacts without a photo get a random built-in avatar, which can differ on every
			// rebuild.
			ivImage.setImageResource(PostParser.contactImageResId[new Random().nextInt(30)]);
		}
		tvDays.setVisibility(View.VISIBLE);
		tvAge.setVisibility(View.VISIBLE);
		tvDay.setVisibility(View.VISIBLE);
		Drawable drawable;

		if (!c.getIsLunar()) {
			drawable = context.getResources().getDrawable(R.drawable.gregoria);
			tvBirthday.setText(c.getBirthmonth() + "月" + c.getBirthday() + "日");
		} else {
			drawable = context.getResources().getDrawable(R.drawable.lunar);
			String ch_month = MyDateHelper.getChinaMonth(c.getBirthmonth());
			if (c.getIsLeap())
				ch_month = MyDateHelper.getChinaLeapMonth(c.getBirthmonth());
			tvBirthday.setText(ch_month + MyDateHelper.getChinaDay(c.getBirthday()));
		}

		// A countdown of 0 swaps the day number for a fixed word and keeps the format without its
		// prefix. Any other value shows the number and prepends the prefix.
		int leftdays = c.getCountDown();
		String daysText = leftdays + "";
		String dateFormat = "过%1$s生日";
		String ageStr = "";
		if (leftdays == 0) {
			daysText = "今";
		} else {
			dateFormat = "后" + dateFormat;
		}
		// The age shows only when a birth year is known and the computed age is positive;
		// otherwise an empty string fills the format slot.
		if (c.getBirthyear() > 0) {
			int age = c.getAge();
			if (age > 0)
				ageStr = age + "岁";
		}
		tvDays.setText(daysText);
		// The age text is passed both inside the formatted sentence and as the part that gets the
		// pink 15f styling.
		tvAge.setText(Util.setStringStyle(String.format(dateFormat, ageStr), ageStr, true, "#EA7BB5", 15f));

		tvBirthday.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

		convertView.findViewById(R.id.birthday_contact_body).setBackgroundResource(R.color.transparent);
		// The Contact rides on the row's tag so the click handler can read its id and open it
		// read-only.
		convertView.setTag(c);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddContactActivity.class);
				intent.putExtra("id", ((Contact) v.getTag()).getId());
				intent.putExtra("isReadOnly", true);
				context.startActivity(intent);
			}
		});
	}

	private void showBirthdayManage() {
		Intent intent = new Intent(context, BirthdayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void showNewbirthDay() {
		Intent intent = new Intent(context, NewBirthdayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * With a positive value the banner shows the count and the prompt is hidden. With zero the
	 * banner is hidden and the prompt text depends on whether any contacts exist at all or only
	 * none are near.
	 */
	private void setNewBirthdayCount(int value) {
		LinearLayout llnewbirthday = (LinearLayout) context.findViewById(R.id.remind_newbirthday);
		TextView tvNewBirthday = (TextView) context.findViewById(R.id.remind_tvnewbirthday);
		if (value > 0) {
			ivAddBirthday.setVisibility(View.GONE);
			llnewbirthday.setVisibility(View.VISIBLE);
			tvNewBirthday.setText(String.format("发现%1$d位好友的生日，点击查看", value));
			tvNewBirthday.setOnClickListener(this);
		} else {
			llnewbirthday.setVisibility(View.GONE);
			if (contactCount == 0) {
				ivAddBirthday.setVisibility(View.VISIBLE);
				ivAddBirthday.setText("好像没有生日数据哦，点击进入");
			} else if (contacts.size() == 0) {
				ivAddBirthday.setVisibility(View.VISIBLE);
				ivAddBirthday.setText("最近没有好友过生日");
			}
		}
		// Any contacts replace the whole list with rows. removeAllViews here also detaches the
		// prompt view, which sits inside this same layout.
		if (contacts.size() > 0) {
			ivAddBirthday.setVisibility(View.GONE);
			LinearLayout llbirthday = (LinearLayout) context.findViewById(R.id.remind_llbirthday);
			llbirthday.removeAllViews();
			for (Contact c : contacts) {
				addbirthdayItem(llbirthday, c);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_ivbirthday:
		case R.id.remind_tvaddbirthday:
			showBirthdayManage();
			setIsSetBirthday(true);
			break;
		case R.id.remind_ivnewbirthday:
		case R.id.remind_tvnewbirthday:
			showNewbirthDay();
			// Resets the shared count first, then redraws with zero so the banner disappears while
			// the stored contacts stay.
			User.getInstance(context).newContactCount = 0;
			setNewBirthdayCount(0);
			break;
		}
	}
}

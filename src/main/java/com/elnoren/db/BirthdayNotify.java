package com.elnoren.db;

import android.text.TextUtils;

import com.elnoren.customclass.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A birthday that a friend filled in through a shared link (the temporary contacts list); not stored.
 * contactId is the uuid of the local contact it updates, empty for a new contact.
 */
public class BirthdayNotify {
	private String idStr;
	private String name;
	private String mobile;
	private String contactId;
	private boolean isLunar;
	private int birthyear;
	private int birthmonth; // negative = leap month
	private int birthday;
	private int source;
	private String createdDate;

	public static BirthdayNotify jsonToObject(JSONObject json) throws JSONException {
		BirthdayNotify n = new BirthdayNotify();
		n.idStr = json.getString("idStr");
		n.name = json.getString("name");
		n.mobile = json.isNull("mobile") ? "" : json.getString("mobile");
		n.contactId = json.isNull("contactId") ? "" : json.getString("contactId");
		n.isLunar = json.getInt("isLunar") == 1;
		n.birthyear = json.getInt("birthdayYear");
		n.birthmonth = json.getInt("birthdayMonth");
		n.birthday = json.getInt("birthdayDay");
		n.source = json.getInt("source");
		n.createdDate = Util.parse3339(json.getString("created"), "yyyy-MM-dd HH:mm");
		return n;
	}

	/** True when the entry updates an existing contact. */
	public boolean isUpdate() {
		return !TextUtils.isEmpty(contactId);
	}

	public String getIdStr() {
		return idStr;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getContactId() {
		return contactId;
	}

	public boolean getIsLunar() {
		return isLunar;
	}

	public int getBirthyear() {
		return birthyear;
	}

	public int getBirthmonth() {
		return birthmonth;
	}

	public int getBirthday() {
		return birthday;
	}

	/** 1 WeChat friend, 2 Moments, 3 QQ, 6 SMS (the source the link was sent with). */
	public int getSource() {
		return source;
	}

	public String getCreatedDate() {
		return createdDate;
	}
}

/*
 * Models a contact stored in the tb_contact table through FinalDb, with a birthday that may be
 * solar or lunar and from which it derives days until the next birthday and an age. The static
 * helpers turn contacts into form parameters or a compressed JSON array and post them to the
 * server, blocking or with an AddContactCallback, always with the user's Authorization header. The
 * state field records the pending server action, and successful blocking update or delete calls
 * reset it to STATE_NONE and save the row. syncContacts pulls the server's change list since a
 * stored time and merges it into local rows by uuid.
 */
package com.elnoren.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.PinYin;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.imageparser.PostParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one row; id is the local primary key and uuid is the key shared with the
 * server, so lookups and sync matching go by uuid.
 */
@Table(name = "tb_contact")
public class Contact {
	/**
	 * On success msg is an empty string; on failure it is the server's error message, a fixed text
	 * for an unparseable body, or the HTTP failure text.
	 */
	public interface AddContactCallback {
		void onResult(Boolean success, CharSequence msg);
	}

	/**
	 * These are the local action codes; syncContacts also receives -1 from the server, which means
	 * deletion and is not one of these constants.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_INSERT = 1;
	public static final int STATE_EDIT = 2;
	public static final int STATE_DELETE = 3;

	public boolean isChecked;
	/**
	 * -1 marks a contact with no known local row; syncContacts copies the real row id in when a
	 * server item matches by uuid.
	 */
	@Id(column = "id")
	private long id = -1;

	/**
	 * New contacts start as pending inserts.
	 */
	private int state = STATE_INSERT; // 0.没有动作，1.insert，2，edit，3,delete
	/**
	 * -1 means no birth year; getContactAge only counts years above 0.
	 */
	private int birthyear = -1;
	/**
	 * Month and day of 0 mean no birthday; see birthdayIsNull.
	 */
	private int birthmonth = 0;
	private int birthday = 0;
	/**
	 * Holds a numeric index as text; getPhotoResId parses and clamps it, and the upload helpers
	 * send it only when Util.isNumeric accepts it.
	 */
	private String photo = null; //图片的resid，为图片：PostParser.contactImageResId数组的下标。
	private String gender = "女";
	private long contactId = -1;// 和手机联系人中的Id号对应
	private boolean isDelete = false;

	/**
	 * Only meaningful for lunar birthdays: it asks for the leap month of birthmonth, and on the
	 * wire it is sent as a negative month.
	 */
	private boolean isLeap = false;
	private boolean isLunar = true;
	private int aheadDays = 10;
	private boolean portraitChanged = false;// 头像是否修改
	private String uuid;
	private String name;
	private String name_py;
	private String mobile;
	private String phone;
	private String email;
	private String company;
	private String address;
	private String notes;

	public long PotoId;

	/**
	 * Default until setBirthday(y, m, d) computes it; getLeftBirthdayDays itself returns 9999 for
	 * an unset birthday, a different sentinel.
	 */
	private int countDown = 999;// 距联系人生日的天数
	private int age = 0;// 如果只设置生日日期，没设置生日年份的话,年龄就是0岁

	/**
	 * Generates a random 32-character hex uuid with the dashes stripped; jsonToContact and assign
	 * replace it with an existing one.
	 */
	public Contact() {
		UUID id = UUID.randomUUID();
		uuid = id.toString().replace("-", "");
	}

	// 是否没设置生日,生日月份和日期都为0为未设置
	public boolean birthdayIsNull() {
		// Despite the note above, either field being 0 is enough, so month 5 with day 0 counts as
		// unset.
		return (birthmonth == 0 || birthday == 0);
	}

	// 生日日期是否错误：阳历：月非 1-12 月，日非 1-31日 阴历：月非 1-12 月，日非 1-30日 返回true才是错误日期
	public boolean birthdayHasError() {
		// Only ranges are checked, not real month lengths, so a solar day 31 in month 2 passes.
		return isLunar ? birthmonth < 1 || birthmonth > 12 || birthday < 1
				|| birthday > 30 : birthmonth < 1 || birthmonth > 12
				|| birthday < 1 || birthday > 31;
	}

	/**
	 * isLunar and isLeap must already be set, because the countdown and age computed here read
	 * them. If a calculation throws, the fields set so far keep their new values and the error is
	 * only logged.
	 */
	public void setBirthday(int year, int m, int day) {
		try {
			setBirthyear(year);
			setBirthmonth(m);
			setBirthday(day);
			setCountDown(getLeftBirthdayDays());
			setAge(getContactAge());
		} catch (Exception e) {
			Log.e("setBirthday", e.getMessage());
		}
	}

	/**
	 * Returns 0 when the birthday is today, since the next-birthday helpers treat today as not yet
	 * passed.
	 */
	public int getLeftBirthdayDays() {
		if (birthdayIsNull())
			return 9999;

		return isLunar ? getDaysLunar(birthmonth, birthday, isLeap)
				: getDays(birthmonth, birthday);
	}

	/**
	 * The age is the age reached at the next birthday: next-birthday year minus birthyear. For
	 * birthyear N whose next birthday falls in year N+30 the result is 30. On the lunar path the
	 * lunar year is compared, so birthyear must be a lunar year then. Zero or negative results
	 * give 0.
	 */
	public int getContactAge() {
		// 生日月份和日期都设置不为0才有效,
		if (birthyear > 0) {
			final int age = isLunar ? (getNextLunarBirthDayYear(birthmonth,
					birthday, isLeap))
					- birthyear : getNextSolarBirthDay(birthmonth, birthday)
					.get(Calendar.YEAR) - birthyear;

			if (age > 0) {
				return age;
			}
		}

		return 0;
	}

	public boolean getPortraitChanged() {
		return portraitChanged;
	}

	public void setPortraitChanged(boolean portraitChanged) {
		this.portraitChanged = portraitChanged;
	}

	public int getAheadDays() {
		return aheadDays;
	}

	public void setAheadDays(int aheadDays) {
		this.aheadDays = aheadDays;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public boolean getIsLunar() {
		return isLunar;
	}

	public void setIsLunar(boolean isLunar) {
		this.isLunar = isLunar;
	}

	public boolean getIsLeap() {
		return isLeap;
	}

	public void setIsLeap(boolean isLeap) {
		this.isLeap = isLeap;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.name_py = PinYin.getPinYin(name);
	}

	public String getName_py() {
		return name_py;
	}

	public void setName_py(String name_py) {
		this.name_py = name_py;
	}

	public int getBirthday() {
		return birthday;
	}

	public void setBirthday(int birthday) {
		this.birthday = birthday;
	}

	public int getCountDown() {
		return countDown;
	}

	public void setCountDown(int countDown) {
		this.countDown = countDown;
	}

	public int getBirthyear() {
		return birthyear;
	}

	public void setBirthyear(int birthyear) {
		this.birthyear = birthyear;
	}

	public int getBirthmonth() {
		return birthmonth;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getAge() {
		return age;
	}

	public void setBirthmonth(int birthmonth) {
		this.birthmonth = birthmonth;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPhoto() {
		return photo;
	}

	/**
	 * Text that does not parse, including null, gives -1; otherwise the index is clamped into the
	 * array, so with 8 images "12" gives 7 and "-3" gives 0.
	 */
	public int getPhotoResId() {
		try {
			int resId = Integer.parseInt(getPhoto());
			final int count = PostParser.contactImageResId.length;
			if (resId > count - 1)
				resId = count - 1;
			if (resId < 0)
				resId = 0;
			return resId;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Gives February's length in the given solar year; callers use it only to place a Feb 29
	 * birthday.
	 */
	private int getLeapYearBirthDay(int year) {
		// 阳历中只有2月份计算的是天数，其他月的天数直接设置，所有此方法都是2月份运算的。
		boolean isLeapYear = MyDateHelper.isSolarLeapYear(year);

		return isLeapYear ? 29 : 28;

	}

	/**
	 * Builds this year's occurrence at midnight and moves it one year on only if it is strictly
	 * before today, so a birthday today stays in this year.
	 */
	private Calendar getNextSolarBirthDay(int MM, int dd) {
		Calendar systemCal = Calendar.getInstance();
		Util.clearCalendarTime(systemCal);
		final int nowYear = systemCal.get(Calendar.YEAR);

		// A Feb 29 birthday in a non-leap current year is placed on Feb 28.
		int day = MM == 2 && dd == 29 ? getLeapYearBirthDay(nowYear) : dd;
		Calendar birthday = Calendar.getInstance();
		birthday.clear();
		// Calendar months are 0-based, hence MM - 1.
		birthday.set(nowYear, MM - 1, day);

		if (birthday.before(systemCal)) {
			birthday.add(Calendar.YEAR, 1);
			// A Feb 29 birthday that has passed this year falls on the 29th or the 28th next year,
			// as next year is leap or not.
			if (MM == 2 && dd == 29) {
				// After adding a year the date sits on Feb 28, so it is reset to 29 if that next
				// year is leap.
				dd = getLeapYearBirthDay(nowYear + 1);
				birthday.set(Calendar.DAY_OF_MONTH, dd);
			}
		}

		return birthday;
	}

	// 阳历
	private int getDays(int MM, int dd) {
		Calendar systemCal = Calendar.getInstance();
		Util.clearCalendarTime(systemCal);

		Calendar dueDate = getNextSolarBirthDay(MM, dd);

		return DaysBetween(systemCal, dueDate);
	}

	// 求两个日历量相差的天数
	private int DaysBetween(Calendar s, Calendar e) {
		Util.clearCalendarTime(s);
		Util.clearCalendarTime(e);
		long S = s.getTimeInMillis();
		long E = e.getTimeInMillis();
		long days = (E - S) / (1000 * 60 * 60 * 24);
		return Math.abs(Long.valueOf(days).intValue());
	}

	// 阴历
	@SuppressWarnings("deprecation")
	private int getLunarYear() {
		Time t = new Time();
		t.setToNow();
		return MyDateHelper.convertSolar2Lunar(t.monthDay, (t.month + 1),
				(t.year))[2];
	}

	// 阴历转换阳历
	@SuppressWarnings("deprecation")
	private Date lunarBirthdayToSolarBirthday(int y, int m, int d,
			boolean isLeapmonth) {
		boolean leap = false;
		int leapmonth = MyDateHelper.getLunarLeapMonth(y);
		if (isLeapmonth && leapmonth == m) {
			leap = true;
		}

		int dayofmonth;
		if (leap) {
			dayofmonth = MyDateHelper.countLunarLeapDates(y);
		} else {
			dayofmonth = MyDateHelper.countLunarDates(m, y);
		}
		if (d > dayofmonth) {
			d = dayofmonth;
		}
		int[] solar = MyDateHelper.convertLunar2Solar(d, m, y, leap);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		Date date = null;
		try {
			// Fields go in as year, month, day from solar elements 2, 1, 0; unpadded numbers still
			// parse because dashes separate the fields.
			date = sf.parse(String.format("%1$d-%2$d-%3$d", solar[2], solar[1],
					solar[0]));
		} catch (ParseException e) {

		}

		return date;

	}

	/**
	 * Returns the current lunar year if this year's occurrence is today or later, otherwise the
	 * next lunar year.
	 */
	private int getNextLunarBirthDayYear(int MM, int dd, boolean isLeapmonth) {

		final int nowYear = getLunarYear();
		Calendar systemCal = Calendar.getInstance();
		Util.clearCalendarTime(systemCal);
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(lunarBirthdayToSolarBirthday(nowYear, MM, dd,
				isLeapmonth));
		if (birthday.before(systemCal)) {
			return nowYear + 1;
		}
		return nowYear;
	}

	/**
	 * Unlike the solar case, a year cannot just be added: the lunar date is converted again for
	 * the next lunar year, because its solar date moves from year to year.
	 */
	private Calendar getNextLunarBirthDay(int MM, int dd, boolean isLeapmonth) {

		int nowYear = getLunarYear();
		Calendar systemCal = Calendar.getInstance();
		Util.clearCalendarTime(systemCal);
		Calendar birthday = Calendar.getInstance();
		birthday.setTime(lunarBirthdayToSolarBirthday(nowYear, MM, dd,
				isLeapmonth));
		if (birthday.before(systemCal)) {
			nowYear++;
			birthday.setTime(lunarBirthdayToSolarBirthday(nowYear, MM, dd,
					isLeapmonth));
		}

		return birthday;
	}

	// 阴历
	private int getDaysLunar(int m, int d, boolean isLeapMonth) {

		Calendar systemCal = Calendar.getInstance();
		Util.clearCalendarTime(systemCal);

		Calendar birthday = getNextLunarBirthDay(m, d, isLeapMonth);

		return DaysBetween(systemCal, birthday);
	}

	// 根据uuid获取联系人
	public static Contact getContactByUuid(List<Contact> contacts,
			String contactUuid) {
		Contact result = null;
		for (final Contact contact : contacts) {
			if (contact.getUuid().equals(contactUuid)) {
				result = contact;
				break;
			}
		}
		return result;
	}

	// 根据uuid获取联系人
	public static Contact getContactByUuid(FinalDb finalDb, String contactUuid) {
		List<Contact> contacts = finalDb.findAllByWhere(Contact.class,
				String.format("uuid='%1$s'",
						String.valueOf(contactUuid).replace("'", "''")));
		return contacts.size() == 1 ? contacts.get(0) : null;
	}

	// 批量删除联系人,用于同步的删除
	public static void deleteContactOnServerSync(Context context,
			FinalDb finalDb, List<Contact> needDeleteContacts) {
		if (needDeleteContacts.size() > 0) {
			String uuidStr = "";
			for (final Contact mContact : needDeleteContacts) {
				uuidStr += mContact.getUuid() + ",";
			}

			AjaxParams params = new AjaxParams();
			FinalHttp fh = new FinalHttp();
			fh.addHeader("Authorization",
					User.getInstance(context).Authorization);
			params.put("contact", uuidStr);
			final Object object = fh.postSync(
					Util.GetApiURL(Consts.deleteContactMutilURL), params);
			setSyncState((String) object, finalDb, needDeleteContacts);
		}

	}

	// 在服务器中批量删除联系人，可callback
	public static void deleteContactOnServer(Context context, String[] uuid,
			String url, final AddContactCallback callback) {
		String uuidStr = "";
		for (final String mUUID : uuid) {
			uuidStr += mUUID + ",";
		}

		AjaxParams params = new AjaxParams();
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Authorization", User.getInstance(context).Authorization);
		params.put("contact", uuidStr);
		fh.post(url, params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("error")) {
						JSONObject err = json.getJSONObject("error");
						callback.onResult(false, err.getString("message"));
					} else {
						callback.onResult(true, "");
					}
				} catch (JSONException e) {
					callback.onResult(false, "json格式错误");
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				callback.onResult(false, strMsg);
			}
		});
	}

	// 批量删除服务器临时区联系人
	public static void deleteTempContact(Context context, String uuid,
			final AddContactCallback callback) {

		AjaxParams params = new AjaxParams();
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Authorization", User.getInstance(context).Authorization);
		params.put("contact", uuid);
		fh.post(Util.GetApiURL(Consts.deleteTempContact), params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.has("error")) {
								JSONObject err = json.getJSONObject("error");
								callback.onResult(false,
										err.getString("message"));
							} else {
								callback.onResult(true,
										"");
							}
						} catch (JSONException e) {
							callback.onResult(false, "json格式错误");
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						callback.onResult(false, strMsg);
					}
				});
	}

	// 处理删除服务器中联系人的返回值，如果成功更新联系人状态为0，以后和服务器同步时不再更新此联系人，方便以后同步时快速处理
	private static void setSyncState(final String result, FinalDb finalDb,
			List<Contact> needDeleteContacts) {
		try {
			if (result != null) {
				JSONObject json = new JSONObject(result);
				if (!json.has("error")) {
					// state=0用于修改服务器联系人信息后，再次同步时不再判断他是否改变，方便以后快速同步
					for (final Contact mContact : needDeleteContacts) {
						mContact.setState(STATE_NONE);
						finalDb.update(mContact);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 将json数据转换为联系人
	public static Contact jsonToContact(JSONObject json) throws JSONException {

		Contact contact = new Contact();
		contact.setUuid(json.getString("id"));
		contact.setName(json.getString("name"));
		contact.setMobile(json.getString("mobile"));
		contact.setGender(json.getString("gender"));
		contact.setAheadDays(json.getInt("aheadDays"));
		contact.setCompany(json.getString("company"));

		contact.setBirthday(json.getInt("birthdayDay"));
		contact.setBirthyear(json.getInt("birthdayYear"));
		contact.setBirthmonth(Math.abs(json.getInt("birthdayMonth")));
		contact.setIsLunar(json.getInt("isLunar") == 1);
		contact.setIsLeap(json.getInt("birthdayMonth") < 0);

		contact.setEmail(json.getString("email"));
		contact.setAddress(json.getString("address"));
		contact.setPhoto(json.getString("avatarUrl"));
		contact.setNotes(json.getString("notes"));
		contact.setIsDelete(false);
		contact.setState(json.getInt("state"));

		return contact;

	}

	// 查找联系人，没找到返回null
	public static Contact findContactByUuid(FinalDb finalDb, String uuid) {
		Contact contact = null;
		List<Contact> cts = finalDb.findAllByWhere(Contact.class, " uuid = '"
				+ String.valueOf(uuid).replace("'", "''") + "'");
		if (cts.size() > 0)
			contact = cts.get(0);
		return contact;
	}

	// 同步时批量增加联系人
	public static String addContactMutilOnServerSync(Context context,
			FinalDb finalDb, List<Contact> needAddContacts) {
		// 批量增加服务器联系人
		if (needAddContacts.size() > 0) {
			FinalHttp fh = new FinalHttp();
			fh.addHeader("Authorization",
					User.getInstance(context).Authorization);

			ByteArrayEntity bae = contactsToEntity(needAddContacts);
			if (bae != null) {

				return (String) fh.postSync(
						Util.GetApiURL(Consts.AddContactMutilURL), bae,
						"application/json");
			}
		}
		return null;
	}

	// 将联系人列表转换为字节流，用于批量提交联系人
	public static ByteArrayEntity contactsToEntity(List<Contact> contacts) {
		JSONArray jsonArray = new JSONArray();
		for (final Contact contact : contacts) {
			try {
				JSONObject be = new JSONObject();
				be.put("name", contact.getName());
				be.put("id", contact.getUuid());
				be.put("gender", contact.getGender());
				be.put("aheadDays", contact.getAheadDays());
				be.put("birthdayYear", contact.getBirthyear());
				be.put("birthdayDay", contact.getBirthday());

				int birthmonth = contact.getBirthmonth();
				if (contact.getIsLeap()) {
					// A leap month goes out negated, matching how jsonToContact reads it back.
					birthmonth = -birthmonth;
				}

				be.put("birthdayMonth", birthmonth);
				be.put("isLunar", contact.getIsLunar() ? 1 : 0);
				be.put("mobile", contact.getMobile());
				if (Util.isNumeric(contact.getPhoto())) {
					be.put("avatarUrl", contact.getPhoto());
				}
				jsonArray.put(be);
			} catch (JSONException e) {
				return null;
			}
		}

		return new ByteArrayEntity(Util.compressByteArray(jsonArray.toString()
				.getBytes()));
	}

	// 批量增加服务器联系人
	public static void addContactMutilOnServer(Context context,
			List<Contact> contacts, String url,
			final AddContactCallback callback) {

		FinalHttp fh = new FinalHttp();
		fh.addHeader("Authorization", User.getInstance(context).Authorization);

		ByteArrayEntity bae = contactsToEntity(contacts);
		if (bae != null) {
			fh.post(url, bae, "application/json", new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.has("error")) {
							JSONObject err = json.getJSONObject("error");
							if (callback != null)
								callback.onResult(false,
										err.getString("message"));
						} else {
							if (callback != null)
								callback.onResult(true, "");
						}
					} catch (JSONException e) {
						if (callback != null)
							callback.onResult(false, "json格式错误");
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					if (callback != null)
						callback.onResult(false, strMsg);
				}
			});
		} else {
			if (callback != null)
				callback.onResult(false, "Entity is null");
		}

	}

	// 增加服务器联系人
	public static boolean addContactOnServerSync(Context context,
			Contact contact) {
		if (contact != null) {
			FinalHttp fh = new FinalHttp();
			fh.addHeader("Authorization",
					User.getInstance(context).Authorization);

			Object object = fh.postSync(
					Util.GetApiURL(Consts.AddContactURL),
					fillParams(contact));
			if (object != null) {
				try {
					JSONObject json = new JSONObject((String) object);
					return !json.has("error");
				} catch (JSONException e) {

				}
			}
		}
		return false;
	}

	// 同步时更新服务器联系信息
	public static void updateContactOnServerSync(Context context,
			FinalDb finalDb, Contact contact) {
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Authorization", User.getInstance(context).Authorization);

		final Object object = fh.postSync(
				Util.GetApiURL(Consts.ContactAvatarURL),
				fillParams(contact));
		if (object != null) {
			try {
				JSONObject json = new JSONObject((String) object);

				if (!json.has("error")) {
					// state=0用于修改服务器联系人信息后，再次同步时不再判断他是否改变，方便以后快速同步
					contact.setState(STATE_NONE);
					finalDb.update(contact);
				}
			} catch (JSONException e) {

			}
		}

	}

	// 填充联系人更新信息
	public static AjaxParams fillParams(Contact contact) {
		AjaxParams params = new AjaxParams();
		params.put("name", contact.getName());
		params.put("id", contact.getUuid());
		params.put("mobile", contact.getMobile());

		params.put("gender", contact.getGender());
		params.put("aheadDays", contact.getAheadDays() + "");

		params.put("birthdayYear", contact.getBirthyear() + "");

		int birthmonth = contact.getBirthmonth();

		params.put("birthdayMonth",
				(contact.getIsLeap() ? -birthmonth : birthmonth) + "");
		params.put("birthdayDay", contact.getBirthday() + "");

		params.put("isLunar", contact.getIsLunar() ? "1" : "0");

		if (Util.isNumeric(contact.getPhoto())) {
			params.put("avatarUrl", contact.getPhoto());
		}

		return params;
	}

	// 把联系人属性都复制到当前对象
	public void assign(Contact contact) {
		setUuid(contact.getUuid());
		setName(contact.getName());
		setMobile(contact.getMobile());
		setGender(contact.getGender());
		setAheadDays(contact.getAheadDays());
		setCompany(contact.getCompany());
		setBirthday(contact.getBirthday());
		setBirthyear(contact.getBirthyear());
		setBirthmonth(contact.getBirthmonth());
		setIsLunar(contact.getIsLunar());
		setIsLeap(contact.getIsLeap());
		setEmail(contact.getEmail());
		setAddress(contact.getAddress());
		setPhoto(contact.getPhoto());
		setNotes(contact.getNotes());
		setIsDelete(false);
		setState(STATE_NONE);
	}

	// 把临时区联系人保存到圈圈中
	public static void addContactAndDeleteTemp(Context context,
			Contact contact, String url, String tempId,
			final AddContactCallback callback) {
		if (contact != null) {
			FinalHttp fh = new FinalHttp();
			AjaxParams params = fillParams(contact);
			params.put("tempId", tempId);

			fh.addHeader("Authorization",
					User.getInstance(context).Authorization);

			fh.post(url,
					params, new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String response) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.has("error")) {
									JSONObject err = json.getJSONObject("error");
									callback.onResult(false, err
											.getString("message"));
								} else {
									callback.onResult(true, "");
								}
							} catch (JSONException e) {
								callback.onResult(false, "json格式错误");
							}

						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							callback.onResult(false, strMsg);
						}
					});
		} else {
			callback.onResult(false, "contact is null");
		}
	}

	// 增加服务器联系人
	public static void addContactOnServer(Context context, Contact contact,
			String url, final AddContactCallback callback) {
		if (contact != null) {
			FinalHttp fh = new FinalHttp();
			fh.addHeader("Authorization",
					User.getInstance(context).Authorization);

			fh.post(url, fillParams(contact), new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String response) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.has("error")) {
							JSONObject err = json.getJSONObject("error");
							callback.onResult(false,
									err.getString("message"));
						} else {
							callback.onResult(true, "");
						}
					} catch (JSONException e) {
						callback.onResult(false, "json格式错误");
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					callback.onResult(false, strMsg);
				}
			});
		} else {
			callback.onResult(false, "contact is null");
		}
	}

	// 解析失败时返回服务器的原始响应
	public static String getServerTime() {
		FinalHttp fh = new FinalHttp();
		fh.configTimeout(10 * 1000); // 10秒连接超时
		String response = (String) fh.getSync(Util.GetApiURL(Consts.ServerTimeURL));
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				response = jsonObject.getString("serverTime");
			} catch (JSONException e) {

			}
		}
		return response;
	}

	/**
	 * Blocking pull of server changes since the per-user lastUpdateTime (empty on first use). It
	 * returns true once every item is processed. A JSONException returns false, but items already
	 * applied stay in the database.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean syncContacts(Context context, FinalDb finalDb) {

		if (finalDb == null) {

			return false;
		}

		User user = User.getInstance(context);
		SharedPreferences mySharedPreferences = MySharedPreferences
				.getInstance(context);
		String lastUpdateTime = mySharedPreferences.getString("lastUpdateTime"
				+ user.IDStr, "");
		FinalHttp fh = new FinalHttp();
		fh.configTimeout(10 * 1000); // 10秒连接超时
		try {
			AjaxParams Params = new AjaxParams();
			Params.put("since", lastUpdateTime);
			fh.addHeader("Authorization", user.Authorization);
			fh.addHeader("Accept-Encoding", "gzip");
			final Object object = fh.getSync(
					Util.GetApiURL(Consts.ContactChangeListURL),
					Params);
			// A null or empty response is treated as failure.
			if (TextUtils.isEmpty((String) object)) {
				return false;
			}
			JSONArray json = new JSONArray((String) object);
			// The table must exist before the raw select below.
			finalDb.checkTableExist(Contact.class);
			String sql = "select id,uuid from tb_contact";
			// Local ids and uuids are loaded once, and each server item is matched against them
			// case-insensitively.
			List<DbModel> dbModels = finalDb.findDbModelListBySQL(sql);
			for (int i = 0; i < json.length(); i++) {
				Contact contact = jsonToContact(json.getJSONObject(i));
				boolean addContact = true;
				for (int j = 0; j < dbModels.size(); j++) {
					if (dbModels.get(j).getString("uuid")
							.equalsIgnoreCase(contact.getUuid())) {
						addContact = false;

						contact.setId(dbModels.get(j).getLong("id"));
						break;
					}
				}
				// A matched uuid carries the local row id, so update and delete hit the existing
				// row. A server state of -1 deletes it, and any other state overwrites all stored
				// fields. An unmatched item with state -1 is already gone here and is skipped.
				if (!addContact) {// 更新联系人
					final int state = contact.getState();
					if (state == -1) { // 删除联系人
						finalDb.delete(contact);
					} else {
						finalDb.update(contact);
					}

				} else if (contact.getState() != -1) {// 增加联系人
					finalDb.save(contact);
				}
			}
			return true;
		} catch (JSONException e) {

		}

		return false;
	}
}

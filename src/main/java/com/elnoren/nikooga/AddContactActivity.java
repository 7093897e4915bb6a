/*
 * Creates, edits or shows one birthday contact. The intent extras "id" and "isReadOnly" are read
 * in initObject, which decides which controls respond, and initContactData fills the fields from
 * the local FinalDb row. Picker dialogs write into the shared `contact` object, which getContact
 * creates on demand. Saving posts that object, plus a changed portrait, through loader 0, while a
 * birthday-ask request goes through loader 1. onLoadFinished tells the two apart by the load state
 * set in askBirtday; a successful save is written to the local database, broadcast, and the screen
 * closes.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Contact;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.dialog.DatePickerDialog;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends HRActivity implements
		View.OnClickListener {
	private TextView tvOk;
	private TextView tvTitle;
	private EditText edtName;
	private EditText edtMobile;
	private EditText edtBirthday;
	private EditText edtgender;
	private EditText edtSetting;
	private View btnCall;
	private View btnAsk;
	private ImageView ivImage;
	private ImageView ivCamera;
	/**
	 * -1 marks a new contact. saveContact and doCaontact treat any value above -1 as an existing
	 * contact, while loading data and showing the ask/call buttons need a value above 0.
	 */
	private long contactId = -1;
	private boolean isReadOnly;
	/**
	 * Stays null until a stored row is loaded or getContact is first called; every dialog and the
	 * save path write into this one instance.
	 */
	private Contact contact = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		initObject();

		initContactData();

		// 保持焦点在EditText外面
		Util.setLinearLayoutFocus(findViewById(R.id.addcontact_head));
	}

	/**
	 * Creating the Contact on demand lets the birthday, reminder and photo pickers store values
	 * for a brand-new contact before anything has been saved.
	 */
	private Contact getContact() {
		if (contact == null) {
			contact = new Contact();
		}
		return contact;
	}

	/**
	 * The checks run in order (network, non-empty name, then a mobile number that may be empty but
	 * otherwise must pass isMobileNO); each failure shows a toast and returns before any request
	 * is built. Birthday and reminder days are not read from the text fields because the dialogs
	 * already stored them on the contact.
	 */
	private void saveContact() {
		if (!Util.hasNetwork(this)) {
			myToast.showToast(this, "网络不给力，请检查网络设置", 1500);
			return;
		}

		if (TextUtils.isEmpty(edtName.getText())) {
			myToast.showToast(this, "姓名不能为空", 1500);
			return;
		}

		String mobileNo = edtMobile.getText().toString();
		if (!mobileNo.isEmpty() && !Util.isMobileNO(mobileNo)) {
			myToast.showToast(this, "请输入正确的手机号", 1500);
			edtMobile.requestFocus();
			return;
		}

		getContact().setName(edtName.getText().toString());
		getContact().setGender(edtgender.getText().toString());
		getContact().setMobile(edtMobile.getText().toString());
		// A contact without a photo gets a random built-in portrait index from 0 to 29, stored as
		// text; for example nextInt(30) returning 7 stores "7". initContactData later parses that
		// number back into a drawable.
		if (getContact().getPhoto() == null) {
			getContact().setPhoto("" + (new Random().nextInt(30)));
		}

		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		String url = "";
		if (this.contactId > -1) {
			url = Consts.UpdateContactURL;
		} else {
			url = Consts.AddContactURL;
		}

		// 提交联系人
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization,
				Util.GetApiURL(url), Contact.fillParams(contact));
		request.method = HRLoader.HTTP_POST;
		// The "params" list names the bundle keys in order. onLoadFinished relies on the contact
		// request being entry 0 and the avatar request being entry 1.
		paramList.add("request");
		bundle.putSerializable("request", request);

		// 保存头像
		if (contact.getPortraitChanged()) {
			// The photo is the local file written by onActivityResult. If that file no longer
			// exists, no avatar request is queued and only the contact data is posted.
			File f = new File(contact.getPhoto());
			if (f.exists()) {
				AjaxParams param = new AjaxParams();
				param.put("contact", contact.getUuid());
				try {
					param.put("image", f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				HRLoader.HRHttpRequest request_image = new HRLoader.HRHttpRequest(
						getCurrentUser().Authorization,
						Util.GetApiURL(Consts.ContactAvatarURL), param);
				request_image.method = HRLoader.HTTP_POST;
				paramList.add("request_image");
				bundle.putSerializable("request_image", request_image);
			}
		}

		bundle.putStringArrayList("params", paramList);

		showWait("正在提交...", this);

		// Loader 0 is the save loader. restartLoader on later taps makes the new bundle be
		// submitted instead of the loader handing back its previous result.
		LoaderManager manager = getLoaderManager();
		Loader<HashMap<String, String>> loader = manager.getLoader(0);
		if (loader == null) {
			manager.initLoader(0, bundle, this);
		} else {
			manager.restartLoader(0, bundle, this);
		}
	}

	/**
	 * The birthday, gender and reminder fields work as buttons that open pickers or toggle values.
	 * In read-only mode they are disabled, and the OK button and camera icon are hidden.
	 */
	private void initObject() {
		this.contactId = getIntent().getLongExtra("id", -1);
		this.isReadOnly = getIntent().getBooleanExtra("isReadOnly", false);

		tvOk = (TextView) findViewById(R.id.addcontact_btnok);
		edtName = (EditText) findViewById(R.id.addcontact_edtname);
		edtMobile = (EditText) findViewById(R.id.addcontact_edtmobile);
		edtBirthday = (EditText) findViewById(R.id.addcontact_edtbirthday);
		edtgender = (EditText) findViewById(R.id.addcontact_edtgender);
		ivImage = (ImageView) findViewById(R.id.addcontact_ivimg);
		tvTitle = (TextView) findViewById(R.id.addcontact_tvtitle);
		edtSetting = (EditText) findViewById(R.id.addcontact_edtsetting);
		btnAsk = findViewById(R.id.addcontact_tvask);
		btnCall = findViewById(R.id.addcontact_call);
		ivCamera = (ImageView) findViewById(R.id.addcontact_ivcamera);

		this.findViewById(R.id.addcontact_btnback).setOnClickListener(this);

		if (this.isReadOnly) {
			tvOk.setVisibility(View.GONE);
			edtMobile.setEnabled(false);
			edtgender.setEnabled(false);
			edtName.setEnabled(false);
			edtBirthday.setEnabled(false);
			edtSetting.setEnabled(false);
			ivCamera.setVisibility(View.GONE);
		} else {

			tvOk.setOnClickListener(this);
			ivImage.setOnClickListener(this);
			edtBirthday.setOnClickListener(this);
			edtgender.setOnClickListener(this);
			edtSetting.setOnClickListener(this);
		}

		// The ask and call buttons appear only for stored contacts. In read-only mode the ask
		// button is hidden but still keeps its listener.
		if (this.contactId > 0) {
			if (this.isReadOnly)
				btnAsk.setVisibility(View.GONE);
			btnAsk.setOnClickListener(this);

			btnCall.setVisibility(View.VISIBLE);
			btnCall.setOnClickListener(this);
		} else {
			btnAsk.setVisibility(View.GONE);
			btnCall.setVisibility(View.GONE);
		}
	}

	/**
	 * If no row matches the id, the fields stay empty and `contact` stays null, so getContact
	 * later starts a fresh object.
	 */
	private void initContactData() {
		if (contactId > 0) {
			FinalDb finalDb = FinalDb.create(this,
					Util.getUserDataBase(this));
			contact = finalDb.findById(contactId, Contact.class);
			if (contact != null) {
				if (this.isReadOnly) {
					// A value of 0 gives the "today" title; 5 gives "5天后过生日".
					int days = contact.getLeftBirthdayDays();
					tvTitle.setText((days == 0 ? "今天" : days + "天后") + "过生日");
				}

				int aheaddays = contact.getAheadDays();
				// Reminder days of 0 show the on-the-day text; 3 shows "提前3天提醒".
				edtSetting.setText((aheaddays == 0 ? "生日当天提醒" : "提前" + aheaddays
						+ "天提醒"));

				edtName.setText(contact.getName());
				edtMobile.setText(contact.getMobile());
				edtgender.setText(contact.getGender());
				String birthday = null;
				// The birthday text gets a lunar or solar prefix. Without a birthday the field is
				// set to null and the call button is hidden.
				if (!contact.birthdayIsNull()) {
					if (contact.getIsLunar()) {
						birthday = "农历"
								+ MyDateHelper.getLunarChinaDate(
										contact.getBirthyear(),
										contact.getBirthmonth(),
										contact.getBirthday(),
										contact.getIsLeap());
					} else {
						birthday = "公历"
								+ MyDateHelper.getSolarChinaDate(
										contact.getBirthyear(),
										contact.getBirthmonth(),
										contact.getBirthday());
					}
				} else {
					this.btnCall.setVisibility(View.GONE);
				}
				edtBirthday.setText(birthday);
				if (contact.getPhoto() != null) {

					// A numeric photo value selects a built-in portrait. Any other value is
					// treated as an image location for FinalBitmap, with the default portrait
					// shown meanwhile; the NumberFormatException is what selects that branch.
					try {
						int resid = Integer.parseInt(contact.getPhoto());
						ivImage.setImageResource(Util.getContactResId(resid));

					} catch (NumberFormatException e) {
						FinalBitmap fb = FinalBitmap.create(this);
						fb.display(
								ivImage,
								contact.getPhoto(),
								BitmapFactory.decodeResource(getResources(),
										R.drawable.default_portrait));
					}

				} else {
					ivImage.setImageResource(R.drawable.default_portrait);
				}
			}
		}
	}

	/**
	 * The current birthday is packed as {year, month, day}, with a leap month stored as a negative
	 * month. For example, leap month 4 becomes -4. The picker allows years from 1900 to the
	 * current year plus 100.
	 */
	private void showCanlendarDlg() {
		int[] date = new int[3];
		date[0] = getContact().getBirthyear();
		date[1] = getContact().getBirthmonth();
		date[1] = (getContact().getIsLeap() ? -date[1] : date[1]);
		date[2] = getContact().getBirthday();

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		DatePickerDialog.showCategoryDialog(this, date, getContact()
				.getIsLunar(), true, true, year + 100, 1900, new DatePickerDialog.DatePickerDialogCallback() {

			@Override
			public void onResult(boolean cancel, int[] date) {
				if (!cancel) {
					// The result layout is [0]==1 for lunar, [1] year (0 or less means no year),
					// [2] month, [3] day, and [4]>0 for leap. For example, solar {0, 0, 5, 12, 0}
					// shows "公历5月12日" with no year, and year 0 is still stored.
					boolean isLunar = date[0] == 1;
					boolean isLeap = date[4] > 0;
					boolean ignoreYear = date[1] <= 0;

					String birthday = "";
					if (isLunar) {
						birthday = MyDateHelper.getLunarChinaDate(date[1],
								date[2], date[3], isLeap);
					} else {
						if (!ignoreYear) {
							birthday = date[1] + "年";
						}
						birthday += date[2] + "月" + date[3] + "日";
					}
					getContact().setIsLunar(isLunar);
					getContact().setIsLeap(isLeap);
					getContact().setBirthday(date[3]);
					getContact().setBirthmonth(date[2]);
					getContact().setBirthyear(date[1]);
					edtBirthday.setText((isLunar ? "农历" : "公历") + birthday);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.addcontact_btnback:
			finish();
			break;
		case R.id.addcontact_btnok:
			saveContact();
			break;
		case R.id.addcontact_ivimg:
			intent = new Intent(this, CropPictureActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.addcontact_edtgender:
			// The gender toggles: any value other than "女", including empty text, becomes "女", and
			// "女" becomes "男".
			if (getContact().getGender().equals("女")) {
				getContact().setGender("男");
			} else {
				getContact().setGender("女");
			}
			edtgender.setText(getContact().getGender());
			break;
		case R.id.addcontact_edtbirthday:
			showCanlendarDlg();
			break;
		case R.id.addcontact_edtsetting:
			showSettingDlg();
			break;
		case R.id.addcontact_tvask: {
			List<AskDlgItem> items = new ArrayList<AskDlgItem>();
			items.add(new AskDlgItem("微信询问", R.drawable.weixin));
			items.add(new AskDlgItem("QQ询问", R.drawable.qq));
			items.add(new AskDlgItem("短信询问", R.drawable.message));
			final AskDialog mDlg = new AskDialog(this, items, 0);
			mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The dialog is dismissed first, so a failed mobile check on the SMS item
					// shows its toast with the dialog already closed. Positions follow the order
					// the items were added: 0 WeChat, 1 QQ, 2 SMS.
					mDlg.dismiss();
					switch (position) {
					case 0:
						askBirtday(BirthDayUrlActivity.SEND_WEIXIN);
						break;
					case 1:
						askBirtday(BirthDayUrlActivity.SEND_QQ);
						break;
					case 2:
						String no = edtMobile.getText().toString();
						if (!Util.isMobileNO(no)) {
							myToast.showToast(AddContactActivity.this,
									"请先填写正确的手机号", 1500);
							return;
						} else {
							askBirtday(BirthDayUrlActivity.SEND_SMS);
						}

						break;
					default:
						break;
					}
				}
			});

			mDlg.show();
			break;
		}
		case R.id.addcontact_call: {
			List<AskDlgItem> items = new ArrayList<AskDlgItem>();
			items.add(new AskDlgItem("微信消息", R.drawable.weixin));
			items.add(new AskDlgItem("QQ消息", R.drawable.qq));
			items.add(new AskDlgItem("短信祝福", R.drawable.message));
			items.add(new AskDlgItem("电话祝福", R.drawable.phone));
			final AskDialog mDlg = new AskDialog(this, items, 0);
			mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// WeChat and QQ blessings need no number, while SMS and phone need a valid
					// mobile. On an invalid number the early return skips the dismiss, so this
					// dialog stays open.
					String no = edtMobile.getText().toString();
					switch (position) {
					case 0:
						sendBlessing(BirthDayUrlActivity.SEND_WEIXIN2);
						break;
					case 1:
						sendBlessing(BirthDayUrlActivity.SEND_QQ2);
						break;
					case 2:
						if (!Util.isMobileNO(no)) {
							myToast.showToast(AddContactActivity.this,
									"请先填写正确的手机号", 1500);
							return;
						}
						sendBlessing(BirthDayUrlActivity.SEND_SMS);
						break;
					case 3:
						if (!Util.isMobileNO(no)) {
							myToast.showToast(AddContactActivity.this,
									"请先填写正确的手机号", 1500);
							return;
						} else {
							call(no);
						}
						break;
					default:
						break;
					}

					mDlg.dismiss();
				}
			});

			mDlg.show();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the view and contact references before the base class finishes tearing down.
		tvOk = null;
		tvTitle = null;
		edtName = null;
		edtMobile = null;
		edtBirthday = null;
		edtgender = null;
		edtSetting = null;
		btnCall = null;
		btnAsk = null;
		ivImage = null;
		ivCamera = null;
		contact = null;
		clearImage();
		super.onDestroy();
	}

	private void showSettingDlg() {
		// The reminder choices are the day counts at the same positions as the labels below, so a
		// list position maps straight to a count. index stays -1 when the stored count matches
		// none of them.
		final int[] aheaddays = new int[] { 0, 1, 3, 7, 10 };
		int index = -1;
		for (int i = 0; i < aheaddays.length; i++) {
			if (aheaddays[i] == getContact().getAheadDays()) {
				index = i;
				break;
			}
		}

		final List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		items.add(new AskDlgItem("生日当天", 0));
		items.add(new AskDlgItem("提前1天", 0));
		items.add(new AskDlgItem("提前3天", 0));
		items.add(new AskDlgItem("提前7天", 0));
		items.add(new AskDlgItem("提前10天", 0));
		final AskDialog mDlg = new AskDialog(this, items, 0);
		mDlg.setGravity(Gravity.CENTER_HORIZONTAL);
		mDlg.setItemIndex(index);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, position 2 stores 3 days and shows "提前3天提醒".
				int days = aheaddays[position];

				getContact().setAheadDays(days);
				edtSetting.setText(items.get(position).displayName + "提醒");

				mDlg.dismiss();
			}
		});
		mDlg.show();
	}

	/**
	 * Opens BirthDayUrlActivity directly with a fixed greeting and the number currently typed in
	 * the field; no server request is made.
	 */
	private void sendBlessing(int style) {
		String text = "因为你的降临，这一天，成了一个美丽的日子，从此世界便多了一抹诱人的色彩。朋友，祝你生日快乐！";
		Intent intent = new Intent(this, BirthDayUrlActivity.class);
		intent.putExtra("style", style);
		intent.putExtra("text", text);
		intent.putExtra("mobile", edtMobile.getText().toString());
		startActivity(intent);
	}

	/**
	 * Posts the share source and the contact uuid to create a birthday link. It uses loader 1 so
	 * it never replaces the save loader's bundle. onLoadFinished and onCancel read the load state
	 * set here to tell this request from a save.
	 */
	private void askBirtday(int style) {
		showWait("正在提交...", this);
		// load states from 200 upward mark a birthday request; the offset holds the style
		setLoadState(style + STYLE_SHARE_BASE);

		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();

		AjaxParams param = new AjaxParams();
		param.put("source", "" + style);
		param.put("to", "" + getContact().getUuid());

		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization,
				Util.GetApiURL(Consts.CreateBirthdayUrl), param);
		request.method = HRLoader.HTTP_POST;
		bundle.putSerializable("request", request);
		paramList.add("request");
		bundle.putStringArrayList("params", paramList);

		LoaderManager manager = getLoaderManager();
		Loader<HashMap<String, String>> loader = manager.getLoader(1);
		if (loader == null) {
			manager.initLoader(1, bundle, this);
		} else {
			manager.restartLoader(1, bundle, this);
		}
	}

	/**
	 * Only an unsaved contact (id -1) has its local photo file removed, and only if that file
	 * exists.
	 */
	private void clearImage() {
		if (this.contactId == -1 && getContact().getPhoto() != null) {
			File f = new File(contact.getPhoto());
			if (f.exists()) {
				f.delete();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1: {
				// The result comes back from CropPictureActivity (request 1).
				// OPTIONS_RECYCLE_INPUT recycles the full-size bitmap after the 100x100 thumbnail
				// is made. The saved path and the changed flag make the next saveContact upload
				// the portrait.
				Bitmap bmp = data.getParcelableExtra("imgData");
				Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bmp,
						100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				ivImage.setImageBitmap(ThumbImage);
				String imageFile = Util.saveImageToFile(this, ThumbImage);
				getContact().setPhoto(imageFile);
				getContact().setPortraitChanged(true);
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void call(String phoneNo) {
		Intent intent = new Intent();
		// ACTION_CALL dials immediately rather than opening the dialer, which Android allows only
		// with the call-phone permission.
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNo));
		startActivity(intent);
	}

	/**
	 * A reply counts as success when it parses as a JSON object without an "error" key. The
	 * contact is then updated for an existing id or inserted for a new one; a parse failure
	 * returns false.
	 */
	private boolean doCaontact(String data) {
		try {
			JSONObject json = new JSONObject(data);
			FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
			if (!json.has("error")) {
				if (contactId > -1) {
					db.update(contact);
				} else {
					db.save(contact);
				}
				return true;
			}
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * On success the portrait flag is cleared and the row is rewritten. onLoadFinished ignores
	 * this result, so a failed upload does not stop the screen from closing.
	 */
	private boolean doUserImage(String data) {
		boolean ret = false;

		try {
			JSONObject json = new JSONObject(data);
			if (!json.has("error")) {
				contact.setPortraitChanged(false);
				FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
				db.update(contact);
				ret = true;
			}
		} catch (JSONException e) {
		}

		return ret;
	}

	/**
	 * The share style is recovered by subtracting the base from the load state. A reply without a
	 * "url" field throws JSONException, which returns false and leads to the failure toast.
	 */
	private boolean doAskBirthdat(String data) {
		boolean ret = false;
		try {
			JSONObject json = new JSONObject(data);
			String text = "我说怎么总感觉少了谁，今天整理生日才发现漏了你的。点个链接帮我填写一下吧。";
			Intent intent = new Intent(this, BirthDayUrlActivity.class);
			intent.putExtra("style", getLoadState() - STYLE_SHARE_BASE);
			intent.putExtra("text", text);
			intent.putExtra("url", json.getString("url"));
			intent.putExtra("mobile", edtMobile.getText().toString());
			startActivity(intent);

			ret = true;
		} catch (JSONException e) {
		}

		return ret;
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> data) {
		// The result map is keyed by request URL, and a null or empty map counts as failure.
		boolean success = data != null && data.size() > 0;

		if (getLoadState() >= STYLE_SHARE_BASE) {
			if (!success
					|| !doAskBirthdat(data.get(((HRLoader) loader).request.get(0).url))) {
				myToast.showToast(this, "请求失败", 1500);
			}

		} else {
			if (success && doCaontact(data.get(((HRLoader) loader).request.get(0).url))) {
				// A second entry means the avatar request also returned a reply.
				if (data.size() > 1) {
					doUserImage(data
							.get(((HRLoader) loader).request.get(1).url));
				}

				// The change is announced with a broadcast on this action before the screen
				// closes.
				Intent intent = new Intent("com.elnoren.nikooga.BIRTHDAYRECEIVER");
				sendBroadcast(intent);
				finish();
			} else {
				myToast.showToast(this, "保存失败", 1500);
			}
		}
		
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the wait dialog during an ask request only destroys loader 1 and keeps the
		// screen open; cancelling during a save closes the screen.
		if (getLoadState() >= STYLE_SHARE_BASE) {
			getLoaderManager().destroyLoader(1);
		} else {
			finish();
		}

		super.onCancel(dialog);
	}
}

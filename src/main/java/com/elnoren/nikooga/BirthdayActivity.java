/*
 * Shows the signed-in user's contacts with their birthdays, ordered by days until each birthday,
 * and lets the user add, edit, delete, sync and request birthdays from friends. initData or
 * syncContact starts loader 0, whose HRContactLoader reads the local database or replaces it with
 * the server's copy. The result is copied into mTotalList, and doFilter copies the subset matching
 * the side-bar letter into mList, which BirthdayListAdapter draws. Delete and share-link requests
 * run on loader 1 through the inherited startLoader and return in the activity's own
 * onLoadFinished. A broadcast receiver sets needRefresh so the next onResume reloads.
 */
package com.elnoren.nikooga;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.SlideBar;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Contact;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.imageparser.PostParser;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current load state is set before each loader start. It is the only thing that tells
 * onCreateLoader, both onLoadFinished methods and onCancel which request a result or cancel
 * belongs to.
 */
public class BirthdayActivity extends HRActivity {

	/**
	 * These are the callbacks for loader id 0, the contact list; HTTP requests on loader id 1
	 * report to this activity's overridden onLoadFinished instead.
	 */
	private LoaderManager.LoaderCallbacks<List<Contact>> mLoaderCallbacks;
	/**
	 * Registered in initReceiver and unregistered in onDestroy.
	 */
	private ContactReceiver contactReceiver;
	/**
	 * Set by ContactReceiver and consumed by onResume, so a reload happens once per batch of
	 * broadcasts and only when the screen is visible again.
	 */
	private boolean needRefresh = false;
	/**
	 * Read from the launching intent; when true, the first finished load offers to import contacts
	 * if none exist.
	 */
	private boolean importContact = false;
	
	/**
	 * Holds the subset of mTotalList currently shown. The adapter and both click listeners index
	 * into it, so it should change only through doFilter, which also notifies the adapter.
	 */
	public static List<Contact> mList;
	/**
	 * Holds every contact from the last finished load, in the loader's countdown order.
	 */
	private List<Contact> mTotalList;
	/**
	 * Holds the contacts ticked in delete mode; contains and remove rely on Contact.equals.
	 */
	private List<Contact> selectItems;
	private boolean isDeleteMode = false;
	private SlideBar mSlideBar;
	private TextView float_letter;
	/**
	 * "★" shows everything, "#" shows names whose first getName_py character is not a letter, and
	 * any other value matches that first character ignoring case.
	 */
	private String filter = "★";
	private Bitmap defaultBmp;
	/**
	 * Caches built-in portraits by index, so each is decoded once; the bitmaps are recycled in
	 * destoryImages.
	 */
	private SparseArray<Bitmap> localImages;
	
	private BirthdayListAdapter mAdapter;
	private LinearLayout bottomToolBar;
	private FrameLayout topToolBar, birthday_emptybar;
	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_birthday);
		importContact = this.getIntent().getBooleanExtra("importContact", false);
		// initObject builds the loader callbacks and initViewList creates the lists and adapter.
		// Both must exist before initData starts the loader, because onLoadFinished writes into
		// mTotalList and calls doFilter.
		initObject();
		initOnClick();
		initViewList();
		initReceiver();
		showWait("正在加载...", this);
		initData();
	}
	
	@Override
	protected void onResume() {
		// The flag is cleared before reloading, so a broadcast that arrives during the load sets
		// it again for the next resume.
		if(this.needRefresh){
			this.needRefresh = false;
			showWait("正在加载...", this);
			initData();
		}
		super.onResume();
	}

	private void initReceiver()
	{
		this.contactReceiver = new ContactReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// This activity itself sends this action after a delete and after a sync, so those also
		// mark it for a reload.
		intentFilter.addAction("com.elnoren.nikooga.BIRTHDAYRECEIVER");
		this.registerReceiver(contactReceiver, intentFilter);
	}
	
	
	private void doImportContact()
	{
		importContact = false;
		// The flag is cleared first, so the prompt appears at most once per launch, and only when
		// the loaded list is empty.
		if(mTotalList.size() ==0){
			MessageDialog.showMessage(this, "提示", "是否马上从通讯录导入联系人生日？", true, new MessageDialog.MessageDialogCallback() {
				
				@Override
				public void onResult(boolean result) {
					if(result){
						showAddContactFromSysContacts();
					}
				}
			});
		}
	}
	
	private void initObject() {

		this.localImages = new SparseArray<Bitmap>();
		this.topToolBar = (FrameLayout) findViewById(R.id.birthday_toptoolbar);
		this.bottomToolBar = (LinearLayout) findViewById(R.id.birthday_lldelete);
		this.birthday_emptybar = (FrameLayout) findViewById(R.id.birthday_emptybar);
		this.mSlideBar = (SlideBar) findViewById(R.id.birthday_slidebar);
		this.float_letter = (TextView) findViewById(R.id.birthday_float_letter);
		this.defaultBmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.default_portrait);

		
		mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Contact>>() {

			@Override
			public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
				if(args != null){
					switch (getLoadState()) {
					case STYLE_INIT:
						String where = "", orderBy = "";
						if (args != null) {
							where = args.getString("where", "");
							orderBy = args.getString("orderBy", "");
						}
						return new HRContactLoader(BirthdayActivity.this, where,
								orderBy);
					case STYLE_SYNC:
						return new HRContactLoader(BirthdayActivity.this, STYLE_SYNC);
					default:
						break;
					}
				}
				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onLoadFinished(Loader<List<Contact>> loader,
					List<Contact> data) {
				// This replaces the whole list; a null result, which is what a failed sync
				// returns, leaves the list empty.
				mTotalList.clear();
				if (data != null) {
					mTotalList.addAll(data);
				}
				doFilter();
				afterRefresh();
				waitClose();
				// This must run before setLoadState(STYLE_NONE), which would hide that a sync just
				// finished. The broadcast also reaches this activity's own receiver, so the next
				// onResume reloads from the database.
				if(getLoadState() == STYLE_SYNC){
					Intent data_intent = new Intent("com.elnoren.nikooga.BIRTHDAYRECEIVER");
					BirthdayActivity.this.sendBroadcast(data_intent);
				}
				setLoadState(STYLE_NONE);
				// The import prompt runs after the state is reset, so the contact count it checks
				// is the freshly loaded one.
				if(importContact) doImportContact();
			}

			@Override
			public void onLoaderReset(Loader<List<Contact>> loader) {
				
			}

		};

	}
	
	/**
	 * Runs only for a server reply to deleteSelect; a reply without an "error" key counts as
	 * success. The local rows are then removed by id, for example ids 3 and 7 build "3,7," and
	 * then "id in (3,7)".
	 */
	private void doDelete(String data) {
		try {
			JSONObject json = new JSONObject(data);
			if (!json.has("error")) {
				FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
				String where = "";
				for (Contact c : selectItems) {
					mTotalList.remove(c);
					where += c.getId() + ",";

				}
				// This guard keeps an empty selection from producing the invalid clause "id in
				// ()".
				if (!where.isEmpty()) {
					where = "id in ("
							+ where.substring(0, where.length() - 1) + ")";
					db.deleteByWhere(Contact.class, where);
				}
				// setDeleteMode(false) clears selectItems, so it must come after the loop that
				// reads them.
				this.setDeleteMode(false);
				
				this.doFilter();
				// The broadcast also reaches this activity's receiver, so the next onResume
				// reloads from the database.
				Intent intent = new Intent("com.elnoren.nikooga.BIRTHDAYRECEIVER");
				this.sendBroadcast(intent);
			} else {
				myToast.showToast(this, "删除失败 ,"+json.getJSONObject("error").getString("message"),
						1500);
			}
		} catch (JSONException e) {
			myToast.showToast(this, "删除失败 , 错误的返回值", 1500);
		}
	}
	
	/**
	 * Opens the share screen with fixed invitation text and the "url" field of the server reply. A
	 * reply without "url", or one that is not JSON, only shows a toast.
	 */
	private void doAskBirthdat(String data) {
		try {
			JSONObject json = new JSONObject(data);
			String text = "我说怎么总感觉少了谁，今天整理生日才发现漏了你的。点个链接帮我填写一下吧。";
			Intent intent = new Intent(this,BirthDayUrlActivity.class);
			// load states from 200 up carry the share target as offset
			intent.putExtra("style", getLoadState() - STYLE_SHARE_BASE);
			intent.putExtra("text", text);
			intent.putExtra("url",json.getString("url"));
			this.startActivity(intent);
		} catch (JSONException e) {
			myToast.showToast(this, "请求失败", 1500);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate; the lists, bitmaps and views
		// are then released, and the cached portraits are recycled.
		this.unregisterReceiver(contactReceiver);
		
		this.topToolBar = null;
		this.birthday_emptybar = null;
		this.bottomToolBar = null;
		this.mListView = null;
		if(this.mList != null){
			this.mList.clear();
			this.mList = null;
		}
		if(this.mTotalList != null){
			this.mTotalList.clear();
			this.mTotalList = null;
		}
		if(this.selectItems != null){
			this.selectItems.clear();
			this.selectItems = null;
		}
		this.mAdapter = null;
		this.mSlideBar = null;
		this.float_letter = null;
		this.filter = null;
		if(this.defaultBmp != null){
			this.defaultBmp.recycle();
			this.defaultBmp = null;
		}
		this.mLoaderCallbacks = null;
		this.destoryImages();
		this.setContentView(R.layout.activity_null);
		super.onDestroy();
	}
	
	/**
	 * Each cached portrait is recycled before the map is dropped, so none of them remain usable
	 * afterwards.
	 */
	private void destoryImages(){
		if(this.localImages != null){
			for(int i=0;i<this.localImages.size();i++){
				Bitmap val = this.localImages.valueAt(i);
				if(val != null){
					val.recycle();
				}
			}
			this.localImages.clear();
			this.localImages = null;
		}
	}

	private void setSelCount() {
		// For example, three selected contacts fill the %1$d slot with 3.
		TextView tvselCount = (TextView) findViewById(R.id.birthday_tvselCount);
		tvselCount
				.setText(String.format("已选择%1$d条", this.selectItems.size()));
	}

	/**
	 * The view's tag holds the toggle: null means not all are selected yet. Selecting all takes
	 * only mList, the filtered rows, not every contact.
	 */
	private void selAll(TextView v) {
		this.selectItems.clear();
		if (v.getTag() == null) {
			this.selectItems.addAll(this.mList);
			v.setTag(1);
			v.setText("全不选");
		}else {
			v.setTag(null);
			v.setText("全选");
		}
		
		this.mAdapter.notifyDataSetChanged();
		this.setSelCount();
	}

	private void initOnClick() {
		// Every button listed here is handled by the switch in onClick.
		int[] ids = { 
				R.id.birthday_tvadd, 
				R.id.birthday_tvcancel, 
				R.id.birthday_tvselectall,
				R.id.birthday_item_tvdelete, 
				R.id.birthday_btnback 
			};
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		this.mSlideBar
				.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {

					@Override
					public void onTouchLetterChange(boolean isTouched, String s) {
						// The floating letter stays visible while the bar is touched and
						// disappears 100 ms after release.
						float_letter.setText(s);
						if (isTouched) {
							float_letter.setVisibility(View.VISIBLE);
						} else {
							float_letter.postDelayed(new Runnable() {

								@Override
								public void run() {
									float_letter.setVisibility(View.GONE);
								}
							}, 100);
						}
						// The filter field updates at once, but the list is rebuilt 300 ms later,
						// so quick drags over several letters filter only once.
						BirthdayActivity.this.filter = s;
						// new Handler() binds to the calling thread's looper, and touch callbacks
						// come on the UI thread, so doFilter runs there.
						Handler handler = new Handler();

						// only filter if no newer letter was touched in the meantime
						Runnable r = new Runnable() {
							public void run() {
								// The null check covers the screen being destroyed during the
								// delay, because onDestroy nulls mList.
								if (mList == null || s != filter)
									return;
								doFilter();
							}
						};
						handler.postDelayed(r, 300);
					}
				});
	}

	/**
	 * The list is rebuilt from mTotalList, keeping its countdown order. For example, with filter
	 * "b", "Bob" matches; with filter "#", a name_py starting with "1" matches.
	 */
	private void doFilter() {
		this.mList.clear();
		if (this.filter.equalsIgnoreCase("★")) {
			this.mList.addAll(this.mTotalList);
		}else if (this.filter.equalsIgnoreCase("#")) {
			for (Contact c : this.mTotalList) {
				if (!Character.isLetter(c.getName_py().charAt(0))) {
					this.mList.add(c);
				}
			}
		} else {
			for (Contact c : this.mTotalList) {
				if (c.getName_py().substring(0, 1)
						.equalsIgnoreCase(this.filter)) {
					this.mList.add(c);
				}
			}
		}
		this.mAdapter.notifyDataSetChanged();
		// The list scrolls back to the top after every filter change; an empty list is left alone.
		if (this.mList.size() > 0) {
			this.mListView.setSelection(0);
		}
		this.setEmptyText();
	}

	/**
	 * The item order must match the positions handled in the switch below.
	 */
	private void showMenu() {
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		items.add(new AskDlgItem("手动添加好友生日", R.drawable.add));
		items.add(new AskDlgItem("从通讯录导入好友生日", R.drawable.contact));
		items.add(new AskDlgItem("让微信好友帮忙填写", R.drawable.weixin));
		items.add(new AskDlgItem("让朋友圈好友帮忙填写", R.drawable.friends));
		items.add(new AskDlgItem("让QQ好友帮忙填写", R.drawable.qq));
		items.add(new AskDlgItem("从云端同步数据", R.drawable.cloud));

		final AskDialog mDlg = new AskDialog(this, items,0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					showAddContact();
					break;
				case 1:
					showAddContactFromSysContacts();
					break;
				case 2:
					askBirtday(BirthDayUrlActivity.SEND_WEIXIN);
					break;
				case 3:
					askBirtday(BirthDayUrlActivity.SEND_FRIENDS);
					break;
				case 4:
					askBirtday(BirthDayUrlActivity.SEND_QQ);
					break;
				case 5:
					syncContact();
					break;
				}
				// The dialog closes after any item, including positions the switch does not
				// handle.
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}
	
	/**
	 * The state must be set before the loader starts, because onCreateLoader picks the sync loader
	 * from it. restartLoader is used when loader 0 already exists, so the new state takes effect.
	 */
	private void syncContact() {
		this.setLoadState(STYLE_SYNC);
		this.showWait("正在加载...", this);
		Bundle bundle = new Bundle();	
		bundle.putInt("style", STYLE_SYNC);
		LoaderManager manager = getLoaderManager();
		Loader<List<Contact>> loader = manager.getLoader(0);
		if (loader == null) {
			manager.initLoader(0, bundle, mLoaderCallbacks);
		} else {
			manager.restartLoader(0, bundle, mLoaderCallbacks);
		}
	}
	
	/**
	 * Any exception, including one from a single bad element, makes the whole result null; doSync
	 * treats that as a failed sync and leaves the database untouched.
	 */
	private static List<Contact> paeserContact(String data) {
		List<Contact> list;
		try {
			JSONArray array = new JSONArray(data);
			list = new ArrayList<Contact>();
			for (int i = 0; i < array.length(); i++) {
				Contact contact = Contact.jsonToContact(array
						.getJSONObject(i));
				// Each contact's own year, month and day are passed back through setBirthday, as
				// doInit does for database rows.
				contact.setBirthday(
						contact.getBirthyear(), 
						contact.getBirthmonth(), 
						contact.getBirthday());
				list.add(contact);
			}
		} catch (Exception e) {
			list = null;
		}
		return list;
	}
	
	/**
	 * Stores STYLE_SHARE_BASE plus the share target as the load state, so onLoadFinished and
	 * onCancel recognise the request by the value being at or above the base. The target is also
	 * sent to the server as "source".
	 */
	private void askBirtday(int style){
		this.showWait("正在提交...", this);
		this.setLoadState(STYLE_SHARE_BASE + style);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		AjaxParams param = new AjaxParams();
		param.put("source",""+style);
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(
				this.getCurrentUser().Authorization,
				Util.GetApiURL(Consts.CreateBirthdayUrl), param);
		request.method = HRLoader.HTTP_POST;
		bundle.putSerializable("request", request);
		paramList.add("request");
		// The bundle lists the key of its request under "params", the same layout deleteSelect
		// uses.
		bundle.putStringArrayList("params", paramList);
		this.startLoader(1, bundle);
	}
	
	private void showAddContactFromSysContacts() {
		Intent intent = new Intent(BirthdayActivity.this,ContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	private void showAddContact() {
		Intent intent = new Intent(BirthdayActivity.this,AddContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	/**
	 * Opens the same screen as adding, but passes the contact's database id.
	 */
	private void showEditContact(Contact contact) {
		Intent intent = new Intent(BirthdayActivity.this,AddContactActivity.class);
		intent.putExtra("id", contact.getId());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	private void setEmptyText() {
		// Pull-to-refresh is offered only when rows are shown; otherwise the empty bar takes its
		// place.
		this.mListView.setPullRefreshEnable(this.mList.size() > 0);
		if (this.mList.size() > 0) {
			this.birthday_emptybar.setVisibility(View.GONE);
		} else {
			this.birthday_emptybar.setVisibility(View.VISIBLE);
		}
	}

	private void initData() {
		this.setLoadState(STYLE_INIT);
		Bundle bundle = new Bundle();
		// Rows with isDelete set are skipped. The "id" ordering is replaced by the countdown sort
		// in doInit.
		bundle.putString("where", "isDelete=0");
		bundle.putString("orderBy", "id");
		LoaderManager manager = getLoaderManager();
		Loader<List<Contact>> loader = manager.getLoader(0);
		if (loader == null) {
			manager.initLoader(0, bundle, mLoaderCallbacks);
		} else {
			manager.restartLoader(0, bundle, mLoaderCallbacks);
		}
	}

	/**
	 * Leaving delete mode clears the selection and resets the select-all tag and label, so the
	 * next entry starts clean. Invalidating the adapter redraws the checkmarks.
	 */
	private void setDeleteMode(boolean deleteMode) {
		if (deleteMode) {
			this.topToolBar.setVisibility(View.VISIBLE);
			this.bottomToolBar.setVisibility(View.VISIBLE);
			this.mListView.setPullRefreshEnable(false);
		} else {
			this.mListView.setPullRefreshEnable(true);
			this.topToolBar.setVisibility(View.GONE);
			this.bottomToolBar.setVisibility(View.GONE);
			this.selectItems.clear();
			this.mAdapter.notifyDataSetInvalidated();
			TextView tv = (TextView)findViewById(R.id.birthday_tvselectall);
			tv.setTag(null);
			tv.setText("全选");
			this.setSelCount();
		}
		this.isDeleteMode = deleteMode;
	}

	private void initViewList() {
		this.mListView = (XListView) findViewById(R.id.birthday_list_listview);
		this.selectItems = new ArrayList<Contact>();
		this.mList = new ArrayList<Contact>();
		this.mTotalList = new ArrayList<Contact>();
		this.mAdapter = new BirthdayListAdapter(this);
		this.mListView.setAdapter(mAdapter);
		// Only pull-to-refresh is used; there is no paging.
		this.mListView.setPullLoadEnable(false);
		this.mListView.setPullRefreshEnable(true);
		this.mListView.setSelector(new ColorDrawable(0));
		this.mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A pull starts a reload only when no other request is running; otherwise it just
				// stops the refresh indicator.
				if (getLoadState() == STYLE_NONE) {
					initData();
				}else{
					afterRefresh();
				}
			}

			@Override
			public void onLoadMore() {
			}
		});

		this.mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Valid rows sit at positions 1 to mList.size(); for example, with 5
						// contacts, positions 0 and 6 are ignored. Returning false leaves the
						// touch unhandled, and a long press already in delete mode does nothing.
						if(isDeleteMode || position>=mList.size()+1 || position<=0) return false;
						setDeleteMode(true);
						Contact contact = mList.get(position - 1);
						selectItems.add(contact);
						setSelCount();
						mAdapter.notifyDataSetInvalidated();
						return true;
					}
				});

		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header
				if(position>=mList.size()+1 || position<=0) return;
				Contact contact = mList.get(position - 1);
				if (isDeleteMode) {
					// In delete mode a tap toggles the row's selection; otherwise it opens the
					// contact for editing.
					if (!selectItems.contains(contact)) {
						selectItems.add(contact);
					} else {
						selectItems.remove(contact);
					}
					setSelCount();
					mAdapter.notifyDataSetInvalidated();
				}else{
					showEditContact(contact);
				}
			}
		});
	}

	/**
	 * Stops both indicators and shows the current time, formatted by Util.friendly_time, as the
	 * last refresh.
	 */
	private void afterRefresh() {
		this.mListView.stopRefresh();
		this.mListView.stopLoadMore();
		this.mListView.setRefreshTime(Util.friendly_time(new Date(System
				.currentTimeMillis())));
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthday_btnback:
			finish();
			break;
		case R.id.birthday_tvadd:
			this.showMenu();
			break;
		case R.id.birthday_item_tvdelete:
			deleteSelect();
			break;
		case R.id.birthday_tvselectall:
			// Select-all works only in delete mode, where the toolbar is visible.
			if (this.isDeleteMode) {
				this.selAll((TextView) v);
			}
			break;
		case R.id.birthday_tvcancel:
			// Cancel is ignored while a request runs, so doDelete still finds the selection when
			// the server replies.
			if(this.getLoadState() == STYLE_NONE){
				setDeleteMode(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only one request may run at a time. Uuids are joined with a trailing comma, for example
	 * "a,b,". The server is asked first, and local rows are removed in doDelete only after a
	 * successful reply.
	 */
	private void deleteSelect() {
		if (this.selectItems.size() > 0) {
			if(this.getLoadState()== STYLE_NONE){
				this.setLoadState(STYLE_DELETE);
				Bundle bundle = new Bundle();
				ArrayList<String> paramList = new ArrayList<String>();				
				AjaxParams param = new AjaxParams();
				String deleteContacts = "";
				for (Contact c : this.selectItems) {
					deleteContacts += c.getUuid() + ",";
				}
				param.put("contact", deleteContacts);
				HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(
						this.getCurrentUser().Authorization,
						Util.GetApiURL(Consts.deleteContactMutilURL), param);
				request.method = HRLoader.HTTP_POST;
				paramList.add("request");
				bundle.putStringArrayList("params", paramList);
				bundle.putSerializable("request", request);
				this.showWait("正在提交...");
				this.startLoader(1, bundle);
			}
		} else {
			myToast.showToast(this, "请先选中需要删除的项", 1500);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			this.showMenu();
			handled = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back leaves delete mode instead of closing the screen.
			if (this.isDeleteMode) {
				this.setDeleteMode(false);
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> data) {
		// A null or empty result means no reply at all.
		if (data == null || data.size() <= 0) {
			myToast.showToast(this, "网络不给力哦", 1500);
		} else {
			// The reply is looked up by the first request's url, which is how the loader's result
			// map is keyed in the shown use.
			HRLoader.HRHttpRequest request = ((HRLoader) loader).request.get(0);

			String value = data.get(request.url);
			if(getLoadState() >= STYLE_SHARE_BASE){
				this.doAskBirthdat(value);
			}else{
				switch (getLoadState()) {
				case STYLE_DELETE:
					doDelete(value);
					break;
				default:
					break;
				}
			}

		}
		// The superclass is called in every case, including after failures.
		super.onLoadFinished(loader, data);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the wait dialog drops a share request, closes the screen during the first
		// load, and drops a sync. During a delete it does nothing, so the request continues.
		if (this.getLoadState() >= STYLE_SHARE_BASE) {
			this.getLoaderManager().destroyLoader(1);
			this.setLoadState(STYLE_NONE);
		} else {
			switch (this.getLoadState()) {
			case STYLE_INIT:
				finish();
				break;
			case STYLE_SYNC:
				this.getLoaderManager().destroyLoader(0);
				this.setLoadState(STYLE_NONE);
				break;
			default:
				break;
			}
		}
		super.onCancel(dialog);
	}
	
	/**
	 * This class is static, so it keeps only the context it is given. The two constructors select
	 * local reading or server sync through style.
	 */
	private static class HRContactLoader extends
			AsyncTaskLoader<List<Contact>> {
		private List<Contact> mData;
		private int style = STYLE_INIT;
		 private Context context;
		 private String where;
		 private String orderBy;


		public HRContactLoader(Context context, int style) {
			super(context);
			this.context = context;
			this.style = style;
			
		}
		
		public HRContactLoader(Context context,String where ,String orderBy) {
			  super(context);
			  this.context = context;
			  this.where = where;
			  this.orderBy = orderBy;
			  this.style = STYLE_INIT;
		 }

		/**
		 * Reads the rows matching where, re-applies each birthday, and sorts them by ascending
		 * countdown.
		 */
		private List<Contact> doInit() 
		{
			FinalDb db = FinalDb.create(context, Util.getUserDataBase(context));
			List<Contact> contactList = db
					.findAllByWhere(Contact.class,
							where, orderBy);
			for(Contact c:contactList){
				c.setBirthday(
					c.getBirthyear(), 
					c.getBirthmonth(), 
					c.getBirthday());
			}
			if(contactList.size()>0){
				Collections.sort(contactList,new SortComparator());
			}
			return contactList;
		}
		
		/**
		 * Runs on the loader's background thread, so blocking getSync calls are acceptable here.
		 * An empty list reply or a parse failure returns null and leaves the database unchanged.
		 */
		private List<Contact> doSync() {
			List<Contact> contactList = null;
			FinalHttp http = new FinalHttp();
			http.addHeader("authorization", User.getInstance(context).Authorization);
			String data = (String) http.getSync(Util
					.GetApiURL(Consts.ContactListURL));

			if(!TextUtils.isEmpty(data)){
				contactList = paeserContact(data);
				if (contactList != null) {
					try {
						data = (String) http.getSync(Util
								.GetApiURL(Consts.ServerTimeURL));
						if(!TextUtils.isEmpty(data)){
							JSONObject json = new JSONObject(data);
							String serverTime = json
									.getString("serverTime");
							// The server time is stored under a key that includes the user id, so
							// each account keeps its own value. A time reply that is empty or
							// fails to parse is ignored and the sync still proceeds.
							if (!serverTime.isEmpty()) {
								MySharedPreferences.getInstance(context).edit()
										.putString(
												"lastUpdateTime"
														+ User.getInstance(context).IDStr,
										serverTime).commit();
							}
						}
					} catch (JSONException e) {
					}
					// replace the local contacts with the server copy
					FinalDb db = FinalDb.create(context, Util.getUserDataBase(context));
					db.deleteAll(Contact.class);
					for (Contact c : contactList) {
						db.save(c);
					}
					contactList.clear();
					// Rows are read back from the database, so the result is what was stored;
					// unlike doInit, this uses no where clause and so returns every row.
					contactList = db
							.findAll(Contact.class);
					if(contactList.size()>0){
						Collections.sort(contactList,new SortComparator());
					}
				}
			}
			return contactList;
		}
		

		@Override
		public List<Contact> loadInBackground() {
			List<Contact> contactList = null;
			// Any style other than init or sync returns null.
			switch (this.style) {
			case STYLE_INIT:
				contactList = this.doInit();
				break;
			case STYLE_SYNC:
				contactList = this.doSync();
				break;
			default:
				contactList = null;
				break;
			}
			return contactList;
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void cancelLoadInBackground() {
			super.cancelLoadInBackground();
		}

		/**
		 * Keeps the latest list in mData and delivers it only while started. The previous list is
		 * cleared afterwards; this does not affect the screen, because onLoadFinished copies into
		 * mTotalList.
		 */
		@Override
		public void deliverResult(List<Contact> data) {
			if (isReset()) {
				if (data != null) {
					data.clear();
				}
				return;
			}
			List<Contact> oldList = mData;
			mData = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
			if (oldList != null && oldList != data) {
				oldList.clear();
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached result is delivered at once. A new load is forced when nothing is cached or
			// when a content change was flagged.
			if (mData != null) {
				deliverResult(mData);
			}
			if (takeContentChanged() || mData == null) {
				forceLoad();
			}
		}

		@Override
		protected void onReset() {
			// The cached list is dropped, so the next start loads again.
			super.onReset();
			onStopLoading();
			mData = null;
		}
	}

	

	/**
	 * Reads the activity's mList directly, using 0-based positions, unlike the click listeners,
	 * which are offset by the list header.
	 */
	private class BirthdayListAdapter extends BaseAdapter {
		private Context context;

		public BirthdayListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return BirthdayActivity.this.mList.size();
		}

		@Override
		public Object getItem(int position) {
			return BirthdayActivity.this.mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact contact = BirthdayActivity.this.mList.get(position);
			Holder holder;
			// Row views are reused, so every field below is set on each call to overwrite values
			// from the previous row.
			if (convertView == null) {
				convertView = View.inflate(this.context,R.layout.birthday_contact_item, null);
				holder = new Holder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.birthday_contact_item_ivcontact);
				holder.tvName = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvname);
				holder.tvDays = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvdays);
				holder.tvBirthday = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvbirthday);
				holder.tvAge = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvage);
				holder.tvDay = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvday);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.birthday_contact_item_ivchecked);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.tvName.setText(contact.getName());
			// A checkmark appears only in delete mode on selected rows; other rows have their
			// image cleared because views are recycled.
			if(isDeleteMode && selectItems != null && selectItems.contains(contact)){
				holder.ivCheck.setImageResource(R.drawable.images_selected);
			}else{
				holder.ivCheck.setImageBitmap(null);
			}
			if (contact.getPhoto()!=null) {
				int resid = contact.getPhotoResId();
				// A resid of -1 means the photo is loaded by FinalBitmap, with defaultBmp used as
				// both the loading and the failure image. Any other value indexes
				// PostParser.contactImageResId.
				if (resid==-1) {
					FinalBitmap.create(context).display(
							holder.ivImage,
							contact.getPhoto(),
							defaultBmp,
							defaultBmp);
				}else{
					// built-in portraits are decoded once and cached
					Bitmap bmp = localImages.get(resid,null);
					if(bmp != null){
						holder.ivImage.setImageBitmap(bmp);
					}else{
						bmp = BitmapFactory.decodeResource(getResources(),
								PostParser.contactImageResId[resid]);
						localImages.put(resid, bmp);
						holder.ivImage.setImageBitmap(bmp);
					}
				}
			} else {
				holder.ivImage.setImageResource(R.drawable.default_portrait);
			}

			Drawable drawable;
			// With no birthday set, the countdown, age and day labels are hidden and a prompt text
			// is shown instead.
			if (contact.birthdayIsNull()) {
				holder.tvDays.setVisibility(View.INVISIBLE);
				holder.tvAge.setVisibility(View.INVISIBLE);
				holder.tvDay.setVisibility(View.INVISIBLE);
				holder.tvBirthday.setText("请设置");
				drawable = BirthdayActivity.this.getResources().getDrawable(
						R.drawable.noset);
			} else {
				holder.tvDays.setVisibility(View.VISIBLE);
				holder.tvAge.setVisibility(View.VISIBLE);
				holder.tvDay.setVisibility(View.VISIBLE);
				if (!contact.getIsLunar()) {
					drawable = BirthdayActivity.this.getResources()
							.getDrawable(R.drawable.gregoria);
					holder.tvBirthday.setText(contact.getBirthmonth()
							+ "月"
							+ contact.getBirthday() + "日");
				} else {
					drawable = BirthdayActivity.this.getResources()
							.getDrawable(R.drawable.lunar);
					String ch_month = MyDateHelper.getChinaMonth(contact
							.getBirthmonth());
					// For a leap lunar month, the leap-month name replaces the normal one.
					if (contact.getIsLeap()) {
						ch_month = MyDateHelper.getChinaLeapMonth(contact.getBirthmonth());
					}
					holder.tvBirthday.setText(ch_month
							+ MyDateHelper.getChinaDay(contact.getBirthday()));
				}
				int leftdays = contact.getCountDown();
				String daysText = "" + leftdays;
				String dateFormat = "过%1$s生日";
				// A countdown of 0 shows "今" with the plain format; any other count gets "后"
				// prefixed. For example, 5 days and age 30 show "5" and "后过30岁生日". Without a birth
				// year or with age 0, the age is left out.
				if (leftdays == 0) {
					daysText = "今";
				} else {
					dateFormat = "后"+dateFormat;
				}	
				String ageStr = "";
				if(contact.getBirthyear() > 0){
					int age = contact.getAge();
					if(age>0)
						ageStr = age+"岁";
				}
				
				holder.tvDays.setText(daysText);
				// The age portion is styled with the pink colour and size 15 through
				// Util.setStringStyle.
				holder.tvAge.setText(Util.setStringStyle(String.format(dateFormat, ageStr), ageStr, true,"#EA7BB5",15));
			}
			holder.tvBirthday.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			return convertView;
		}

	}
	
	private class Holder{
		public TextView tvName, tvDays, tvBirthday, tvAge, tvDay;
		public ImageView ivImage, ivCheck;
	}
	
	/**
	 * Orders contacts by ascending countdown, so a birthday 3 days away (3 − 10 = −7) comes before
	 * one 10 days away.
	 */
	private static class SortComparator implements Comparator<Contact> {

		@Override
		public int compare(Contact lhs, Contact rhs) {
			return (lhs.getCountDown() - rhs.getCountDown());
		}
	}
	
	/**
	 * Only raises the flag; the reload waits for onResume, so a screen in the background does no
	 * work.
	 */
	public class ContactReceiver extends BroadcastReceiver {
		 
		public ContactReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			needRefresh = true;
		}
    }
}

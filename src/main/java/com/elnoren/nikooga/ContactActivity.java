/*
 * Shows the device's contacts, each merged with its birthday and phone number, and marks those
 * already imported so the user can check the rest and send them to the server. onCreate wires the
 * clicks and the list, then starts loader 1. On a background thread the loader reads three
 * provider queries and matches them by contact id. The merged list is copied into mList, sorted,
 * and drawn by the adapter. The OK button runs ImportContactTask, which posts the checked
 * contacts, saves the accepted ones locally, broadcasts the result and closes. The load state
 * guards both phases: STYLE_INIT during loading, STYLE_IMPORT during import, STYLE_NONE otherwise.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Contact;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends HRActivity implements View.OnClickListener{

	private ListView mListView;
	private ContactListAdapter mAdapter;
	/**
	 * Backing list the adapter reads. It is filled by copying the loader's result, so the loader
	 * can clear its own lists without emptying this one.
	 */
	private List<Contact> mList;
	private LoaderManager.LoaderCallbacks<List<Contact>> mLoaderCallbacks;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		initOnClick();
		initListView();
		initContacData();
	}
	
	private void initOnClick(){
		for(int id:new int[]{
				R.id.contact_btnback,
				R.id.contact_tvOK,
				R.id.contact_tvselectall,
		}){
			findViewById(id).setOnClickListener(this);
		}
		// The callbacks only build the loader and copy its result into mList. The loader instance
		// keeps its cached data across restarts.
		mLoaderCallbacks=new LoaderManager.LoaderCallbacks<List<Contact>>() {
			
			@Override
			public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
				// The current load state is passed in as the loader's action. It is STYLE_INIT
				// when called from initContacData.
				return new HRSysContactLoader(ContactActivity.this,getLoadState());
			}

			@Override
			public void onLoadFinished(Loader<List<Contact>> loader,
					List<Contact> data) {
				// Closes the wait dialog opened by initContacData before the list is rebuilt.
				waitClose();
				try{
					mList.clear();
					mList.addAll(data);
					// Collections.sort is stable, so the display-name order from the provider
					// query survives inside each group. Contacts Ann (no birthday), Bob (birthday)
					// and Cy (birthday) become Bob, Cy, Ann.
					Collections.sort(mList, new SortComparator());
					mAdapter.notifyDataSetChanged();
				}
				finally{
					// In finally, so a failed merge or sort still returns the screen to STYLE_NONE
					// and allows import.
					setLoadState(STYLE_NONE);
				}
			}

			@Override
			public void onLoaderReset(Loader<List<Contact>> loader) {
				
			}
		};
	}
	
	/**
	 * Drops the activity's references to the list, adapter and callbacks, then swaps in an empty
	 * layout before the base class finishes teardown.
	 */
	protected void onDestroy() {
		mListView=null;
		mAdapter=null;
		mList=null;
		mLoaderCallbacks=null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}
	
	private void initContacData(){
		// The activity is passed along with the wait message, so cancelling the dialog reaches
		// onCancel and closes the screen.
		showWait("正在加载...", this);
		setLoadState(STYLE_INIT);
		LoaderManager mLoaderPhoneManager=getLoaderManager();
		Loader<List<Contact>> loader1=mLoaderPhoneManager.getLoader(1);
		// The first run creates loader 1. Later calls restart it, so a fresh query runs instead of
		// only the cached result being delivered.
		if (loader1 == null) {
			mLoaderPhoneManager.initLoader(1, null, mLoaderCallbacks);
		} else {
			mLoaderPhoneManager.restartLoader(1, null, mLoaderCallbacks);
		}
	}
	
	private void initListView() {
		mListView=(ListView)findViewById(R.id.contact_lvcontact);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mList=new ArrayList<Contact>();
		mAdapter=new ContactListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact c=mList.get(position);
				// Only entries with id -1 toggle. getContactIdByMoblie returns -1 for a contact
				// with no stored match, and an already imported contact has its stored id here.
				if(c.getId()==-1){
					c.isChecked=!c.isChecked;
					// Invalidating makes the list redraw every row, so the check image follows
					// isChecked.
					mAdapter.notifyDataSetInvalidated();
				}
			}
		});
	}
	
	// contacts with a birthday come first
	private class SortComparator implements Comparator<Contact>{
		@Override
		public int compare(Contact lhs, Contact rhs) {
			// Each side maps to 1 when it has a birthday and 0 when it has none. b1-b0 is then -1
			// when only lhs has a birthday, so lhs goes first; 1 when only rhs has one; 0
			// otherwise.
			int b0 = lhs.birthdayIsNull()?0:1;
			int b1 = rhs.birthdayIsNull()?0:1;
			return b1-b0;
		}
	}
	
	private class ContactListAdapter extends BaseAdapter{
		private Context context;
		private Bitmap imageSelected;
		public ContactListAdapter(Context context) {
			this.context=context;
			// Decoded once per adapter and shared by every checked row, instead of being decoded
			// again on each getView.
			imageSelected=BitmapFactory.decodeResource(getResources(),R.drawable.images_selected);
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact contact=mList.get(position);
			Holder holder=null;
			// Recycled rows reuse their Holder from the tag, so the findViewById lookups happen
			// only when a row view is first inflated.
			if(convertView==null){
				convertView=View.inflate(context, R.layout.sys_contact_item, null);
				holder=new Holder();
				holder.ivImage=(ImageView)convertView.findViewById(R.id.sys_contact_item_ivimg);
				holder.tvName=(TextView)convertView.findViewById(R.id.sys_contact_item_tvname);
				holder.tvBirthday=(TextView)convertView.findViewById(R.id.sys_contact_item_tvbirthday);
				holder.ivCheck=(ImageView)convertView.findViewById(R.id.sys_contact_item_ivcheck);
				holder.tvExists=(TextView)convertView.findViewById(R.id.sys_contact_item_ivexists);
				holder.tvPhone=(TextView)convertView.findViewById(R.id.sys_contact_item_tvphone);
				convertView.setTag(holder);
			}
			else{
				holder=(Holder)convertView.getTag();
			}
			holder.tvName.setText(contact.getName());
			if(!contact.birthdayIsNull()){
				// A year of 0 or less means only month and day are shown. For example, year 0,
				// month 3, day 14 renders as the month and day with the Chinese unit suffixes.
				if(contact.getBirthyear()>0)
					holder.tvBirthday.setText(contact.getBirthyear()+"年"+contact.getBirthmonth()+"月"+contact.getBirthday()+"日");
				else
					holder.tvBirthday.setText(contact.getBirthmonth()+"月"+contact.getBirthday()+"日");
			}
			else{
				// Cleared explicitly because a recycled row may still show the previous contact's
				// birthday.
				holder.tvBirthday.setText(null);
			}
			holder.ivImage.setImageResource(R.drawable.contact);
			holder.tvPhone.setText(contact.getMobile());
			// A positive id marks a contact already imported. It shows the added label and hides
			// its checkbox, so it cannot be selected again.
			if(contact.getId()>0){
				holder.tvExists.setText("已添加");
				holder.ivCheck.setVisibility(View.INVISIBLE);
			}
			else{
				holder.tvExists.setText("");
				holder.ivCheck.setVisibility(View.VISIBLE);
				if(!contact.isChecked)
					holder.ivCheck.setImageBitmap(null);
				else
					holder.ivCheck.setImageBitmap(imageSelected);
			}
			return convertView;
		}
		
	}
	
	private class Holder{
		public TextView tvName;
		public TextView tvBirthday;
		public ImageView ivImage;
		public ImageView ivCheck;
		public TextView tvExists;
		public TextView tvPhone;
	}
	
	/**
	 * Static, so it holds no reference to the activity other than the context it is given.
	 */
	private static class HRSysContactLoader extends AsyncTaskLoader<List<Contact>>{

		List<Contact> mData;
		private Context context;
		int action;
		public HRSysContactLoader(Context context,int action) {
			super(context);
			this.context=context;
			this.action=action;
		}
		
		/**
		 * Results of the three queries. contactList holds already imported contacts and must be
		 * set before getContactData, because getContactIdByMoblie reads it.
		 */
		List<Contact> birthdayList;
		List<Contact> phoneList;
		List<Contact> contactList;
		private List<Contact> getContactBirthdayData() {
			List<Contact> list=new ArrayList<Contact>();
			Cursor cursor = null;
			String[] b_selectionArgs ={ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
			try{
				// The MIME type is bound through selectionArgs, while the birthday event type is
				// concatenated into the clause as a constant.
				String b_selection = ContactsContract.CommonDataKinds.Event.MIMETYPE + " =? AND "+ ContactsContract.CommonDataKinds.Event.TYPE + " = "+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
				cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
						ContactsContract.CommonDataKinds.Event.START_DATE,
						ContactsContract.CommonDataKinds.Event.DISPLAY_NAME_PRIMARY},
						b_selection,b_selectionArgs,null);
				while(cursor.moveToNext()){
					Contact c=new Contact();
					c.setContactId(cursor.getLong(0));
					// Index 0 is the year, 1 the month and 2 the day, matching the setters below.
					int[] d=MyDateHelper.parserDate(cursor.getString(1));
					c.setBirthyear(d[0]);
					c.setBirthmonth(d[1]);
					c.setBirthday(d[2]);
					list.add(c);
				}
			}
			finally{
				if(cursor!=null) cursor.close();
			}
			return list;
		}
		
		private String parserPhone(String phoneNo){
			if (TextUtils.isEmpty(phoneNo)) return null;
			// Only dashes and spaces are removed: "138-0000 1111" becomes "13800001111". A null or
			// empty input yields null.
			return phoneNo.replace("-", "").replace(" ", "");
		}
		private List<Contact> getContactPhoneData() {
			List<Contact> list=new ArrayList<Contact>();
			Cursor cursor = null;
			try{
				// With no selection, every phone row is returned. A contact with several numbers
				// gets one entry per number.
				cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
				while(cursor.moveToNext()){
					Contact c=new Contact();
					c.setContactId(cursor.getLong(0));
					c.setMobile(parserPhone(cursor.getString(1)));
					list.add(c);
				}
			}
			finally{
				if(cursor!=null) cursor.close();
			}
			return list;
		}
		/**
		 * Linear search that takes the first entry with the same contact id. With no match, or a
		 * null list, it returns {0, 0, 0}.
		 */
		private int[] getBirthdayFromData(List<Contact> list,long contactId){
			int[] d = { 0, 0, 0 };
			if (list != null) {
				for (Contact c : list) {
					if (c.getContactId() == contactId) {
						d[0] = c.getBirthyear();
						d[1] = c.getBirthmonth();
						d[2] = c.getBirthday();
						break;
					}
				}
			}
			return d;
		}
		/**
		 * Returns the first number listed for the contact, or null when it has none, so later
		 * numbers of the same contact are never shown.
		 */
		private String getphoneFromData(List<Contact> list,long contactId){
			if (list != null) {
				for (Contact c : list) {
					if (c.getContactId() == contactId) {
						return c.getMobile();
					}
				}
			}
			return null;
		}
		/**
		 * Without a non-empty mobile it returns -1 at once, even if the contact id would match.
		 * Otherwise the first stored contact matching either the contact id or the number
		 * (ignoring case) supplies its id.
		 */
		private long getContactIdByMoblie(long contactId,String moblie){
			if (contactList != null && !TextUtils.isEmpty(moblie)) {
				for (Contact c : contactList) {
					if (contactId == c.getContactId() || moblie.equalsIgnoreCase(c.getMobile())) {
						return c.getId();
					}
				}
			}
			return -1;
		}
		private List<Contact> getContactData(List<Contact> birthdayList,List<Contact> phoneList) {
			List<Contact> list=new ArrayList<Contact>();
			Cursor cursor = null;
			try{
				// The localized ascending sort on display name sets the order that the stable sort
				// in onLoadFinished keeps inside each birthday group.
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts._ID }, null, null, "display_name COLLATE LOCALIZED ASC");
				
				while(cursor.moveToNext()){
					long contactId = cursor.getLong(0);
					String displayName = cursor.getString(1);
					// Column 2 is _ID again, so PotoId receives the same value as contactId.
					Long potoId = cursor.getLong(2);
					Contact c=new Contact();
					c.setContactId(contactId);
					c.PotoId = potoId;
					c.isChecked = false;
					c.setName(displayName);
					Log.d("nikooga", displayName);
					int[] d=getBirthdayFromData(birthdayList,contactId);
					c.setBirthyear(d[0]);
					c.setBirthmonth(d[1]);
					c.setBirthday(d[2]);
					c.setIsLunar(false);
					String mobile=getphoneFromData(phoneList, contactId);
					c.setMobile(mobile);
					// id of an already imported contact, or -1
					c.setId(getContactIdByMoblie(contactId, mobile));
					list.add(c);
				}
			}
			finally{
				if(cursor!=null) cursor.close();
			}
			return list;
		}
		
		@Override
		public List<Contact> loadInBackground() {
			FinalDb db=FinalDb.create(context, Util.getUserDataBase(context));
			// A non-null BirthdayActivity.mList is used as the list of imported contacts.
			// Otherwise they are read from the user's database.
			contactList=BirthdayActivity.mList;
			if(contactList==null)
				contactList=db.findAll(Contact.class);
			birthdayList = getContactBirthdayData();
			phoneList = getContactPhoneData();
			return getContactData(birthdayList,phoneList);
		}
		
		@Override
		public void deliverResult(List<Contact> data) {
			// After a reset no one keeps the result, so its list is cleared. The activity has its
			// own copy in mList.
			if(isReset()){
				if(data!=null)
					data.clear();
			}
			else{
				// The new data is cached before delivery, so onStartLoading can redeliver it
				// later. The previous list is cleared only when it is a different object from the
				// one just delivered.
				List<Contact> oldTmp=mData;
				mData=data;
				if(isStarted())
					super.deliverResult(data);
				if(oldTmp!=null && oldTmp!=data){
					oldTmp.clear();
				}
			}
		}

		@Override
		protected void onStartLoading() {
			// Cached data is delivered at once, and a new query runs only when content changed or
			// nothing has been loaded yet.
			if(mData!=null)
				deliverResult(mData);
			if(takeContentChanged()||mData==null)
				forceLoad();
			
		}
		
		@Override
		protected void onReset() {
			super.onReset();
			// Stopping and dropping the cache means the next start runs a full load.
			onStopLoading();
			mData=null;
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.contact_btnback:
			finish();
			break;
		case R.id.contact_tvselectall:
			selectAll((TextView)v);
			break;
		case R.id.contact_tvOK:
			doImportContact();
			break;
		default:
			break;
		}
	}
	private void selectAll(TextView v){
		boolean checkAll;
		// The tag toggles the mode: null means the next tap checks all and sets a tag, and a
		// non-null tag means the next tap unchecks all and clears it.
		if(v.getTag()==null){
			checkAll=true;
			v.setText("全不选");
			v.setTag(0);
		}
		else{
			checkAll=false;
			v.setText("全选");
			v.setTag(null);
		}
		for(Contact c:mList){
			// Rows with an id of zero or less change. Imported contacts (positive id) keep their
			// flag.
			if(c.getId()<=0)
				c.isChecked= checkAll;
		}
		mAdapter.notifyDataSetInvalidated();
	}
	private void doImportContact(){
		// Import runs only in STYLE_NONE. Load sets STYLE_INIT and import STYLE_IMPORT, so taps
		// during either are ignored.
		switch (getLoadState()) {
		case STYLE_NONE:
			boolean anyChecked=false;
			for(Contact c:mList){
				if(c.isChecked){
					anyChecked=true;break;
				}
			}
			// Pressing OK with nothing checked simply closes the screen.
			if(!anyChecked){
				finish();
				return;
			}
			if(!Util.hasNetwork(this)){
				myToast.showToast(this, "网络不给力哦", 1500);
				return;
			}
			setLoadState(STYLE_IMPORT);
			showWait("正在导入...", this);
			List<Contact> importList=new ArrayList<Contact>();
			for(Contact c:mList){
				if(c.isChecked){
					// Random.nextInt(30) picks a value from 0 to 29, stored as a string photo
					// value on each contact being imported.
					c.setPhoto(""+new Random().nextInt(30));
					importList.add(c);
				}
			}
			new ImportContactTask(this,importList).execute();
			break;
		default:
			break;
		}
	}
	
	private class ImportContactTask extends AsyncTask<Void,Void,Boolean>{
		List<Contact> importList;
		Context contex;
		public ImportContactTask(Context context,List<Contact> importList) {
			this.importList=importList;
			contex=context;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				FinalHttp http=new FinalHttp();
				// Timeout of 5*1000 = 5000 ms.
				http.configTimeout(5*1000);
				http.addHeader("Authorization", getCurrentUser().Authorization);
				http.addHeader("Accept-Encoding", "gzip");
				String result=(String)http.postSync(Util.GetApiURL(Consts.AddContactMutilURL), Contact.contactsToEntity(importList),"application/json");
				if(result!=null){
					Log.e("nikooga",result);
					JSONObject json=new JSONObject(result);
					// A response with a success key counts as success even when success is false.
					// In that case the contacts whose uuid appears in failedIds are removed, and
					// only the rest are saved. A response with no success key, a null body or any
					// exception yields false.
					if(json.has("success")){
						// getString throws when serverTime is absent, which the outer catch turns
						// into a false result.
						String serverTime=json.getString("serverTime");
						if(!json.getBoolean("success")){
							JSONArray josn_array=json.getJSONArray("failedIds");
							Iterator<Contact> it=importList.iterator();
							while(it.hasNext()){
								if(isImportFailed(josn_array, it.next()))
									it.remove();
							}
						}
						// Errors while saving locally or storing the time are swallowed, so the
						// task still returns true.
						try{
							if (importList!=null&&importList.size()>0){
								FinalDb db=FinalDb.create(contex, Util.getUserDataBase(contex));
								for(Contact c:importList){
									db.save(c);
								}
							}
							if (!TextUtils.isEmpty(serverTime)){
								// The server time is stored per user, under lastUpdateTime
								// followed by the user's IDStr.
								MySharedPreferences.getInstance(contex).edit()
								.putString("lastUpdateTime"+User.getInstance(contex).IDStr, serverTime)
								.commit();
							}
						}
						catch(Exception ex){}
						return true;
					}
				}
			}
			catch(Exception ex){}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			waitClose();
			// Returns to STYLE_NONE whatever the result, so a failed import can be retried from
			// the same screen.
			setLoadState(STYLE_NONE);
			if(result){
				// Tells the birthday receiver that an import happened, passing STYLE_IMPORT as the
				// action, and then closes the screen.
				Intent intent=new Intent("com.elnoren.nikooga.BIRTHDAYRECEIVER");
				intent.putExtra("action", STYLE_IMPORT);
				sendBroadcast(intent);
				finish();
			}
			else{
				myToast.showToast(contex, "导入失败", 1500);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Compares the contact's uuid with each id in the array, ignoring case, and returns true on
	 * the first match.
	 */
	private boolean isImportFailed(JSONArray array,Contact c) throws JSONException{
		for(int i=0;i<array.length();i++){
			if(c.getUuid().equalsIgnoreCase(array.getString(i)))
				return true;
		}
		return false;
	}
	
	/**
	 * Cancelling the wait dialog, during either loading or import, closes the screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}

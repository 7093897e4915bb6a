/*
 * Shows the settings of one account book: its name, a grid of the users it is shared with, and a
 * button that deletes the book. The intent extras choose the book and the user, and say whether to
 * sync first; onCreate and onNewIntent either sync and then rebuild the list, or rebuild it at
 * once. userBookList holds the shared users read from the local user_book table, plus action
 * entries with negative ids (add, delete, cancel) that both the grid click handler and the adapter
 * switch on. Deleting a share or the whole book posts to the server and changes local data only
 * after a success reply. A registered broadcast receiver re-syncs on a background service and
 * reloads the list when a share is accepted.
 */
package com.elnoren.nikooga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountBook;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountDaybook;
import com.elnoren.db.AccountMember;
import com.elnoren.db.Contact;
import com.elnoren.db.UserBook;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.image.MyGifImageView;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRService;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccounBookActivity extends HRActivity{
	private GridView gvShareMyBook;
	private TextView tvName;
	/**
	 * Set by AccountBook.isLocalAccount in getIntentData; when true the name can be tapped and the
	 * add and delete entries appear, and when false the share area is hidden.
	 */
	private boolean isLocalBook;
	private String bookName;
	private String bookId;
	private String userId;
	
	private List<UserBook> userBookList;
	/**
	 * These negative ids mark the grid's action entries, so onItemClick and getView can tell them
	 * apart from shared users.
	 */
	private final int ID_ADD = -10;
	private final int ID_DEC = -11;
	private final int ID_CANCEL = -12;
	/**
	 * While true, the only action entry is cancel, each user cell shows a delete mark, and tapping
	 * a user removes its share.
	 */
	private boolean deleteMode = false;
	/**
	 * Read from the intent; onCreate and onNewIntent clear it before they start a sync.
	 */
	private boolean needSync = false;
	
	private AcceptShareReceiver acceptShareReceiver;
	
	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_edit_account_book);
		
		// getIntentData must run before initObject, because initObject reads isLocalBook to set
		// the name drawable and to hide the share area.
		getIntentData(getIntent());
		initObject();
		initReceiver();
		
		Log.e("onCreate", "" + needSync);
		
		// Both paths end in initData; with a sync, initData is called from the sync callback.
		if (needSync) {
			needSync = false;
			syncAccount();
		} else {
			initData();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only the data is reloaded here; the views that initObject set up keep their existing
		// configuration.
		getIntentData(intent);
		Log.e("onNewIntent", "" + needSync);
		if (needSync) {
			needSync = false;
			syncAccount();
		} else {
			initData();
		}
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		// The receiver registered in initReceiver is unregistered here and the field is cleared.
		if (acceptShareReceiver != null) {
			unregisterReceiver(acceptShareReceiver);
			acceptShareReceiver = null;
		}
		super.onDestroy();
	}
	
	private void getIntentData(Intent intent) {
		bookName = intent.getStringExtra("bookName");
		bookId = intent.getStringExtra("bookId");
		userId = intent.getStringExtra("userId");
		needSync = intent.getBooleanExtra("needSync", false);
		
		isLocalBook = AccountBook.isLocalAccount(this, userId);
	}
	
	private void syncAccount() {
		// The callback reloads the list whether the sync succeeded or not.
		AccountBook.syncAccount(this, null, getUserDb(), new AccountBook.SyncCallback() {
			
			@Override
			public void onResult(Boolean success, String msg) {
				//更新修改时间
				// Only after a successful sync: a failed one keeps the old time, so the next sync
				// still asks for what this one missed.
				String serverTime = success ? Contact.getServerTime() : null;
				if (!TextUtils.isEmpty(serverTime)) {
					// The key is per user: "lastUpdateTime_account" followed by the current user's
					// id string.
					MySharedPreferences.getInstance(EditAccounBookActivity.this).edit().putString("lastUpdateTime_account" + getCurrentUser().IDStr, serverTime).commit();
				}
				
				initData();
			}
		});
	}
	
	@Override
	protected boolean canInitService() {
		return true;
	}
	
	private void initReceiver() {
		acceptShareReceiver = new AcceptShareReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elnoren.nikooga.ACCEPTSHARERECEIVER");
		// Only senders holding the app's signature permission (the app's own JPushReceiver) reach it.
		registerReceiver(acceptShareReceiver, intentFilter, "com.elnoren.nikooga.permission.JPUSH_MESSAGE", null);
	}
	
	private void initObject() {
		userBookList = new ArrayList<UserBook>();
		findViewById(R.id.edit_accountbook_btnback).setOnClickListener(this);
		
		Button btnDelete = (Button)findViewById(R.id.edit_accountbook_btndelete);
		btnDelete.setOnClickListener(this);
		
		tvTitle = (TextView)findViewById(R.id.edit_accountbook_tvtitle);
		tvTitle.setText("设置账本");
		
		tvName = (TextView)findViewById(R.id.edit_accountbook_tvname);
		// The add drawable on the right of the name appears only for local books, whose name can
		// be tapped to edit.
		tvName.setCompoundDrawablesWithIntrinsicBounds(null, null, isLocalBook ? getResources().getDrawable(R.drawable.account_add) : null, null);
		if (isLocalBook) {
			//add click事件 显示账本编辑界面
			tvName.setOnClickListener(this);
		} else {
			//隐藏共享用户
			findViewById(R.id.edit_accountbook_llshare).setVisibility(View.GONE);
		}
		
		gvShareMyBook = (GridView)findViewById(R.id.edit_account_book_gv);
		gvShareMyBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes userBookList directly, since the adapter serves that list
				// in order.
				UserBook user_book = userBookList.get(position);
				
				switch ((int)user_book.getId()) {
					case ID_CANCEL:		
						setDeleteMode(false);
						break;
					
					case ID_DEC:
						setDeleteMode(true);
						break;
						
					case ID_ADD:
						showShareAccountBook();
						break;
					
					// Taps on real users do nothing unless delete mode is on.
					default:
						if (deleteMode) {
							deleteShareUser(user_book);
						}
						break;
				}
			}
		});
	}
	
	//是否删除模式
	private void setDeleteMode(boolean value) {
		// Returns at once if the mode is unchanged, so action entries are never added twice.
		if (value != deleteMode) {
			deleteMode = value;
			
			if (deleteMode) {
				// The walk goes backward so that removals don't shift items still to be visited;
				// it strips the add and delete entries, leaving only users, before the cancel
				// entry is appended.
				for (int i=userBookList.size() - 1; i>=0; i--) {
					UserBook ub = userBookList.get(i);
					if (ub.getId() == ID_ADD || ub.getId() == ID_DEC) {
						userBookList.remove(ub);
					}
				}
				
				UserBook user_book_cancel = new UserBook();
				user_book_cancel.setId(ID_CANCEL);
				user_book_cancel.setBookName("取消");
				userBookList.add(user_book_cancel);
				
			} else {
				for (int i=userBookList.size() - 1; i>=0; i--) {
					UserBook ub = userBookList.get(i);
					if (ub.getId() == ID_CANCEL) {
						userBookList.remove(ub);
					}
				}
				
				UserBook user_book_add = new UserBook();
				user_book_add.setId(ID_ADD);
				user_book_add.setBookName("添加用户");
				userBookList.add(user_book_add);
				
				// The delete entry is added only when at least one user sits before the add entry:
				// with two users the size is 3 and it is added; with none the size is 1 and it is
				// skipped.
				if (userBookList.size() > 1) {
					UserBook user_book_dec = new UserBook();
					user_book_dec.setId(ID_DEC);
					user_book_dec.setBookName("删除用户");
					userBookList.add(user_book_dec);
				}
			}
			
			((ShareViewAdapter) gvShareMyBook.getAdapter()).notifyDataSetChanged();
		}
	}
	
	//删除共享用户
	private void deleteShareUser(final UserBook userBook) {
		// Posts the book id and the user's id; on a success reply it removes the row from the
		// local database and from the list, then leaves delete mode, which rebuilds the action
		// entries.
		FinalHttp http = new FinalHttp();  
		AjaxParams params = new AjaxParams();
		params.put("book", this.bookId);
		params.put("user", userBook.getUserId());
		
		http.addHeader("Authorization", getCurrentUser().Authorization);
		showWait("正在删除...");
		http.post(Util.GetApiURL(Consts.AccountShareDestroyURL), params, new AjaxCallBack<String>(){

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				waitClose();
				
				try {
					JSONObject json = new JSONObject(t);
					// A missing or false "success" falls into the error branch, which reads
					// error.message; if that object is absent, the JSONException branch shows the
					// generic failure toast.
					if (json.has("success") && json.getBoolean("success")) {						
						// The nickname is read before the row is deleted so the toast can still
						// show it.
						String userName = userBook.getNickName();
						getUserDb().delete(userBook);
						userBookList.remove(userBook);
						setDeleteMode(false);
						
						myToast.showToast(EditAccounBookActivity.this,
								String.format("已经取消对用户\"%1$s\"的共享",
								userName), 1500);
					} else {
						JSONObject errorObj = json.getJSONObject("error");
						myToast.showToast(EditAccounBookActivity.this, errorObj.getString("message"), 1500);
					}
				} catch (JSONException e) {
					myToast.showToast(EditAccounBookActivity.this, "删除用户失败"	, 1500);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(EditAccounBookActivity.this, "删除用户失败", 1500);
			}
		});
	}
	
	/**
	 * Loads the local user_book rows for this book ordered by creation, maps each to a UserBook
	 * carrying this book's id and name, appends the action entries for local books, then sets a
	 * new adapter and resizes the grid.
	 */
	private void initData() {
		// The list is rebuilt with the add and delete entries, so delete mode ends with it.
		deleteMode = false;
		userBookList.clear();
		// bookId goes through sqlLiteral, so it appears in the query as a quoted, escaped literal.
		String sql = String.format("select * from user_book where bookId = %1$s order by created", sqlLiteral(bookId));
		List<DbModel> dbList = getUserDb().findDbModelListBySQL(sql);
		
		// A null or empty result leaves only the action entries; with just the add entry the size
		// is 1, so no delete entry follows.
		if (dbList != null && dbList.size() > 0) {
			for (DbModel dbModel : dbList) {
				UserBook user_book = new UserBook();
				user_book.setId(dbModel.getInt("id"));
				user_book.setIdStr(dbModel.getString("idStr"));
				user_book.setBookId(this.bookId);
				user_book.setBookName(this.bookName);
				user_book.setUserId(dbModel.getString("UserId"));
				user_book.setAvatarUrl(dbModel.getString("avatarUrl"));
				user_book.setNickName(dbModel.getString("nickName"));
				userBookList.add(user_book);
			}
		}
		
		if (isLocalBook) {
			UserBook user_book_add = new UserBook();
			user_book_add.setId(ID_ADD);
			user_book_add.setBookName("添加用户");
			userBookList.add(user_book_add);
			
			if (userBookList.size() > 1) {
				UserBook user_book_dec = new UserBook();
				user_book_dec.setId(ID_DEC);
				user_book_dec.setBookName("删除用户");
				userBookList.add(user_book_dec);
			}
		}
		
		tvName.setText(bookName);
		
		// A new adapter is set on each reload, and the transparent selector keeps tapped cells
		// from showing a highlight.
		gvShareMyBook.setAdapter(new ShareViewAdapter(this));			
		gvShareMyBook.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The height is computed after the adapter is set, because it measures views produced by
		// that adapter.
		setListViewHeightBasedOnChildren();
		((ShareViewAdapter) gvShareMyBook.getAdapter()).notifyDataSetChanged();
	}
	
	//显示账本共享界面
	private void showShareAccountBook() {
		Intent intent = new Intent(this, ShareAccountBookActivity.class);
		intent.putExtra("bookId", this.bookId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * String.valueOf turns a null value into the text "null" before escaping, so a null id becomes
	 * the quoted string 'null', not SQL NULL; single quotes are doubled, so O'Neil becomes
	 * 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Removes the members, daybook entries, categories and user links keyed by the book id, then
	 * removes the book row itself, which is matched on idStr.
	 */
	private void deleteAccountLocalData() {
		FinalDb db = getUserDb();
		String bookIdLiteral = sqlLiteral(bookId);
		//删除账本成员
		db.deleteByWhere(AccountMember.class, String.format("book_id =%1$s", bookIdLiteral));
		
		//删除账本日帐
		db.deleteByWhere(AccountDaybook.class, String.format("book_id =%1$s", bookIdLiteral));
		
		//删除账本分类
		db.deleteByWhere(AccountCategory.class, String.format("book_id =%1$s", bookIdLiteral));
		
		//删除账本用户
		db.deleteByWhere(UserBook.class, String.format("bookId =%1$s", bookIdLiteral));
		
		//删除账本
		db.deleteByWhere(AccountBook.class, String.format("idStr =%1$s", bookIdLiteral));
	}
	
	/**
	 * Posts the book id; on a success reply it removes the local data, flags MyAccountActivity and
	 * AccountBookActivity to refresh, and closes this screen.
	 */
	private void deleteAccount() {
		FinalHttp http = new FinalHttp();  
		AjaxParams params = new AjaxParams();
		params.put("id", this.bookId);

		http.addHeader("Authorization", getCurrentUser().Authorization);
		showWait("正在删除...");
		http.post(Util.GetApiURL(Consts.AccountDestroyURL), params, new AjaxCallBack<String>(){

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				waitClose();
				
				try {
					JSONObject json = new JSONObject(t);
					if (json.has("success") && json.getBoolean("success")) {
						deleteAccountLocalData();
						MyAccountActivity.needRefresh = true;
						AccountBookActivity.needRefresh = true;
						
						finish();
						myToast.showToast(EditAccounBookActivity.this, "删除账本成功", 1500);
					} else {
						JSONObject errorObj = json.getJSONObject("error");
						myToast.showToast(EditAccounBookActivity.this, errorObj.getString("message"), 1500);
					}
				} catch (JSONException e) {
					myToast.showToast(EditAccounBookActivity.this, "删除账本失败"	, 1500);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(EditAccounBookActivity.this, "删除账本失败", 1500);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.edit_accountbook_btnback:
			this.finish();
			break;
			
		case R.id.edit_accountbook_tvname:
			showEditAccountBook();
			break;
			
		case R.id.edit_accountbook_btndelete:
			// The user's default book, compared case-insensitively, cannot be deleted; any other
			// book is deleted only after the confirm dialog returns true.
			if (this.bookId.equalsIgnoreCase(getCurrentUser().defaultBook)) {
				myToast.showToast(this, "不能删除默认账本", 1500);
			} else {
				MessageDialog.showMessage(this, "提示", String.format("确定删除账本\"%1$s\"？", bookName), true, new MessageDialog.MessageDialogCallback() {
					
					@Override
					public void onResult(boolean result) {
						if (result) {
							deleteAccount();
						}
					}
				});
			}
			break;
		}
	}
	
	private void showEditAccountBook() {
		Intent intent = new Intent(this, AddAcountBookActivity.class);
		intent.putExtra("bookName", bookName);
		intent.putExtra("bookId", bookId);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(intent, 1);
	}
		
	/**
	 * Assumes three columns: it measures the first item of each row and sums the heights. For
	 * example, 7 items give rows starting at 0, 3 and 6, so three heights are added, plus 16dp.
	 */
	public void setListViewHeightBasedOnChildren() { 
		// 每行 3 项，只测量每行第一项的高度
		int totalHeight = 0; 
		for(int i = 0, len = userBookList.size(); i < len; i+=3) {
                View listItem = gvShareMyBook.getAdapter().getView(i, null, gvShareMyBook); 
                // measure(0, 0) passes UNSPECIFIED for both dimensions, so each item reports its
                // natural size.
                listItem.measure(0, 0); 
                
                
                totalHeight += listItem.getMeasuredHeight();
        } 
		
		ViewGroup.LayoutParams params = gvShareMyBook.getLayoutParams(); 
        params.height = totalHeight + Util.dip2px(this, 16);
        gvShareMyBook.setLayoutParams(params);
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 comes from showEditAccountBook: the new name is shown and kept for the delete prompt.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					tvName.setText(bookName = data.getStringExtra("bookName"));
					break;
			}
		}
	}

	/**
	 * Caches a grid cell's three child views in the cell's tag, so recycled cells skip
	 * findViewById.
	 */
	class ShareBookHolder {
		public MyGifImageView shareiv;
		public TextView sharetv;
		public ImageView ivDelete;
	}
	
	private class ShareViewAdapter extends BaseAdapter {
		private Context context;
		
		
		public ShareViewAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return userBookList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return userBookList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The position serves as the item id; the UserBook's own id is not used here.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			UserBook userBook = userBookList.get(position);
			
			ShareBookHolder holder;
			if (convertView == null) {
				holder = new ShareBookHolder();
				
				convertView = View.inflate(context, R.layout.account_book_settings_item, null);
				
				holder.shareiv = (MyGifImageView) convertView.findViewById(R.id.accountbook_item_image);
				holder.sharetv = (TextView) convertView.findViewById(R.id.accountbook_item_tv);
				holder.ivDelete = (ImageView)convertView.findViewById(R.id.accountbook_item_ivdelete);
				
				convertView.setTag(holder);
			} else {
				holder = (ShareBookHolder) convertView.getTag();
			}

			// The delete mark is cleared first, because a recycled cell may still carry one from
			// the user it showed before.
			holder.ivDelete.setImageBitmap(null);
			
			switch ((int)userBook.getId()) {
				case ID_CANCEL:				
					
					// Action cells show a centred icon, while user cells get a circular,
					// centre-cropped avatar that FinalBitmap loads from the avatar URL.
					holder.shareiv.setScaleType(ImageView.ScaleType.CENTER);
					holder.shareiv.setImageResource(R.drawable.sync);
					holder.sharetv.setText(userBook.getBookName());
					break;
				
				case ID_DEC:
					
					holder.shareiv.setScaleType(ImageView.ScaleType.CENTER);
					holder.shareiv.setImageResource(R.drawable.account_dec);
					holder.sharetv.setText(userBook.getBookName());
					break;
					
				case ID_ADD:	
					
					holder.shareiv.setScaleType(ImageView.ScaleType.CENTER);
					holder.shareiv.setImageResource(R.drawable.category0);
					holder.sharetv.setText(userBook.getBookName());
					break;
				
				default:					
					//异步加载用户头像
					holder.shareiv.setType(MyGifImageView.TYPE_CIRCLE);
					holder.shareiv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					FinalBitmap.create(EditAccounBookActivity.this).display(holder.shareiv, userBook.getAvatarUrl());
					holder.sharetv.setText(userBook.getNickName());
					
					// The delete mark is shown only on user cells, and only while delete mode is
					// on.
					if (deleteMode) {
						holder.ivDelete.setImageResource(R.drawable.clear);
					}
					break;
			}
		
			return convertView;
		}
	}
	
	/**
	 * 接受共享
	 */
	public class AcceptShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared without regard to case, although the filter registered in
			// initReceiver admits only this action.
			if (intent.getAction().equalsIgnoreCase("com.elnoren.nikooga.ACCEPTSHARERECEIVER")) {
				// The receiver replaces the book id and name shown here; userId and isLocalBook
				// stay as they were.
				bookName = intent.getStringExtra("bookName");
				bookId = intent.getStringExtra("bookId");
				needSync = intent.getBooleanExtra("needSync", false);
				
				showWait("生在同步...");
				// The sync runs blocking inside onExec on the service; onResult then closes the
				// wait dialog and reloads the list only on success.
				getService().exec(new HRService.HRServiceCallBack() {
					
					@Override
					public void onResult(boolean success) {
						waitClose();
						if (success) {
							initData();
						}
					}
					
					@Override
					public boolean onExec() {
						boolean success = AccountBook.syncAccountSync(EditAccounBookActivity.this, null, getUserDb());
						if (success) {
							//更新修改时间
							String serverTime = Contact.getServerTime();
							if (!TextUtils.isEmpty(serverTime)) {
								MySharedPreferences.getInstance(EditAccounBookActivity.this).edit().putString("lastUpdateTime_account" + getCurrentUser().IDStr, serverTime).commit();
							}
						}
						
						return success;
					}
				});
			}
		}
	}
}

/*
 * Lists the account members of one book, read from the user's local database together with those
 * whose book_id is '0'. The user can tap a member to return its id to the caller, or long-press
 * one to delete it on the server and then locally. onCreate reads bookId, isSelect and memberId
 * from the intent, and initMemberList builds the adapter and marks the passed-in member. A long
 * press turns on delete mode and records selectedItem. The confirm dialog then calls delectMember,
 * and each of its outcomes turns delete mode off again.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountMember;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMemberActivity extends HRActivity implements View.OnClickListener{

	/**
	 * Static flag checked in onResume: when true, the list is reloaded from the database and the
	 * flag is reset. onCreate clears it so a new screen starts without a pending reload.
	 */
	public static boolean needRefresh=false;
		
	private TextView addMember;
	
	private String bookId;
	private String memberId;
	private List<AccountMember> members;
	private ListView mListView;
	
    private ViewHolder holder;
    private EditMemberAdapter myAdapter;
	/**
	 * Row index chosen for deletion, or -1 when none. delectMember reads it when sending the
	 * request and again in onSuccess, so it must still point at the same row when the response
	 * arrives.
	 */
	private int selectedItem=-1;
	/**
	 * Row whose member id matched the intent's memberId, or -1. The adapter paints that row's
	 * background, and a reload without a match leaves the old value in place.
	 */
	private int highlightPosition = -1;
	private boolean isDeleteMode=false;
	
	/**
	 * Select mode: the add button is hidden and long presses never start a deletion.
	 */
	private boolean isSelect=false;
	private TextView memberDe;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needRefresh=false;
		setContentView(R.layout.activity_edit_member);
		bookId=getIntent().getStringExtra("bookId");
		isSelect=getIntent().getBooleanExtra("isSelect", false);
		memberId=getIntent().getStringExtra("memberId");
		initObject();
		
	}

	@Override
	protected void onResume() {
		if (needRefresh){
			needRefresh=false;
			initMemberList();
		}
		
		super.onResume();
	}
	private void initObject(){		
		findViewById(R.id.editmember_btnback).setOnClickListener(this);
		addMember=(TextView)findViewById(R.id.add_member);		
		addMember.setOnClickListener(this);
		if(isSelect) addMember.setVisibility(View.GONE);
		initMemberList();
	}
	
	private void initMemberList(){
		FinalDb db=getUserDb();
		// Matches rows by escaped bookId or the literal '0'. For example, bookId 12 gives
		// book_id='12' or book_id='0'. String.valueOf turns a null bookId into the text "null"
		// before escaping.
		members=db.findAllByWhere(AccountMember.class,String.format("book_id=%1$s or book_id='%2$s'",DatabaseUtils.sqlEscapeString(String.valueOf(bookId)),"0"));
		
		mListView=(ListView)findViewById(R.id.editmember_lv);		
		mListView.setVerticalScrollBarEnabled(true);
		myAdapter=new EditMemberAdapter(this, members);
		mListView.setAdapter(myAdapter);
		mListView.setFooterDividersEnabled(true);
		
		if(!TextUtils.isEmpty(memberId)){
			
			// Compares ids case-insensitively and stops at the first match. setSelection scrolls
			// that row into view.
			for(int i=0;i<members.size();i++){
				if(memberId.equalsIgnoreCase(members.get(i).getIdStr())){
					mListView.setSelection(i);
					highlightPosition = i;
					break;
				}
			}
			
		}
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This handler returns false, so the same press may also be delivered as an item
				// click. onItemClick ignores that click because delete mode is already on by then.
				if (isSelect||isDeleteMode) return false;
				
				setDeleteMode(true);	

				
				// Toggles the chosen row. Leaving delete mode always resets it to -1, so a fresh
				// long press normally takes the pressed position.
				if (selectedItem!=position)
				{
					selectedItem=position;
				}else
				{
					selectedItem=-1;
				}
				myAdapter.notifyDataSetInvalidated();
				// Confirming calls delectMember. Cancelling leaves delete mode, which clears the
				// selection and redraws the rows.
				MessageDialog.showMessage(EditMemberActivity.this, "提示", "是否确定删除该成员", "确定", "取消", new MessageDialog.MessageDialogCallback(){
					@Override
					public void onResult(boolean result) {
						if (result) 
							delectMember();
						else
							setDeleteMode(false);
						
					}});
				
				return false;
			}
			
		});
		

		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isDeleteMode)	return;
				// In both pick and browse mode, a tap returns the member's id with RESULT_OK and
				// closes the screen.
				memberId=members.get(position).getIdStr();
				Intent intent=new Intent();
				intent.putExtra("memberId", memberId);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
		
	}
	/**
	 * Leaving delete mode clears the selection and redraws the list; entering it only sets the
	 * flag.
	 */
	private void setDeleteMode(boolean value){
		if (!value)
		{
			selectedItem=-1;
			myAdapter.notifyDataSetInvalidated();
		}
		isDeleteMode=value;
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {	
		case R.id.editmember_btnback:
			finish();
			break;
			
		case R.id.add_member:
			Intent intent=new Intent(this,AddMemberActivity.class);
			intent.putExtra("bookId", bookId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		default:
			break;
		}		
	}
	/**
	 * Caches the name view of one row view and is stored as that view's tag.
	 */
	class ViewHolder {		
		TextView tv_displayname;
	}
	private class EditMemberAdapter extends BaseAdapter{
		
		
		private LayoutInflater mInflater;
		private List<AccountMember> mList;
		private Context context;
		
		public EditMemberAdapter(Context cxt,
				List<AccountMember> mData) {
			context = cxt;
			mList = mData;
			mInflater = LayoutInflater.from(context);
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final AccountMember item = mList.get(position);
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.reportdialog_item, null);
	            holder = new ViewHolder();	    		
	    		holder.tv_displayname = (TextView)convertView.findViewById(R.id.report_item_tvdisplayname);	    		
	    		convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			} 
			// Each bind resets the background, so only the matching position is tinted. For
			// example, with highlightPosition 3, row 3 is tinted and every other row gets no
			// background.
			if(highlightPosition==position){
				   convertView.setBackgroundResource(R.color.ffe1ef);				
			} else {
				   // a recycled row may carry another member's highlight
				   convertView.setBackgroundResource(0);
			}
			holder.tv_displayname.setText(item.getName());
			
			return convertView;
		}	
			

		
	 }		
	
	/**
	 * Posts the selected member's id with the user's Authorization header and a 5-second timeout.
	 * A reply containing "success" removes the member from the database and the list. Any other
	 * reply shows the server's error message.
	 */
	private void delectMember() {
		if (!isDeleteMode) return;
		if (selectedItem==-1) return;
		
	     showWait("正在删除成员...");	     	     
	     FinalHttp http = new FinalHttp();
	     http.configTimeout(5000);
	     AjaxParams params = new AjaxParams();
	     params.put("id", members.get(selectedItem).getIdStr());      
	     http.addHeader("Authorization",getCurrentUser().Authorization);
	            http.post(Consts.HttpHostName2 + Consts.ApiUrl + "account/member/destroy",
	           		  params, new AjaxCallBack<String>() {
	      @Override
	      public void onSuccess(String t) {
	     	super.onSuccess(t);
	     	waitClose();
	     	try {
	     		FinalDb db=getUserDb();
	     		JSONObject jsonObj=new JSONObject(t);
	     		if(jsonObj.has("success")){
	     			// The member must be read before setDeleteMode(false), because that resets
	     			// selectedItem to -1.
	     			AccountMember accountMember=members.get(selectedItem);
	     			db.delete(accountMember);
	     			setDeleteMode(false);
	     			members.remove(accountMember);
	     			myAdapter.notifyDataSetChanged();
	     			
	     		}else{
	     			setDeleteMode(false);
	     			
					// If the reply has no error.message, a JSONException is thrown and only
					// printed; delete mode has already been left.
					JSONObject error=jsonObj.getJSONObject("error");
					myToast.showToast(EditMemberActivity.this, error.getString("message"), 1500);
	     		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	     	
	     }
	
	      
	     
	     // On a network or HTTP failure, closes the wait dialog, leaves delete mode and shows a
	     // failure toast.
	     public void onFailure(Throwable t, int errorNo,String strMsg) {
	    	 super.onFailure(t, errorNo, strMsg);
	    	 waitClose();
	    	 setDeleteMode(false);
	    	 myToast.showToast(EditMemberActivity.this, "删除成员失败", 1500); 
	    	 Log.i("tag",strMsg);
	     }
	   });
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back first cancels delete mode and only closes the screen when delete mode is off.
			if (isDeleteMode)
			{
				setDeleteMode(false);
				handled=true;
				
			}else			
				handled=super.onKeyDown(keyCode, event);
			break;
		default:
			handled=super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	

}

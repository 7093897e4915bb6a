/*
 * Shows the user's favorited posts and lets them remove favorites in bulk. onCreate shows a
 * cancelable wait dialog; cancelling it closes the screen. It then fetches one page of favorites,
 * which parserPost adds to mList, and the adapter draws each row with up to imageCount thumbnails.
 * A long press on a row or a thumbnail enters delete mode. In that mode taps toggle items in
 * selectedItems instead of opening the post; select-all, cancel and the Back key act on the mode.
 * Deleting posts the comma-joined post ids. When the server's count matches the selection, the
 * selected items are dropped from mList and delete mode ends.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectPostActivity extends HRActivity implements View.OnClickListener{
	private ListView mListView;
	/**
	 * Posts in display order. The adapter is given this same list object, so edits here show up
	 * after a notify call.
	 */
	private List<PostContent> mList;
	private PostListAdapter mAdapter;
	private TextView tv_nocollection; 
	private FrameLayout fl_deletecollection_top, fl_deletecollection_bottom;
	/**
	 * Posts marked in delete mode. PostContent does not override equals, so contains and remove
	 * match by object identity.
	 */
	private List<PostContent> selectedItems = new ArrayList<PostContent>();	
	private TextView collection_tvselCount, collection_tvcancel, collection_tvselectall;
	private TextView tv_item_delete;
	/**
	 * Sent as the count parameter. Only this first page is ever requested.
	 */
	private int pageSize = 10;
	/**
	 * The most thumbnails drawn per row. It is recomputed from the screen width in onCreate.
	 */
	private int imageCount = 3;
	/**
	 * True while the delete bars are shown. It decides whether a tap selects an item or opens it.
	 */
	private Boolean deleteState = false;
	/**
	 * Decoded in the adapter constructor and recycled in onDestroy.
	 */
	private Bitmap bmpRecommend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_collect);
		// The width left after a 100 dp margin is split into 190-pixel slots and capped at 3.
		// Example: 1080 px at density 3 gives (1080 - 300) / 190 = 4, which is capped to 3. A
		// narrow screen can give 0 or less, and then getView adds no thumbnails.
		imageCount = (Util.getScreenWidth(this)-Util.dip2px(this,100))/190;
		if(imageCount > 3) imageCount = 3;
		showWait(getResources().getString(R.string.loding), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// initViewList creates mList and mAdapter, which the response handler from initPostList
		// writes to. initObject must set tv_nocollection before that handler can show it.
		initObject();
		initPostList();
		initViewList();
		initOnClickListener();
	}

	/**
	 * 界面控件定义
	 */
	private void initObject() {
		fl_deletecollection_top = (FrameLayout)findViewById(R.id.post_collection_fldelete_top);
		collection_tvselCount = (TextView)findViewById(R.id.post_collection_tvselCount);
		collection_tvcancel = (TextView)findViewById(R.id.post_collection_tvcancel);
		collection_tvselectall = (TextView)findViewById(R.id.post_collection_tvselectall);
	    fl_deletecollection_bottom = (FrameLayout)findViewById(R.id.post_collection_fldelete_bottom);
	    tv_item_delete = (TextView)findViewById(R.id.post_collection_tvitemdelete);
	    tv_nocollection = (TextView)findViewById(R.id.post_collection_tvnocollection);
	}

	/**
	 * 控件事件定义
	 */
	private void initOnClickListener() {
		findViewById(R.id.post_collection_btnback).setOnClickListener(this);
		collection_tvcancel.setOnClickListener(this);
		collection_tvselectall.setOnClickListener(this);
		tv_item_delete.setOnClickListener(this);
	}

	/**
	 * json 转换为obj
	 * 
	 * @throws JSONException
	 */
	private void parserPost(String data, int index) throws JSONException {
		// An index below 0 appends each post. An index of 0 or more inserts each post at that same
		// index, so the array [A, B] inserted at 0 ends up as B, A at the front. A missing key or
		// wrong type throws JSONException partway through; posts already added stay in mList.
		if (data != null) {
			JSONArray jsonArray = new JSONArray(data);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					PostContent post = new PostContent();
					JSONObject json_user = json.getJSONObject("user");
					post.userId = json_user.getInt("id");
					post.userNickName = json_user.getString("nickName");
					post.userImage = json_user.getString("avatarUrl");
					post.postIdStr = json.getString("idStr");
					post.favorited = json.getBoolean("favorited");
					// Turns a "yyyy-MM-ddTHH:mm:ss..." value into "yyyy-MM-dd HH:mm:ss" before
					// formatting it. A value shorter than 19 characters makes substring throw.
					post.time = Util.friendly_time(json.getString("created").replace("T", " ").substring(0, 19));
					post.title = json.getString("title");
					post.browse = json.getInt("browsers");
					post.reply = json.getInt("replys");
					post.likes = json.getInt("likes");
					post.isRecommend = json.getBoolean("isRecommend");
					post.description = json.getString("abstract").trim();
					JSONArray jsonImages = json.getJSONArray("imageUrls");
					post.images = new ArrayList<String>();
					for (int j = 0; j < jsonImages.length(); j++) {
						post.images.add(jsonImages.getString(j));
					}
					if (index < 0) {
						mList.add(post);
					} else {
						mList.add(index, post);
					}
				}
			}
			// The "no collection" message is shown here only when the list is empty. Nothing in
			// this method hides it again.
			if(mList.size() <= 0){
		        tv_nocollection.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 下载帖子内容
	 */
	private void initPostList() {
		AjaxParams params = new AjaxParams();
		params.put("count", Integer.toString(pageSize));
		// Style 0 makes the response handler append the parsed posts.
		getPostData(params, 0);
	}

	/**
	 * 打开帖子详细内容
	 */
	private void openPost(int position) {
		PostContent post = mList.get(position);
		Intent intent = new Intent(CollectPostActivity.this, PostDetailActivity.class);
		intent.putExtra("postId", post.postIdStr);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void setSelCount() {
		// Example: with three items selected, the text reads "已选择3条".
		collection_tvselCount.setText(String.format("已选择%1$d条", selectedItems.size()));
	}
	/**
	 * 全选和取消
	 */
	private void selAll(TextView v) {
		// The selection is cleared on every call. A null tag means the "select all" state, so the
		// call copies every current post and flips the tag and label. A non-null tag leaves the
		// selection empty and restores the label.
		selectedItems.clear();
		if(v.getTag() == null){
			for(PostContent pc : mList){
				selectedItems.add(pc);
			}
			v.setTag(1);
			v.setText("全不选");
		} else{
			v.setTag(null);
			v.setText("全选");
		}
		mAdapter.notifyDataSetChanged();
		setSelCount();
	}
	/**
	 * 设置删除状态
	 */
	private void setDeleteState(boolean state){
		// Entering the mode only shows the two bars. Leaving it also clears the selection, the
		// select-all toggle and the counter, so the next entry starts from nothing.
		if(state){ 
		    fl_deletecollection_top.setVisibility(View.VISIBLE);
		    fl_deletecollection_bottom.setVisibility(View.VISIBLE);
		}else{
			 fl_deletecollection_top.setVisibility(View.GONE);
			 fl_deletecollection_bottom.setVisibility(View.GONE);
			 selectedItems.clear();
			 mAdapter.notifyDataSetInvalidated();
			 collection_tvselectall.setTag(null);
			 collection_tvselectall.setText("全选");
			 setSelCount();
		}
		deleteState = state;
	}
	/**
	 * 初始化数据
	 */
	private void initViewList() {
		mList = new ArrayList<PostContent>();
		mListView = (ListView) findViewById(R.id.post_collection_listview);
		mAdapter = new PostListAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!deleteState){
					setDeleteState(true);			
				}
				return false;
			}
			
		});
		
		// The position is used as an index into mList. Row positions map one-to-one to list
		// entries.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				PostContent postContent = mList.get(position);
				
				// In delete mode a tap adds the post if it is absent and removes it if present,
				// then redraws the check marks.
				if(deleteState){   //选择删除的项目
					if(!selectedItems.contains(postContent)){
						selectedItems.add(postContent);
					}else{
						selectedItems.remove(postContent);
					}
					setSelCount();
					mAdapter.notifyDataSetInvalidated();
				}else if (position < mList.size() && position > -1) {
					openPost(position);
				}
			}
		});
	}

	/**
	 * 获取帖子数据
	 */
	private void getPostData(AjaxParams params, final int style) {
		// Style 2 inserts the parsed posts at the front; every other value appends them. On
		// success the adapter is refreshed even after a parse error, so posts parsed before the
		// error still appear.
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", User.getInstance(this).Authorization);
		http.get(Consts.HttpHostName2+Consts.ApiUrl+"favorites/post/list", params,new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					int index=-1;
					if(style == 2){
						index=0;
					}
					parserPost(t,index);
				} catch (JSONException e) {		
					Log.e("iori", "json格式错误 : "+e.getMessage());
					e.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				Log.e("iori", strMsg);
			}
		});
	}

	/**
	 * One favorited post with the fields parserPost reads from the server JSON.
	 */
	public class PostContent {

		public int userId;
		public String userNickName;
		public String userImage;
		public String postIdStr;
		public boolean favorited;
		public String time;
		public String title;
		public String description;
		public int reply = 0;
		public int browse = 0;
		public int likes = 0;
		public boolean isRecommend;
		public List<String> images;
		
		/**
		 * deleteCollectionPost uses this to build its comma-separated id list.
		 */
		public String getPostIdStr() {
			return this.postIdStr;
		}
	}

	/**
	 * Renders mList. It uses two FinalBitmap loaders, each with its own load-failure image: one
	 * for thumbnails and one for avatars.
	 */
	private class PostListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		private List<PostContent> mList;
		private Context context;
		private FinalBitmap fb;
		private FinalBitmap fb2;
		public PostListAdapter(Context context, List<PostContent> mList) {
			this.context = context;
			this.mList = mList;
			mInflater = LayoutInflater.from(context);
			fb = FinalBitmap.create(context);
			fb.configLoadfailImage(R.drawable.images_no);
			
			fb2 = FinalBitmap.create(context);
			fb2.configLoadfailImage(R.drawable.default_portrait);
			bmpRecommend = BitmapFactory.decodeResource(context.getResources(), R.drawable.isrecommend);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Adds the thumbnails images[start..end] inclusive, each followed by a 10-pixel spacer
		 * view. Each thumbnail repeats the row's long-press and tap behavior, because a clickable
		 * thumbnail takes the touch away from the row.
		 */
		private void addImages(LinearLayout parent, List<String> images, int start, int end,final int position) {

			for (int i = start; i <= end; i++) {
				ImageView iv = new ImageView(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(180, 210);
				lp.setMargins(2, 2, 2, 2);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
				iv.setTag(images.get(i));
				iv.setBackgroundResource(R.layout.image_bg);
				
				iv.setOnLongClickListener(new View.OnLongClickListener(){

					@Override
					public boolean onLongClick(View v) {
						if(!deleteState){
							setDeleteState(true);			
						}
						return false;
					}
				});
				
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// The row position is captured when the thumbnail is built, so a tap acts
						// on the post shown in that row.
						PostContent postContent = mList.get(position);
						
						if(deleteState){
							if(!selectedItems.contains(postContent)){
								selectedItems.add(postContent);
							}else{
								selectedItems.remove(postContent);
							}
							setSelCount();
							mAdapter.notifyDataSetInvalidated();
						}else{
						   openPost(position);
						}
					}
				});
				parent.addView(iv);
				// The drawable is cleared before the loader fetches the URL.
				iv.setImageDrawable(null);
				fb.display(iv, images.get(i));
				
				View v = new View(context);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.MATCH_PARENT);
				v.setLayoutParams(lp2);
				parent.addView(v);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final PostContent post = mList.get(position);
			Holder holder;
			// Each row view is inflated once and keeps its Holder in its tag. Later reuse only
			// rebinds the data.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.postitem, null);
				holder = new Holder();
				
				holder.collection_ivchecked = (ImageView) convertView.findViewById(R.id.collection_ivchecked);
				
				holder.tvNickName = (TextView) convertView.findViewById(R.id.post_list_tvnickname);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.post_list_ivuser);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.birthday_tvtitle);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.post_list_tvdescription);
				holder.tvBrowseCount = (TextView) convertView.findViewById(R.id.post_list_tvBrowseCount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.post_list_tvReplyCount);
				holder.tvLikeCount = (TextView) convertView.findViewById(R.id.post_list_tvLikeCount);
				holder.llimages = (LinearLayout) convertView.findViewById(R.id.post_list_llimages);
				holder.ivrecommend = convertView.findViewById(R.id.post_list_ivrecommend);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// The check mark follows selection by object identity. A notify call is what makes a
			// selection change show here.
			if(selectedItems.contains(post)){
				holder.collection_ivchecked.setVisibility(View.VISIBLE);  
			}else{
				holder.collection_ivchecked.setVisibility(View.GONE);
			}
			
			holder.tvNickName.setText(post.userNickName);
			holder.tvBrowseCount.setText("浏览 " + post.browse);
			holder.tvReplyCount.setText("回复 " + post.reply);
			holder.tvLikeCount.setText("点赞 " + post.likes);
			holder.tvTitle.setText(post.title);
			if (post.description.length() > 0) {
				// The description gets 2 lines at 20 or more characters, 1 line for 1 to 19
				// characters, and 0 lines when empty.
				holder.tvDescription.setLines(post.description.length() >= 20 ? 2:1);
			} else {
				holder.tvDescription.setLines(0);
			}
			holder.tvDescription.setText(post.description);
			// A reused row still holds the previous post's thumbnails, so they are removed before
			// new ones are added.
			holder.llimages.removeAllViews();
			if(post.images.size() > 0){
				// Example: 5 images with imageCount 3 adds indices 0 to 2.
				int i = post.images.size() > imageCount ? imageCount : post.images.size();
				LinearLayout ll = new LinearLayout(context);
				ll.setPadding(0, 0, 0, 5);
				holder.llimages.addView(ll);
				addImages(ll, post.images, 0, i - 1 , position);
			}
			// Clears the avatar so a reused row does not show the previous user's picture while
			// the new one loads.
			holder.ivImage.setImageDrawable(null);
			if(post.isRecommend){
				holder.ivrecommend.setVisibility(View.VISIBLE);
			}else{
				holder.ivrecommend.setVisibility(View.GONE);
			}
			// An empty avatar URL uses the default portrait directly instead of the loader.
			if (post.userImage.length() > 0) {				
				fb2.display(holder.ivImage, post.userImage);
			} else {
				holder.ivImage.setImageResource(R.drawable.default_portrait);
			}
			return convertView;
		}
	}

	private class Holder {
		public ImageView collection_ivchecked;
		public TextView tvNickName;
		public TextView tvTime;
		public ImageView ivImage;
		public TextView tvTitle;
		public TextView tvDescription;
		public TextView tvBrowseCount;
		public TextView tvReplyCount;
		public TextView tvLikeCount;
		public LinearLayout llimages;
		public View ivrecommend;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_collection_btnback:
			finish();
			break;
		case R.id.post_collection_tvselectall:    //全选
			// Select-all does nothing outside delete mode, even while its label is visible.
			if(deleteState){
				selAll((TextView)v);
			}
			break;
		case R.id.post_collection_tvcancel:   //取消
			setDeleteState(false);
			break;
		case R.id.post_collection_tvitemdelete:  //取消收藏
			deleteCollectionPost();
			break;
		default:
			break;
		}
	}

	private void deleteCollectionPost() {
		// The guard ensures at least one id, so trimming the trailing comma cannot underflow.
		// Example: ids a and b build "a,b," and then "a,b".
		if(deleteState && selectedItems != null && selectedItems.size() > 0){
	    	showWait("正在取消收藏...");
			AjaxParams params = new AjaxParams();
			String str_postIds="";
			for(int i=0; i<selectedItems.size(); i++){
				str_postIds += selectedItems.get(i).getPostIdStr()+",";
			}		
			str_postIds = str_postIds.substring(0, str_postIds.length()-1); 
			params.put("posts", str_postIds);
		    deleteCollectionPost(params, 3);
		}		
	}
	
	private void deleteCollectionPost(AjaxParams params, int style){
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", User.getInstance(this).Authorization);
		// Closes the wait dialog shown by deleteCollectionPost.
		http.post(Consts.HttpHostName2+Consts.ApiUrl+"favorites/post/batchdestroy", params,new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					JSONObject json = new JSONObject(t);
					int count = json.getInt("count");
					// Success is decided by the server count equaling the selection size. The
					// items are removed only if all of them are still in mList. On a mismatch a
					// failure toast is shown and delete mode stays on with the selection kept. A
					// JSON error is only logged.
					if(count == selectedItems.size()){
						if(mList != null && mList.containsAll(selectedItems)){
						   mList.removeAll(selectedItems);				
						}
						if(mList.size() <= 0){
							tv_nocollection.setVisibility(View.VISIBLE);
						}
						setDeleteState(false);
						myToast.showToast(CollectPostActivity.this, "取消收藏成功", 1500);
					}else{
						myToast.showToast(CollectPostActivity.this, "取消收藏失败", 1500);
					}					
				} catch (JSONException e) {		
					Log.e("iori", "json格式错误 : "+e.getMessage());
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(CollectPostActivity.this, "取消收藏失败", 1500);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		// Back in delete mode only leaves the mode and consumes the key. Otherwise the default
		// Back handling closes the screen.
		case KeyEvent.KEYCODE_BACK:
			if(deleteState) { 
				setDeleteState(false); 
			    ret = true;
			}else{
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	@Override
	protected void onDestroy() {
		// The recommend bitmap is freed before the activity is torn down.
		if(bmpRecommend!=null)bmpRecommend.recycle();
		super.onDestroy();
	}
}

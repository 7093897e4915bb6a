/*
 * Lets the user write either a new post (title, category and topic) or a comment on an existing
 * post, with faces, up to six attached images and a stored draft. The intent extras set the mode
 * and ids, and onCreate builds the views, the face pager and the click handlers. onPause saves the
 * title, content and image paths to SharedPreferences, and onResume rebuilds the screen from them,
 * so anything written there between these calls shows up in the draft. Publishing checks the
 * input, then sends a multipart form with a re-encoded JPEG per image through FinalHttp, and the
 * draft is cleared on a success reply.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Category;
import com.elnoren.db.Topic;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.imageparser.PostParser;
import com.elnoren.loader.HRActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The load-state, wait-dialog and current-user helpers used here are not defined in this class;
 * they are inherited.
 */
public class PostActivity extends HRActivity implements OnClickListener {
	
	private InputMethodManager inputMethodManager = null;
	/**
	 * Re-read from the toolbar's layout params each time the bottom bar collapses, so collapsing
	 * always matches the toolbar's current height.
	 */
	private int toolbarHeight;
	private RelativeLayout bottombar = null;
	private RelativeLayout bottomtoolbar = null;
	private EditText edtcontent = null;
	private EditText edtTitle =null;
	private EditText edttopic =null;
	private ViewPager vp_face = null;

	/**
	 * One GridView per face page, served to the pager by MyPagerAdapter; the index in this list is
	 * the page index.
	 */
	private List<View> lst_view = new ArrayList<View>();
	/**
	 * Page indicator dots, one per face page, at the same index as their page in lst_view.
	 */
	private List<ImageView> lst_littlecircle = new ArrayList<ImageView>();
	/**
	 * Thumbnail views inside ll_pictures, in the same order as the paths in selImageList.
	 */
	private List<ImageView> lst_pictures = new ArrayList<ImageView>();
	
	private LinearLayout ll_littlecircle = null;
	private LinearLayout ll_pictures = null;
	private TextView tvPicCount = null;
	private TextView tvtitle;
	/**
	 * getIntentData overwrites this with the "title" extra before it is read.
	 */
	private String title = "发表帖子";
	
	private int grid_count;
	private int topic_id;
	private int category_id;
	/**
	 * Paths of the attached images. reloadPost rebuilds it on every resume, and clearSelImages
	 * sets it to null until a new list is assigned.
	 */
	private ArrayList<String> selImageList;
	/**
	 * Faces per pager page; with the six grid columns that makes three rows.
	 */
	private static final int facePageCount = 18;
	/**
	 * PostParser.STYLE_POST means a new post; any other value means a comment on postId, replying
	 * to parentId when that is set.
	 */
	private int style;
	private String postId;
	private String parentId;

	/**
	 * The order matters: initObject reads the extras that getIntentData stores, and initFacePage
	 * needs the pager and dot container that initObject finds. The draft itself is not loaded here
	 * but in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		getIntentData();
		initObject();
		initFacePage();
		setEdtContentTouch();
		initEditFocusChang();
		initButtonClick();
	}
	
	@Override
	protected void onDestroy() {
		inputMethodManager =null;
		bottombar =null;
		bottomtoolbar =null;
		edtcontent=null;
		edtTitle =null;
		edttopic =null;
		vp_face =null;
		lst_view =null;
		ll_littlecircle =null;
		lst_littlecircle =null;
		lst_pictures =null;
		selImageList=null;
		ll_pictures =null;
		tvPicCount =null;
		tvtitle =null;
		parentId = null;
		postId=null;
		super.onDestroy();
	}

	// 获取传递过来的数据
	private void getIntentData() {
		// Category 3 is used when no extra is given; topic 0 means none is chosen, which checkData
		// rejects for posts.
		category_id = getIntent().getIntExtra("category_id", 3);
		topic_id=getIntent().getIntExtra("topic_id", 0) ;
		style=getIntent().getIntExtra("style", PostParser.STYLE_POST);
		postId = getIntent().getStringExtra("postId");
		parentId = getIntent().getStringExtra("parentId");
		title = getIntent().getStringExtra("title");
	}

	
	private void initObject(){
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		bottombar = (RelativeLayout) findViewById(R.id.post_bottom);
		bottomtoolbar = (RelativeLayout) findViewById(R.id.post_toolbar);
		edtcontent = (EditText) findViewById(R.id.post_edtcontent);
		edtTitle =(EditText) findViewById(R.id.post_edttitle);
		edttopic =(EditText) findViewById(R.id.post_edttopic);
		vp_face =(ViewPager) findViewById(R.id.faceimg_viewpager);
		ll_littlecircle = (LinearLayout) findViewById(R.id.ll_littlecircle);
		ll_pictures = (LinearLayout) findViewById(R.id.post_ll_pictures);
		tvPicCount =(TextView) findViewById(R.id.post_tv_piccount);
		tvtitle =(TextView)findViewById(R.id.post_tvtitle);
		// Comment mode hides the title and topic fields and collapses the face bar; post mode
		// labels the header with the category name and fills the topic field from the local
		// database.
		if(style!=PostParser.STYLE_POST){
			tvtitle.setText(title);
			edtTitle.setVisibility(View.GONE);
			edttopic.setVisibility(View.GONE);
			showFaceBar(false);
		}else{
			// findById results are used without a null check, so a positive id must match a stored
			// row.
			FinalDb db=FinalDb.create(this, Consts.databaseName) ;
			if(category_id>0){
				 Category category = db.findById(category_id, Category.class);
				 tvtitle.setText(title+"-"+category.getName());
			}else{
				 tvtitle.setText(title);
			}
			
			if(topic_id>0){
				 Topic topic= db.findById(topic_id, Topic.class);
				 edttopic.setText("话题："+topic.getName());
			}
		}
	}
	
	/**
	 * Opening sets the bottom bar to 170dp so the face pager below the toolbar shows, and hides
	 * the soft keyboard; closing shrinks the bar back to the toolbar height.
	 */
	private void showFaceBar(boolean show){
		toolbarHeight =bottomtoolbar.getLayoutParams().height;
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bottombar
				.getLayoutParams();
		if(show){
			// When the title field has focus only a toast is shown and the bar keeps its size.
			if(getCurrentFocus().getId()==R.id.post_edttitle){
				myToast.showToast(this, "标题不支持使用表情", 1500);
				return;
			}
			p.height =Util.dip2px(this, 170);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}else{
			p.height =toolbarHeight;
		}
		bottombar.setLayoutParams(p);
	}
	
	/**
	 * Touching the content field collapses the face bar. Returning false lets the EditText still
	 * handle the touch, so the cursor moves and the keyboard opens as usual.
	 */
	private void setEdtContentTouch(){
		edtcontent.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showFaceBar(false);
				}
				return false;
			}
		});
	}
	
	/**
	 * Picks one of four endpoints: post or comment by style, single or multi create by whether any
	 * image is attached. For example, a post with two images uses PostMultiCreateURL.
	 */
	private String getPostUrl(){
		return style==PostParser.STYLE_POST? Consts.HttpHostName2+Consts.ApiUrl+ (selImageList.size()==0?Consts.PostCreateURL:Consts.PostMultiCreateURL):
			Consts.HttpHostName2+Consts.ApiUrl+(selImageList.size()==0?Consts.CommentCreateURL:Consts.CommentMmultiCreateURL);
	}
	
	/**
	 * Builds the form sent by publishPost; post mode adds topic and title, comment mode adds post
	 * and an optional parent.
	 */
	private AjaxParams fillParam(){
		AjaxParams params =new AjaxParams() ;
		// imageCount is the list size, while the file parts are named image1..imageN by list
		// position.
		params.put("imageCount",  Integer.toString(selImageList.size()));
		params.put("content", edtcontent.getText().toString());
		if(style==PostParser.STYLE_POST){
			params.put("topic", ""+topic_id);
			params.put("title",edtTitle.getText().toString());
		}else{
			params.put("post", postId);
			if(parentId!=null)
				params.put("parent", parentId);
		}
		
		// Each image is decoded, then re-encoded to a JPEG copy in the app's external cache dir
		// under the source's file name, and that copy is uploaded.
		for(int i=0;i<selImageList.size();i++){
			String imgfile= selImageList.get(i);
			Bitmap bitmap= Util.getPathBitmap(imgfile,720,1280);
			String tempfile=getExternalCacheDir().getPath()+"/"+ Util.getFileName(imgfile);
			
			FileOutputStream os;
			try {
				os = new FileOutputStream(tempfile);
				// JPEG quality 70. The part is added only when compress reports success; a file
				// that cannot be opened or written is left out and its number skipped.
				boolean written = bitmap.compress(CompressFormat.JPEG, 70, os);
				os.flush();
				os.close();
				if(written)
					params.put("image"+(i+1), new File(tempfile));
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return params;
	}
	
	private void publishPost(){
		// STYLE_NONE is the idle state. Any other state makes this return, so a second tap while a
		// request is pending sends nothing. Both callbacks set the state back to STYLE_NONE.
		if(getLoadState()!=STYLE_NONE)
			return ;
		// Set before fillParam, which decodes and re-encodes every image on this thread before the
		// request is sent.
		setLoadState(STYLE_INSERT);
		showWait("正在提交...");
		
		FinalHttp http = new FinalHttp();
		AjaxParams param =fillParam();
		// The server is given the current user's Authorization value as a header.
		http.addHeader("Authorization", getCurrentUser().Authorization);
		http.post(getPostUrl(),param, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				setLoadState(STYLE_NONE);
				waitClose();
				try {
					JSONObject json = new JSONObject(t);
					// Any JSON reply without an "error" key counts as success; with one, its
					// message is shown, and a body that is not JSON gives the generic failure
					// toast.
					if(!json.has("error")){
						afterPublish();
						myToast.showToast(PostActivity.this, "发表成功  ", 1500);
					}else{
						JSONObject error_json=json.getJSONObject("error");
						myToast.showToast(PostActivity.this, "发表失败  "+error_json.getString("message"), 1500);
					}
				}catch (JSONException e) {
					myToast.showToast(PostActivity.this, "发表失败  ", 1500);
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				setLoadState(STYLE_NONE);
				waitClose();
				myToast.showToast(PostActivity.this, "发表失败  " + strMsg, 1500);
			}
		});
	}
	
	/**
	 * Clears the stored draft before finishing, because onPause would otherwise save the sent text
	 * again.
	 */
	private void afterPublish(){
		clearPostData();
		this.finish();
	}
	
	/**
	 * Registers this activity for nine views; onClick tells them apart by view id.
	 */
	private void initButtonClick(){
		int buttons[]={R.id.post_btnface,R.id.post_btntext,R.id.post_btncamera,R.id.post_btnpublish,R.id.post_body,
				R.id.post_btnimage,R.id.post_btnback,R.id.post_edttopic,R.id.post_tvtitle};
		for(int id:buttons){
			this.findViewById(id).setOnClickListener(this);
		}
	}
	
	/**
	 * The listener is set on the title field only, and it runs both when the field gains focus and
	 * when it loses it.
	 */
	private void initEditFocusChang() {
		edtTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Collapses the bottom bar to the toolbar height, the same as showFaceBar(false),
				// but without the focus check.
				toolbarHeight = bottomtoolbar.getLayoutParams().height;
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bottombar
						.getLayoutParams();
				if (v.getId() == R.id.post_edttitle) {
					p.height = toolbarHeight;
				} 
				bottombar.setLayoutParams(p);
			}
		});
	}
	
	/**
	 * Builds one six-column grid page and one indicator dot per group of 18 faces, then wires the
	 * pager and the dots together.
	 */
	private void initFacePage(){
		int faceCount = PostParser.faceResIds.length;
		// Ceiling division: with 40 faces, 40/18 = 2 with remainder 4, so 3 pages.
		grid_count = faceCount / facePageCount;
		if (faceCount%facePageCount != 0){
			grid_count++;
		}
			

		for (int i = 0; i <grid_count; i++) {
			GridView gv = new GridView(this);
			AbsListView.LayoutParams ll_params=new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			gv.setLayoutParams(ll_params);
			gv.setNumColumns(6);
			// The range is inclusive: start = i*18, end = min(i*18+17, faceCount-1). With 40 faces,
			// page 2 shows indexes 36..39.
			gv.setAdapter(new FaceAdapter(this, PostParser.faceResIds, (i * facePageCount),
					(faceCount - (i*facePageCount))<facePageCount?(i * facePageCount) + (faceCount-1-(i*facePageCount)):
						(i * facePageCount) +( facePageCount-1)));
			// The page index lets the listener turn a grid position into an index in faceResIds.
			gv.setOnItemClickListener(new MyGridItemClickListener(i));
			lst_view.add(gv);

			// Dots are 18x18 px. Disabled means "not the current page", and the selector drawable
			// shows the two states.
			ImageView iv = new ImageView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(18, 18);
			iv.setLayoutParams(lp);
			iv.setPadding(2, 2, 2, 2);
			iv.setImageResource(R.drawable.selector_littlecircle);
			iv.setEnabled(false);
			lst_littlecircle.add(iv);
			ll_littlecircle.addView(iv);
		}

		// When a page is selected, only the dot at that index stays enabled.
		vp_face.setAdapter(new MyPagerAdapter());
		vp_face.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				for (int i = 0; i < lst_littlecircle.size(); i++) {
					lst_littlecircle.get(i).setEnabled(i == position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Assumes faceResIds is not empty; with zero faces there would be no dot at index 0.
		lst_littlecircle.get(0).setEnabled(true);
	}
	
	/**
	 * Inserts the face's text name at the cursor and covers the whole name with an ImageSpan. The
	 * field shows the picture, while getText().toString() still gives the plain name, which is
	 * what onPause saves.
	 */
	private void addimage(Drawable drawable,String name) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		ImageSpan imageSpan = new ImageSpan(drawable);
		SpannableString spannableString = new SpannableString(name);
		spannableString.setSpan(imageSpan, 0, name.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Inserting at getSelectionStart means the face goes before any selected text and does not
		// replace it.
		edtcontent.getText().insert(
				edtcontent.getSelectionStart(), spannableString);
	}
	
	
	/**
	 * Only works in post mode. Categories are listed ordered by "ord", and the dialog position
	 * indexes the same list.
	 */
	private void showCategory(){
		if(style==PostParser.STYLE_POST){
			List<AskDlgItem> items=new ArrayList<AskDlgItem>();
			FinalDb db=FinalDb.create(this, Consts.databaseName);
			final List<Category> categorys= db.findAll(Category.class, "ord");
			for(int i=0;i<categorys.size();i++){
				items.add(new AskDlgItem(categorys.get(i).getName(),0));
			}
			final AskDialog mDlg = new AskDialog(this,
					items, 0);
			mDlg.setTitle("选择分类");
			mDlg.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int  newId=categorys.get(position).getId();
					// Picking another category clears the topic, since topics are listed per
					// category; picking the current one just closes the dialog.
					if(category_id!=newId){
						category_id=newId;
						topic_id=0;
						edttopic.setText("");
						tvtitle.setText(title+"-"+categorys.get(position).getName());
					}
					mDlg.dismiss();
				}
			});
			mDlg.show();
		}
	}
	
	/**
	 * Lists only the topics whose category_id matches the current category, so after a category
	 * change the old topic can no longer be chosen.
	 */
	private void showTopic(){
		List<AskDlgItem> items=new ArrayList<AskDlgItem>();
		FinalDb db=FinalDb.create(this, Consts.databaseName);
		final List<Topic> topics= db.findAllByWhere(Topic.class, "category_id="+category_id);
		for(int i=0;i<topics.size();i++){
			items.add(new AskDlgItem(topics.get(i).getName(),0));
		}
		final AskDialog mDlg = new AskDialog(this,
				items, 0);
		mDlg.setTitle("选择话题");
		mDlg.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				topic_id=topics.get(position).getId();
				edttopic.setText("话题: "+topics.get(position).getName());
				mDlg.dismiss();
			}
		});
		mDlg.show();
	}

	
	/**
	 * Dispatches the nine views registered in initButtonClick.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_tvtitle:
			showCategory();
			break;
		case R.id.post_btnback:
			this.finish();
			break;
		case R.id.post_body:
			edtcontent.requestFocus();
			// Tapping the body area outside the field moves focus to the content and forces the
			// keyboard open.
			inputMethodManager.showSoftInput(this.edtcontent, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.post_edttopic:
			showTopic();
			break;
		case R.id.post_btntext:
			// 调出软键盘
			showFaceBar(false);
			// Collapses the face bar first, then shows the keyboard for whichever view has focus.
			inputMethodManager.showSoftInput(getCurrentFocus(),
					InputMethodManager.SHOW_FORCED);
			break;
		case R.id.post_btnface:
			
			showFaceBar(true);
			break;
		case R.id.post_btncamera:
			// Six images at most, the same limit shown in the "n/6" counter.
			if(selImageList.size()>=6){
				myToast.showToast(this, String.format("最多只能选择张%1$d图片", 6), 1500);
				break;
			}
			// Request code 1 is handled in onActivityResult, and insertImageFromCamera reads
			// DCIM/image.jpg, the same file name.
			Util.takePhoto(this, 1, "image.jpg");
			break;
		case R.id.post_btnimage:
			 // Started without a request code, so nothing comes back through onActivityResult; on
			 // return, onResume reloads the image list from preferences.
			 Intent intent = new Intent();
		     intent.setClass(PostActivity.this,ImageFloderActivity.class);
		     startActivity(intent);
			break;
		case R.id.post_btnpublish:
			// 隐藏软键盘
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
			// The keyboard is hidden before validation, so it stays hidden even when a toast
			// rejects the input.
			if(checkData())
				publishPost();
			break;
		}
	}
	
	/**
	 * Post mode needs a topic, a non-blank title and at least 10 characters of trimmed content;
	 * comment mode needs only non-blank content. For example, a post whose content is "  hello  "
	 * trims to 5 and is rejected.
	 */
	private boolean checkData(){
		if(style==PostParser.STYLE_POST){
			if(topic_id<=0){
				myToast.showToast(PostActivity.this, "请先选择话题", 1500);
				return false;
			}
			
			if(edtTitle.getText().toString().trim().length()==0){
				myToast.showToast(PostActivity.this, "标题不能为空", 1500);
				return false;
			}
		}
		
		if(style==PostParser.STYLE_POST&&edtcontent.getText().toString().trim().length()<10){
			myToast.showToast(PostActivity.this, "内容不能少于10个字符", 1500);
			return false;
		}else if(edtcontent.getText().toString().trim().length()==0){
			myToast.showToast(PostActivity.this, "内容不能为空", 1500);
			return false;
		}
		return true;
	}
	
	/**
	 * Adds a 60x70dp thumbnail for an existing file and updates the "n/6" counter; for a path with
	 * no file it does nothing.
	 */
	private void insertImage(String path){
		File file = new File(path);
		if (file.exists()) {
			ImageView iv = new ImageView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(this, 60),Util.dip2px(this, 70));
			lp.setMargins(2, 2, 2, 2);
			iv.setLayoutParams(lp);       
			
			iv.setScaleType(ScaleType.CENTER_CROP);
			iv.setPadding(2, 2, 2, 2);
			// The tag keeps the path, so a tap opens the image browser at this image.
			iv.setTag(path);
			iv.setBackgroundResource(R.layout.image_bg);
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openImage((String)v.getTag());
				}
			});
			// FinalBitmap loads the file into the view at a size of 180x200, so the original is
			// never decoded at full size for the thumbnail.
			FinalBitmap.create(this).display(iv, path, 180, 200);
			ll_pictures.addView(iv);
			lst_pictures.add(iv);
			if(lst_pictures.size()>0){
				tvPicCount.setText(String.format("%1$d/%2$d",lst_pictures.size(),6));
			}else{
				tvPicCount.setText("");
			}
		}
	}
	
	// 按不超过1280x720的尺寸对图片采样解码
	private Bitmap getPathBitmap(String imageFilePath){
		// The first decode only reads the image size. The target is a 1280x720 box turned to match
		// the image, and it is used only when the long side is over 1280.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, op);
		int w = op.outWidth;
		int h = op.outHeight;
		if(w>h){
			if(w>1280){
				w=1280;
				h=720;
			}
		}else{
			if(h>1280){
				h=1280;
				w=720;
			}
		}
		// Example: a 4000x3000 photo gives wRatio ceil(3.125) = 4 and hRatio ceil(4.17) = 5, so
		// the sample size is 5. A 1500x700 image gives 2 and 1, and because both ratios must
		// exceed 1 it is decoded at full size.
		int wRatio = (int) Math.ceil(op.outWidth / (float) w);
		int hRatio = (int) Math.ceil(op.outHeight / (float)  h);
		if (wRatio > 1 && hRatio > 1) {
			if (hRatio > wRatio) {
				op.inSampleSize = hRatio;
			} else {
				op.inSampleSize = wRatio;
			}
		}
		op.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imageFilePath, op);
	}
	
	private void insertImageFromCamera(){
		// The camera image is read from DCIM/image.jpg and re-encoded at JPEG quality 70 into
		// DCIM/Camera under a timestamped name. The temporary file is then deleted. If the file
		// cannot be decoded or the copy cannot be written, nothing is added and the file is kept.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String path = Environment.getExternalStoragePublicDirectory(
				    Environment.DIRECTORY_DCIM).toString();
			String filePath = path + "/image.jpg";
			Bitmap bitmap= getPathBitmap(filePath);
			
			if(bitmap==null)
				return;
			
			File newPath= new File(path+"/Camera");
			// Creates the DCIM/Camera folder if it is missing.
			if (!newPath.exists()){ 
				newPath.mkdir(); 
			}
			// The name is a timestamp to the second, for example IMG_ followed by yyyyMMddHHmmss.
			File  newFile= new File(newPath.getPath()+"/IMG_"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis())+".jpg");
			if(newFile!=null){
				try {
					FileOutputStream out = new FileOutputStream(newFile);
					 boolean written = bitmap.compress(CompressFormat.JPEG, 70, out);
					 out.flush();
					 out.close();
					 if(!written)
						 return;
				}  catch (FileNotFoundException e) {
				    e.printStackTrace();
				    return;
				} catch (IOException e) {
				    e.printStackTrace();
				    return;
				}
				// Appends the new path at index count in the stored list. count equals the list
				// length that onPause saved, and the reloadPost in the next onResume shows the
				// image.
				SharedPreferences sp = getSharedPreferences(Consts.SharedPreferencesName,MODE_PRIVATE);
				int count=sp.getInt("selimageCount", 0);
				Editor editor=sp.edit();
				editor.putInt("selimageCount", count+1);
				editor.putString("img"+count, newFile.getPath());
				editor.commit();
				// The temporary camera file is deleted only after the copy is written and its path
				// is stored.
				File file = new File(filePath);
				file.delete();
			}
		}
	}

	/**
	 * Leaves selImageList null, so the caller must assign a new list before anything reads it;
	 * reloadPost does this on the next line.
	 */
	private void clearSelImages(){
		ll_pictures.removeAllViews();
		lst_pictures.clear();
		selImageList = null;
	}
	
	/**
	 * Both branches clear the title, content and image list in memory; they differ only in which
	 * preference keys they change.
	 */
	private void clearPostData(){
		String className="com.elnoren.nikooga.PostActivity";
		// The branch depends on whether Util reports this activity's class as running in the
		// foreground.
		if(!Util.isRunningForeground(this.getApplicationContext(), className)){
			// This branch removes the title and content keys but leaves selimageCount and the img
			// keys as they are.
			edtTitle.setText(null);
			edtcontent.setText(null);
			selImageList.clear();
			MySharedPreferences.getInstance(this)
			.edit()
			.remove("post_title")
			.remove("post_content").commit();
		}else{
			// Resets the stored draft so the next onResume starts empty; the fields are cleared too,
			// because onPause saves them again after finish().
			edtTitle.setText(null);
			edtcontent.setText(null);
			selImageList.clear();
			MySharedPreferences.getInstance(this)
			.edit()
			.putString("post_title", "")
			.putString("post_content", "")
			.putInt("selimageCount", 0).commit();
		}
	}
	
	/**
	 * Passes every attached path plus the tapped one, so the browser can page through all the
	 * images starting at the tapped one.
	 */
	private void openImage(String img) {
		BrowseImageActivity.browseImages(this,selImageList.toArray(new String[selImageList.size()]), img, true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored, so a cancelled camera run adds nothing.
		if(resultCode==RESULT_CANCELED)
			return ;
		switch(requestCode){
		// 1 is the request code passed to Util.takePhoto for the camera button.
		case 1:
			insertImageFromCamera();
			break;
		}
	}
	
	/**
	 * Rebuilds the screen from the stored draft: the title, then the content with face names
	 * turned back into image spans, then one path per img0..img(n-1) key, each added to the list
	 * and shown as a thumbnail.
	 */
	private void reloadPost() {
		clearSelImages();
		selImageList = new ArrayList<String>();
		SharedPreferences sp = getSharedPreferences(Consts.SharedPreferencesName,MODE_PRIVATE);
		int selCount=sp.getInt("selimageCount", 0);
		EditText edt_title=(EditText)findViewById(R.id.post_edttitle);
		EditText edt_content=(EditText)findViewById(R.id.post_edtcontent);
		
		edt_title.setText(sp.getString("post_title", ""));
		edt_content.setText(PostParser.getParser(this).parserTextToSpans(sp.getString("post_content", "")));
		// With no stored images the counter is cleared, since insertImage is the only other place
		// that sets it.
		if(selCount>0){
			for(int i=0;i<selCount;i++){
				String img=sp.getString("img"+i, "");
				selImageList.add(img);
				insertImage(img);
			}
		}else{
			tvPicCount.setText("");
		}
	}
	
	@Override
	protected void onResume() {
		// Runs after onActivityResult, so a photo just stored by insertImageFromCamera is already
		// in the preferences it reads.
		reloadPost();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Saves the draft on every pause. Content is saved as plain text, so each face is stored
		// as its name.
		SharedPreferences sp = getSharedPreferences(Consts.SharedPreferencesName,MODE_PRIVATE);
		Editor editor =sp.edit();
		editor.putString("post_title", edtTitle.getText().toString())
			.putString("post_content", edtcontent.getText().toString())
			.putInt("selimageCount", this.selImageList.size());
		// img keys above the new count are kept from earlier saves but are never read, because
		// reloadPost stops at selimageCount.
		for(int i=0;i<this.selImageList.size();i++){
			editor.putString("img"+i, this.selImageList.get(i));
		}
		editor.commit();
			
		super.onPause();
	}
	
	/**
	 * Serves the prebuilt face grids: each page's view is added to the pager and used as its own
	 * key.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return lst_view.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Identity comparison works because instantiateItem returns the very view it added.
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 注意，一定要有这一句
			container.addView(lst_view.get(position));
			return lst_view.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}


	/**
	 * Maps a tap in one face page to the index shared by faceResIds and the face_texts array.
	 */
	private class MyGridItemClickListener implements AdapterView.OnItemClickListener {
		private int pageIndex;
		public MyGridItemClickListener(int pageIndex){
			this.pageIndex = pageIndex;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Example: position 3 on page 2 gives 3 + 2*18 = 39.
			int i=position+(pageIndex*facePageCount);
			
			// face_texts must list the names in the same order as faceResIds, because both are
			// read with the same index.
			final String imgName = getResources().getStringArray(R.array.face_texts)[i];
			addimage(getResources().getDrawable(PostParser.faceResIds[i]), imgName);
		}
	}
	
	/**
	 * Shows the inclusive slice imgs[start..end]; getItemId gives the index in the whole array,
	 * not the position in the page.
	 */
	public class FaceAdapter extends BaseAdapter {
		private int[] imgs;
		private Context context;
		private int start;
		private int end;
		public FaceAdapter(Context context, int[] imgs, int start,int end) {
			
			this.imgs = imgs;
			this.context = context;
			this.start = start;
			this.end = end;
		}

		@Override
		public int getCount() {
			// Inclusive range: start 36 and end 39 give 4 cells.
			return end - start + 1;
		}

		@Override
		public Object getItem(int position) {
			return imgs[start + position];
		}

		@Override
		public long getItemId(int position) {
			return start + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			// The count is zero only when end is start minus one; then no view is built.
			if(getCount()!=0){
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.faceitem, null);
				}
				ImageView img = (ImageView) convertView.findViewById(R.id.post_ivtest);
				img.setImageResource(imgs[start + position]);
				view=convertView;
			}
			return view;
		}
	}
}

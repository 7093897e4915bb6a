/*
 * Search screen that lists posts matching a typed keyword and an optional category, with paging by
 * the last post's id. onCreate reads the intent extras, builds the views, and starts a search at
 * once when a tagId was passed. search and loadMore run only while the inherited load state is
 * STYLE_NONE; they put the mode in that state and hand a request to loader 0 through getData.
 * onLoadFinished passes the response to doSearch, which fills or extends mList and refreshes
 * PostListAdapter. keyWord is shared state: the TextWatcher keeps it equal to the box text, and
 * both requests and title highlighting read it.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.imageparser.PostParser;
import com.elnoren.imageparser.PostParser.PostContent;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.loader.HRLoader.HRHttpRequest;
import com.elnoren.pullrefresh.XListView;
import com.elnoren.pullrefresh.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

public class SearchActivity extends HRActivity {

	/**
	 * Backing list for the adapter; adapter position N is mList index N, while list-view positions
	 * are shifted by one for the header.
	 */
	private List<PostContent> mList;

	/**
	 * Maximum thumbnails per row, recomputed from screen width in initObject and capped at 3.
	 */
	private int imageCount = 3;

	private TextView tvCategory;

	private String tagId, tagName, category, categoryName;

	private View categoryView;
	private PostListAdapter mAdapter;

	/**
	 * Page size sent as "count" with every request.
	 */
	private int defaultCount = 6;

	private EditText edtSearch;

	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getIntentValue();
		initObject();
		initListView();
		initData();
	}

	/**
	 * Runs only when a tagId arrived: the tag name becomes the keyword, and the removable category
	 * row appears only if a category was also passed.
	 */
	private void initData() {
		if (!TextUtils.isEmpty(tagId)) {
			if (!TextUtils.isEmpty(tagName)) {
				keyWord = tagName;
				edtSearch.setText(tagName);
			}
			if (!TextUtils.isEmpty(category)) {
				categoryView.setVisibility(View.VISIBLE);
				categoryView.setOnClickListener(this);
				tvCategory.setText(categoryName);
			}
			search();
		}
	}

	private void getIntentValue() {

		Intent intent = getIntent();

		tagId = intent.getStringExtra("tagId");

		tagName = intent.getStringExtra("tagName");

		category = intent.getStringExtra("category");

		categoryName = intent.getStringExtra("categoryName");

		// With no tag there is nothing to search yet, so the keyboard opens for the user to type.
		if (TextUtils.isEmpty(tagId)) {
			// 显示输入法
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {

		// References are dropped before super.onDestroy so the views and drawables are not held by
		// this activity after it ends.
		categoryView = null;
		tvCategory = null;
		edtSearch = null;
		mIconSearchDefault = null;
		mIconSearchClear = null;
		mListView = null;
		mList = null;
		mAdapter = null;
		tagId = null;
		tagName = null;

		super.onDestroy();
	}

	private String keyWord = "";

	/**
	 * The STYLE_NONE guard drops a request made while one is in flight; STYLE_INIT later tells
	 * doSearch to replace the list rather than append to it.
	 */
	private void search() {
		// 请求新数据
		if (getLoadState() == STYLE_NONE) {
			setLoadState(STYLE_INIT); // 设置为刷新模式
			AjaxParams params = new AjaxParams();
			// The activity is passed to the wait dialog as listener; cancelling it reaches
			// onCancel, which destroys loader 0.
			showWait("正在加载...", this);
			getData(params);
		}

	}

	/**
	 * maxId is the id of the last post shown, so the server returns the page after it;
	 * STYLE_LOADMORE makes doSearch append.
	 */
	private void loadMore(String maxId) {
		// 请求新数据
		if (getLoadState() == STYLE_NONE) {
			setLoadState(STYLE_LOADMORE); // 设置为加载更多模式
			AjaxParams params = new AjaxParams();
			params.put("maxId", maxId);
			getData(params);
		}
	}

	/**
	 * Both modes share keyword, category and count here. The request is stored under "request",
	 * and "params" lists that key so the loader can find it; loader id 0 matches the id destroyed
	 * in onCancel.
	 */
	private void getData(AjaxParams params) {
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		params.put("count", Integer.toString(defaultCount));
		params.put("q", keyWord);
		params.put("category", category);
		HRHttpRequest request = new HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(Consts.PostListURL),
				params);
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);

		this.startLoader(0, bundle);
	}

	/**
	 * Toggles the empty-result label and stops both list spinners.
	 */
	private void afterRefresh() {
		TextView tvempty = (TextView) this.findViewById(R.id.search_tvempty);
		if (mList.size() > 0) {
			tvempty.setVisibility(View.GONE);
		} else {
			tvempty.setVisibility(View.VISIBLE);

		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(Util.friendly_time(new Date(System.currentTimeMillis())));
		// Load-more is enabled only when the list has items, which keeps onLoadMore from asking
		// for the last item of an empty list.
		mListView.setPullLoadEnable(mList.size() != 0 ? true : false);
	}

	private Drawable mIconSearchClear;
	private Drawable mIconSearchDefault;

	private void initObject() {
		int screenWidth = Util.getScreenWidth(this);
		// Each thumbnail takes 180 px plus a 10 px spacer after 100 dp of margins; e.g. 1080 px
		// wide at density 3 gives (1080-300)/190 = 4, capped to 3, while 720 px at density 2 gives
		// (720-200)/190 = 2.
		imageCount = (screenWidth - Util.dip2px(this, 100)) / (180 + 10);
		if (imageCount > 3) {
			imageCount = 3;
		}

		categoryView = this.findViewById(R.id.search_ll_category);
		tvCategory = (TextView) this.findViewById(R.id.search_tvcategory);

		mIconSearchDefault = getResources().getDrawable(R.drawable.search);
		mIconSearchClear = getResources().getDrawable(R.drawable.clear);

		edtSearch = (EditText) this.findViewById(R.id.search_edtsearch);
		edtSearch.addTextChangedListener(tbxSearch_TextChanged);
		edtSearch.setOnTouchListener(txtSearch_OnTouch);
		Util.setEditHintfont(edtSearch);

		this.findViewById(R.id.search_btnback).setOnClickListener(this);
		edtSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the keyboard search action or Enter. The keyboard is hidden either way;
				// an empty keyword only shows a toast and returns false.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					if (TextUtils.isEmpty(keyWord)) {
						myToast.showToast(SearchActivity.this, "请先输入您感兴趣的内容", 1500);
					} else {
						search();
						handled = true;
					}
				}
				return handled;
			}
		});
	}

	/**
	 * position is an index into mList, not a list-view position.
	 */
	private void openPost(int position) {

		PostContent post = mList.get(position);

		Intent intent = new Intent(this, PostDetailActivity.class);
		intent.putExtra("postId", post.postIdStr);
		this.startActivity(intent);
	}

	private void initListView() {

		mList = new ArrayList<PostContent>();

		mListView = (XListView) findViewById(R.id.search_listview);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new PostListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表第 0 项为头部视图
				if (position < mList.size() + 1 && position > 0) {
					openPost(position - 1);
				}
			}
		});
		// 设置列表加载监听
		mListView.setXListViewListener(new MyXListViewListener());
	}

	/**
	 * Pull-to-refresh is disabled in initListView, so only onLoadMore does anything here.
	 */
	private final class MyXListViewListener implements IXListViewListener {
		@Override
		public void onLoadMore() {
			// 请求新数据
			if (getLoadState() == STYLE_NONE) {
				// If a request is already running, the else branch only calls afterRefresh so the
				// footer spinner stops instead of spinning.
				loadMore(mList.get(mList.size() - 1).postIdStr);
			} else {
				afterRefresh();
			}
		}

		@Override
		public void onRefresh() {
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btnback:
			this.finish();
			break;
		// Tapping the category row removes the category filter and reruns the search with the same
		// keyword.
		case R.id.search_ll_category:
			v.setVisibility(View.GONE);
			category = "";
			categoryName = "";
			search();
			break;
		default:
			break;
		}
	}

	/**
	 * A new search (STYLE_INIT) clears old results and scrolls to the top, while load-more
	 * appends. A null parse result leaves the list as it was but still refreshes the view state.
	 */
	private void doSearch(String data) {
		if (getLoadState() == STYLE_INIT) {
			mList.clear();
		}
		PostParser parser = PostParser.getParser(this);
		List<PostContent> tempList = parser.parserNormalPostList(data);
		if (tempList != null) {
			mList.addAll(tempList);
		}
		mAdapter.notifyDataSetChanged();

		if (getLoadState() == STYLE_INIT) {
			mListView.setSelection(0);
		}

		afterRefresh();
	}

	// --------------------------------Adapter------------------------------------------------------------------
	private class PostListAdapter extends BaseAdapter {

		/**
		 * Shared by every row: one image loader and four bitmaps decoded once, used as loading,
		 * error and default images.
		 */
		private Context context;
		private FinalBitmap fb;
		private Bitmap bmpError;
		private Bitmap bmpImageNo;
		private Bitmap bmpPortrait;
		private Bitmap bmpRecommend;

		public PostListAdapter(Context context) {
			super();
			this.context = context;
			fb = FinalBitmap.create(context);// 初始化FinalBitmap模块
			bmpError = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
			bmpImageNo = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no);
			bmpPortrait = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_portrait);
			bmpRecommend = BitmapFactory.decodeResource(context.getResources(), R.drawable.isrecommend);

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

		@SuppressWarnings("deprecation")
		private void addImages(LinearLayout parent, List<String> images, int start, int end, final int position) {
			for (int i = start; i <= end; i++) {
				ImageView iv = new ImageView(context);
				// 设置图片视图的宽高
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(180, 210);
				lp.setMargins(2, 2, 2, 2);
				iv.setLayoutParams(lp);

				// 将图片按比例缩放并居中裁剪，填满显示控件
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
				iv.setTag(images.get(i));
				iv.setBackgroundResource(R.layout.image_bg);

				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openPost(position);
					}
				});

				parent.addView(iv);

				iv.setImageDrawable(null);
				// The ":thumb" suffix is appended to the image URL; images_no shows while loading
				// and empty_photo on failure.
				fb.display(iv, images.get(i) + ":thumb", bmpImageNo, bmpError);
				View v = new View(context);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(10, ViewGroup.LayoutParams.MATCH_PARENT);
				v.setLayoutParams(lp1);
				parent.addView(v);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final PostContent post = mList.get(position);
			Holder holder;

			if (convertView == null) {
				convertView = View.inflate(context, R.layout.postitem, null);
				holder = new Holder();
				holder.tvNickName = (TextView) convertView.findViewById(R.id.post_list_tvnickname);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.post_list_ivuser);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.birthday_tvtitle);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.post_list_tvdescription);
				holder.tvBrowseCount = (TextView) convertView.findViewById(R.id.post_list_tvBrowseCount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.post_list_tvReplyCount);
				holder.tvLikeCount = (TextView) convertView.findViewById(R.id.post_list_tvLikeCount);
				holder.llimages = (LinearLayout) convertView.findViewById(R.id.post_list_llimages);
				holder.ivIsRecommend = (ImageView) convertView.findViewById(R.id.post_list_ivrecommend);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tvNickName.setText(post.userNickName);
			holder.tvBrowseCount.setText("浏览 " + post.browse);
			holder.tvReplyCount.setText("回复 " + post.reply);
			holder.tvLikeCount.setText("点赞 " + post.praise);

			// 根据摘要长度设置行数
			if (post.post_abstract.length() > 0) {

				// Abstracts of 20 or more characters get 2 lines, shorter non-empty ones 1, and an
				// empty one 0, which collapses the view.
				holder.tvDescription.setLines(post.post_abstract.length() >= 20 ? 2 : 1);

			} else {
				holder.tvDescription.setLines(0);
			}
			// 有关键字时高亮显示关键字
			if (TextUtils.isEmpty(keyWord)) {
				holder.tvTitle.setText(post.title);
				holder.tvDescription.setText(post.post_abstract);
			} else {
				// With a keyword, matches are highlighted in pink at the view's current text size,
				// converted to dp.
				holder.tvTitle.setText(Util.setStringStyle(post.title, keyWord, true, "#EA7BB5",
						Util.px2dip(context, holder.tvTitle.getTextSize())));
				holder.tvDescription.setText(Util.setStringStyle(post.post_abstract, keyWord, false, "#EA7BB5",
						Util.px2dip(context, holder.tvDescription.getTextSize())));
			}

			// Cleared first so a recycled row does not keep the thumbnails of another post.
			holder.llimages.removeAllViews();
			// 设置图片
			if (post.images.size() > 0) {
				// Shows at most imageCount images; e.g. 5 images with imageCount 2 shows 2, all in
				// one row.
				int picCount = post.images.size() > imageCount ? imageCount : post.images.size();
				LinearLayout ll = new LinearLayout(context);// 每一排
				ll.setPadding(0, 0, 0, 5);
				holder.llimages.addView(ll);
				addImages(ll, post.images, 0, picCount - 1, position);
			}

			holder.ivImage.setImageDrawable(null);
			if (post.isRecommend) {

				holder.ivIsRecommend.setImageBitmap(bmpRecommend);

			} else {
				// Cleared explicitly so a recycled row does not keep a badge from a recommended
				// post.
				holder.ivIsRecommend.setImageBitmap(null);
			}

			// An empty avatar URL uses the default portrait directly; otherwise the portrait also
			// serves as the loading and error image.
			if (post.userImage.length() > 0) {
				fb.display(holder.ivImage, post.userImage, bmpPortrait, bmpPortrait);
			} else {
				holder.ivImage.setImageBitmap(bmpPortrait);
			}

			return convertView;
		}
	}

	private class Holder {
		public TextView tvTitle;
		public TextView tvReplyCount;
		public TextView tvNickName;
		public TextView tvDescription;
		public TextView tvBrowseCount;
		public ImageView ivImage;
		public TextView tvLikeCount;
		public ImageView ivIsRecommend;

		public LinearLayout llimages;
	}

	/**
	 * 点击输入框右侧图标时清空输入内容
	 */

	private OnTouchListener txtSearch_OnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;

			// Only ACTION_UP in the rightmost 60 px acts, and only when there is text, which is
			// where the clear icon is shown.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int curX = (int) event.getX();
				if (curX > v.getWidth() - 60 && !TextUtils.isEmpty(keyWord)) {
					// 清空输入框
					edtSearch.setText("");
					// The touch is passed to the box while its input type is TYPE_NULL, then the
					// saved type is put back, so the box keeps its original input type after being
					// cleared.
					int inputType = edtSearch.getInputType();
					edtSearch.setInputType(InputType.TYPE_NULL);
					edtSearch.onTouchEvent(event);
					edtSearch.setInputType(inputType);
					handled = true;
				}
				break;
			default:
				break;
			}

			return handled;
		}
	};
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		// True while the box shows the search icon. The drawable is swapped only when the text
		// goes from empty to non-empty or back, not on every keystroke.
		private boolean isnull = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// keyWord always mirrors the box text, including text set from code in initData and
			// the clear in the touch listener.
			keyWord = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (TextUtils.isEmpty(s)) {
				if (!isnull) {
					isnull = true;
					edtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, mIconSearchDefault, null);
				}
			} else {
				if (isnull) {
					isnull = false;
					edtSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, mIconSearchClear, null);
				}
			}
		}
	};

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data) {
		try {
			if (data != null && data.size() > 0) {
				// 取第一个请求的返回数据
				HRHttpRequest request = ((HRLoader) loader).request.get(0);
				doSearch(data.get(request.url));
			} else {
				myToast.showToast(this, "网络不给力哦", 1500);
			}
		} finally {
			super.onLoadFinished(loader, data);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Destroys the same loader id 0 that getData starts, before the base class handles the
		// cancel.
		getLoaderManager().destroyLoader(0);
		super.onCancel(dialog);
	}

}

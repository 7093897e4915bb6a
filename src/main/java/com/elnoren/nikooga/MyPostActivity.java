/*
 * Shows three swipeable pages in a ViewPager: the user's own posts, their favorited posts, and
 * locally stored browsing history. Own posts load through loader id 0 with the activity itself as
 * callbacks, and favorites load through loader id 1 with initLoaderCallbacks. Both build the same
 * count/maxId/sinceId request and branch on the shared load state to replace, append or prepend
 * items. History is read from the database returned by Util.getUserDataBase and grouped under
 * three day headers, with one header expanded at a time. Favorites and history are fetched only
 * the first time their page is reached, and the favorites page has a delete mode that selects
 * posts and removes them with one batch request.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.History;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.imageparser.PostParser;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.pullrefresh.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPostActivity extends HRActivity {

	private ViewGroup vgButtons;
	/**
	 * Selected page: 0 is own posts, 1 is favorites, 2 is history; setButtonStyle highlights the
	 * button whose child index equals this.
	 */
	private int index = 0;// 当前page
	private ViewPager mPage;
	/**
	 * Page views in the order initPostView, initCollectView and initHistoryView append them;
	 * MyPostPagerAdapter serves them by position, so this order fixes the page indices used
	 * throughout.
	 */
	private List<Object> mList = new ArrayList<Object>();
	private MyPostPagerAdapter mAdapter;
	private XListView mUserPostListview;
	private List<PostParser.PostContent> mUserPostList;
	private MyPostAdapter myPostAdapter;
	/**
	 * Posts opened from the own-posts list; MyPostAdapter hides the new-comment badge for these,
	 * and a pull-refresh clears them.
	 */
	private List<PostParser.PostContent> openItems;
	private LoaderManager.LoaderCallbacks<HashMap<String, String>> initLoaderCallbacks;

	private List<PostParser.PostContent> mCollectList;
	/**
	 * Favorites marked in delete mode; membership is tested with List.contains, so PostContent
	 * equality decides whether a post counts as selected.
	 */
	private List<PostParser.PostContent> selectItems;
	private ListView mHistoryListview;
	private List<HistoryItem> mHistoryList;
	private CollectAdapter mCollectAdapter;
	private HistoryAdapter mHistoryAdapter;

	final String myPostList_url = "user/post/list";
	final String favoritesList_url = "favorites/post/list";

	/**
	 * Header texts; the header at array index i gets section type i + 1, which is the value
	 * getHistory receives to expand it.
	 */
	private String[] sections = new String[] { "今天", "昨天", "两天前" };
	/**
	 * Section type whose header is expanded, 0 when all are collapsed; -1 only until getHistory
	 * first runs.
	 */
	private int expandIndex = -1;
	private Boolean isInitHistory = false;
	/**
	 * Sent as the "count" parameter by both loaders, so each fetch asks for this many posts.
	 */
	private int pageSize = 20;
	private boolean isDeleteMode = false;
	private XListView mCollectListview;
	private boolean isLoading = false;
	private LinearLayout collectDeleteBar;
	private TextView tvCollectDelete;
	private FrameLayout topToolBar;
	private TextView tvcancel;
	private TextView tvselectall;
	private Boolean isInitCollect = false;
	private XListView.IXListViewListener userListViewListener;
	private XListView.IXListViewListener xListViewListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_post);

		vgButtons = (ViewGroup) findViewById(R.id.my_post_buttons);
		mPage = (ViewPager) findViewById(R.id.my_post_viewpager);
		// initPage must run first because it creates mAdapter, which initView notifies once all
		// three page layouts have been added to mList.
		initView();
		setButtonClick();
		setButtonStyle();
	}

	private void initView() {
		initPage();
		initPostView();
		initCollectView();
		initHistoryView();
		// Notified after the three layouts are appended so the pager sees a count of three.
		mAdapter.notifyDataSetChanged();
	}

	private void initPostView() {
		// 帖子
		final View userPostLayout = View.inflate(this, R.layout.user_post, null);
		mUserPostListview = (XListView) userPostLayout.findViewById(R.id.userpost_listview);
		// Own posts allow both gestures: pull-down fetches newer posts through refresh, pull-up
		// fetches older ones through loadMore.
		mUserPostListview.setPullLoadEnable(true);
		mUserPostListview.setPullRefreshEnable(true);
		mUserPostListview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		myPostAdapter = new MyPostAdapter(MyPostActivity.this);
		mUserPostList = new ArrayList<PostParser.PostContent>();
		openItems = new ArrayList<PostParser.PostContent>();
		mList.add(userPostLayout);

		userListViewListener = new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The newest post's actionIdStr is the sinceId anchor; with an empty list there is
				// no anchor, so only the spinner is stopped via afterRefresh.
				if (mUserPostList.size() > 0 && !isLoading) {
					openItems.clear();
					refresh(mUserPostList.get(0).actionIdStr);
				} else {
					afterRefresh(mUserPostListview, mUserPostList, 1);
				}
			}

			@Override
			public void onLoadMore() {
				if (!isLoading) {
					// The last post's actionIdStr is sent as maxId, and type 0 routes the request
					// to loader 0.
					loadMore(mUserPostList.get(mUserPostList.size() - 1).actionIdStr, 0);
				} else {
					afterRefresh(mUserPostListview, mUserPostList, 1);
				}
			}
		};

		mUserPostListview.setXListViewListener(userListViewListener);
		mUserPostListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list treats row 0 as not data and maps row p to post p - 1, e.g. tapping row
				// 1 opens the first post; rows past the data are ignored.
				if (position < mUserPostList.size() + 1 && position > 0) {
					PostParser.PostContent post = mUserPostList.get(position - 1);
					openPost(post.postIdStr);
					// Recording the post and notifying the adapter hides its new-comment badge
					// once it has been opened.
					openItems.add(post);
					myPostAdapter.notifyDataSetChanged();
				}
			}
		});
		mUserPostListview.setAdapter(myPostAdapter);

		initUserPostList();
	}

	private void initCollectView() {
		// The top toolbar and its cancel/select-all buttons come from the activity layout, while
		// the list and bottom delete bar come from the inflated favorites page.
		topToolBar = (FrameLayout) findViewById(R.id.collect_toptoolbar);
		tvcancel = (TextView) findViewById(R.id.collect_tvcancel);
		tvcancel.setOnClickListener(this);
		tvselectall = (TextView) findViewById(R.id.collect_tvselectall);
		tvselectall.setOnClickListener(this);

		View collectLayout = View.inflate(this, R.layout.collect, null);
		mCollectListview = (XListView) collectLayout.findViewById(R.id.collect_listview);
		collectDeleteBar = (LinearLayout) collectLayout.findViewById(R.id.collect_bottom);
		tvCollectDelete = (TextView) collectLayout.findViewById(R.id.collect_tvclear);
		tvCollectDelete.setOnClickListener(this);
		mCollectListview.setPullLoadEnable(true);
		// Pull-down is disabled for favorites, which is why onRefresh below does nothing.
		mCollectListview.setPullRefreshEnable(false);
		mCollectListview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mCollectAdapter = new CollectAdapter(MyPostActivity.this);
		mCollectList = new ArrayList<PostParser.PostContent>();
		selectItems = new ArrayList<PostParser.PostContent>();
		mList.add(collectLayout);

		xListViewListener = new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				if (!isLoading) {
					// Favorites page by postIdStr rather than actionIdStr: the last item's
					// postIdStr becomes maxId, and type 1 routes to loader 1.
					loadMore(mCollectList.get(mCollectList.size() - 1).postIdStr, 1);
				} else {
					afterRefresh(mCollectListview, mCollectList, 0);
				}
			}
		};

		mCollectListview.setXListViewListener(xListViewListener);
		mCollectListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press only switches on delete mode; returning false leaves the event
				// unconsumed.
				if (!isDeleteMode) {
					setDeleteMode(true);
				}
				return false;
			}
		});
		mCollectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < mCollectList.size() + 1 && position > 0) {
					PostParser.PostContent post = mCollectList.get(position - 1);
					// In delete mode a tap toggles the post's selection instead of opening it;
					// invalidating the adapter redraws the check icons and setSelCount updates the
					// counter.
					if (isDeleteMode) {
						if (!selectItems.contains(post)) {
							selectItems.add(post);
						} else {
							selectItems.remove(post);
						}
						setSelCount();
						mCollectAdapter.notifyDataSetInvalidated();
					} else {
						openPost(post.postIdStr);
					}
				}
			}
		});
		// Callbacks for loader id 1, which mirror the activity's own loader callbacks but build
		// the favorites URL and fill mCollectList.
		initLoaderCallbacks = new LoaderManager.LoaderCallbacks<HashMap<String, String>>() {
			@Override
			public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data) {
				if (data != null && data.size() > 0) {
					// The loader's result maps request URL to response body, so the JSON is looked
					// up by the URL of its first request.
					String jsonValue = data.get(((HRLoader) loader).request.get(0).url);
					List<PostParser.PostContent> tempList;
					// STYLE_INIT replaces the list, STYLE_LOADMORE appends older posts at the end,
					// and STYLE_REFRESH inserts newer ones at the front.
					switch (getLoadState()) {
					case STYLE_INIT:
						mCollectList.clear();
						tempList = PostParser.getParser(getApplicationContext()).parserUserPostList(jsonValue);
						if (tempList != null) {
							mCollectList.addAll(tempList);
						}
						break;
					case STYLE_LOADMORE:
						tempList = PostParser.getParser(getApplicationContext()).parserUserPostList(jsonValue);
						if (tempList != null) {
							mCollectList.addAll(tempList);
						}
						break;
					case STYLE_REFRESH:
						tempList = PostParser.getParser(getApplicationContext()).parserUserPostList(jsonValue);
						if (tempList != null) {
							mCollectList.addAll(0, tempList);
						}
						break;
					default:
						break;
					}
					mCollectAdapter.notifyDataSetChanged();
					if (getLoadState() == STYLE_INIT) {
						mCollectListview.setSelection(0);
					}
				}
				// Runs even when data is null or empty, so spinners stop and the empty label is
				// updated; the load state is then reset and the wait dialog closed.
				afterRefresh(mCollectListview, mCollectList, 0);
				setLoadState(STYLE_NONE);
				waitClose();
			}

			@Override
			public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args) {
				AjaxParams params = new AjaxParams();
				params.put("count", Integer.toString(pageSize));
				// Args are null on the first load, so only count is sent; a load-more bundle
				// carries only maxId, so sinceId falls back to "".
				if (args != null) {
					params.put("maxId", args.getString("maxId", ""));
					params.put("sinceId", args.getString("sinceId", ""));
				}
				return new HRLoader(MyPostActivity.this,
						new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(favoritesList_url), params));
			}

			@Override
			public void onLoaderReset(Loader<HashMap<String, String>> loader) {
			}
		};
		mCollectListview.setAdapter(mCollectAdapter);
	}

	private void initHistoryView() {
		// 历史
		View historyLayout = View.inflate(this, R.layout.history, null);
		// The history list starts empty; getHistory fills it the first time the history page is
		// shown.
		mHistoryListview = (ListView) historyLayout.findViewById(R.id.history_listview);
		historyLayout.findViewById(R.id.history_tvclear).setOnClickListener(this);
		mHistoryAdapter = new HistoryAdapter(this);
		mHistoryList = new ArrayList<HistoryItem>();
		mHistoryListview.setAdapter(mHistoryAdapter);
		mList.add(historyLayout);
	}

	private void initPage() {
		mAdapter = new MyPostPagerAdapter();
		mPage.setAdapter(mAdapter);
		mPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				index = position;
				// Leaving the favorites page ends delete mode so no selection survives off-screen.
				if (index != 1) {
					setDeleteMode(false);
				}
				// The isInit flags make the favorites fetch and history query happen only on the
				// first visit to each page.
				if (index == 1 && !isInitCollect) {
					initCollectPostList();
					isInitCollect = true;
				}
				if (index == 2 && !isInitHistory) {
					getHistory(1);
					isInitHistory = true;
				}
				setButtonStyle();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void setButtonClick() {
		findViewById(R.id.my_post_btnback).setOnClickListener(this);
		for (int i = 0; i < vgButtons.getChildCount(); i++) {
			View child = vgButtons.getChildAt(i);
			// Each button is tagged with its child index, and that index is used directly as the
			// page number.
			child.setTag(i);
			child.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					mPage.setCurrentItem(index, true);
					if (index != 1) {
						setDeleteMode(false);
					}
					// Same lazy loading as onPageSelected; the flags are set here too, so
					// whichever path runs first does the load and the other skips it.
					if (index == 1 && isInitCollect == false) {
						initCollectPostList();
						isInitCollect = true;
					}
					if (index == 2 && !isInitHistory) {
						getHistory(1);
						isInitHistory = true;
					}
				}
			});
		}
	}

	private void setButtonStyle() {
		// The first and last buttons use left/right end drawables and any middle ones use the
		// normal shape, each in a checked variant when selected; e.g. with index 1 of three
		// buttons, child 1 gets button_normal_checked and the other two their plain shapes.
		for (int i = 0; i < vgButtons.getChildCount(); i++) {
			if (index == i) {
				if (i == 0) {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_left_checked);
				} else if (i == vgButtons.getChildCount() - 1) {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_right_checked);
				} else {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_normal_checked);
				}
				((TextView) vgButtons.getChildAt(i)).setTextColor(getResources().getColor(R.color.regtitle));
			} else {
				if (i == 0) {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_left);
				} else if (i == vgButtons.getChildCount() - 1) {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_right);
				} else {
					vgButtons.getChildAt(i).setBackgroundResource(R.drawable.button_normal);
				}
				((TextView) vgButtons.getChildAt(i)).setTextColor(getResources().getColor(R.color.c_808080));
			}
		}
	}

	private void startRotateArrow(ImageView arrow, float fromDegrees, float toDegrees) {
		// 旋转动画 ---- 以自身为中心旋转
		final float centerX = arrow.getWidth() / 2.0f;
		final float centerY = arrow.getHeight() / 2.0f;
		final RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, centerX, centerY);
		rotateAnimation.setDuration(200); // 动画持续时间
		rotateAnimation.setFillAfter(true); // 停留在动画结束的位置
		arrow.startAnimation(rotateAnimation);
	}

	/**
	 * Type 0 collapses every section; types 1 to 3 expand that section by querying records in its
	 * date range and inserting them right after its header.
	 */
	private void getHistory(final int type) {
		mHistoryList.clear();
		if (type > 0) {
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());
			Util.clearCalendarTime(now);
			String d1 = "", d2 = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			switch (type) {
			// Today: from today's date-only string up to the current time with seconds.
			case 1:
				// 从今天0点到现在
				d1 = sdf.format(now.getTime());
				d2 = sdf2.format(new Date());
				break;
			// Yesterday: if today is day D, d1 is D - 1 and d2 is D, both as date-only strings.
			case 2:
				// 所在昨天的24小时
				d2 = sdf.format(now.getTime());
				now.add(Calendar.DAY_OF_MONTH, -1);
				d1 = sdf.format(now.getTime());
				break;
			// Earlier: d2 is D - 1, and d1 is a hundred years before that, which works as an open
			// lower bound.
			case 3:
				// 两天前
				now.add(Calendar.DAY_OF_MONTH, -1);
				d2 = sdf.format(now.getTime());
				now.add(Calendar.YEAR, -100);
				d1 = sdf.format(now.getTime());
				break;
			}

			FinalDb db = FinalDb.create(MyPostActivity.this, Util.getUserDataBase(this));
			// Both bounds are exclusive, and records come back newest first.
			List<History> historys = db.findAllByWhere(History.class,
					String.format("created > '%1$s' and created <'%2$s'", d1, d2), "created desc");

			// p counts rows as headers and records are added. Example with type 2 and three
			// records: 今天 gets position 1, 昨天 gets position 2, the three records follow, then 两天前
			// gets position 6; a header's click later scrolls to this position.
			int p = 0;
			for (int i = 0; i < sections.length; i++) {
				p++;
				mHistoryList.add(new HistoryItem(i + 1, p, sections[i]));
				if (i + 1 == type) {
					for (History history : historys) {
						mHistoryList.add(new HistoryItem(history));
						p++;
					}
				}
			}
		} else {
			// Collapsed view: only the three headers, with position equal to i.
			for (int i = 0; i < sections.length; i++)
				mHistoryList.add(new HistoryItem(i + 1, i, sections[i]));
		}
		// Recorded so HistoryAdapter can show the flipped arrow on the expanded header and tell
		// whether a header tap should expand or collapse.
		expandIndex = type;
		mHistoryAdapter.notifyDataSetChanged();
	}

	private void openPost(String postid) {
		// The post id travels to PostDetailActivity in the "postId" extra.
		Intent intent = new Intent(MyPostActivity.this, PostDetailActivity.class);
		intent.putExtra("postId", postid);
		startActivity(intent);
	}

	private void clearHistory() {
		FinalDb db = FinalDb.create(MyPostActivity.this, Util.getUserDataBase(this));
		// Removes every History row in that database, then rebuilds the list as three collapsed
		// headers.
		db.deleteAll(History.class);
		getHistory(0);
		mHistoryAdapter.notifyDataSetChanged();
		myToast.showToast(MyPostActivity.this, "清除完成", 1500);
	}

	/**
	 * Shared click handler for the back button, the favorites toolbar and delete bar, and the
	 * history clear button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_post_btnback:
			finish();
			break;
		case R.id.collect_tvselectall:
			if (isDeleteMode) {
				selAll((TextView) v);
			}
			break;
		case R.id.collect_tvcancel:
			setDeleteMode(false);
			break;
		case R.id.collect_tvclear:
			deleteCollectionPost();
			break;
		case R.id.history_tvclear:
			// Clearing history runs only after the user confirms in the dialog.
			MessageDialog.messageBox(this, "提示", "确定清除历史记录？", new MessageDialog.MessageDialogCallback() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						clearHistory();
					}
				}
			});
			break;
		}
	}

	/**
	 * Ends both pull gestures and stamps the refresh time; type 0 updates the favorites empty
	 * label and any other value the own-posts one. An empty list also disables pull-up, since
	 * there is no last item to page from.
	 */
	private void afterRefresh(XListView listview, List<PostParser.PostContent> list, int type) {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(Util.friendly_time(new Date(System.currentTimeMillis())));
		if (list.size() == 0) {
			listview.setPullLoadEnable(false);
			if (type == 0) {
				findViewById(R.id.collect_list_tvempty).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.userpost_list_tvempty).setVisibility(View.VISIBLE);
			}
		} else {
			if (type == 0) {
				findViewById(R.id.collect_list_tvempty).setVisibility(View.GONE);
			} else {
				findViewById(R.id.userpost_list_tvempty).setVisibility(View.GONE);
			}
			listview.setPullLoadEnable(true);
		}
	}

	/**
	 * Turning delete mode on only shows the two bars; turning it off also drops every selection,
	 * resets select-all to its initial state and zeroes the counter.
	 */
	private void setDeleteMode(boolean deleteMode) {
		if (deleteMode) {
			topToolBar.setVisibility(View.VISIBLE);
			collectDeleteBar.setVisibility(View.VISIBLE);
		} else {
			topToolBar.setVisibility(View.GONE);
			collectDeleteBar.setVisibility(View.GONE);
			selectItems.clear();
			mCollectAdapter.notifyDataSetInvalidated();
			tvselectall = (TextView) findViewById(R.id.collect_tvselectall);
			// A null tag means the next select-all press selects everything.
			tvselectall.setTag(null);
			tvselectall.setText("全选");
			setSelCount();
		}
		isDeleteMode = deleteMode;
	}

	private void setSelCount() {
		TextView tvselCount = (TextView) findViewById(R.id.collect_tvselCount);
		// Shows the selection count in the toolbar, e.g. 3 selected posts give 已选择3条.
		tvselCount.setText(String.format("已选择%1$d条", selectItems.size()));
	}

	/**
	 * The tag flips between null and 1: with null every favorite is selected and the label becomes
	 * 全不选; with 1 the selection stays empty and the label returns to 全选.
	 */
	private void selAll(TextView v) {
		selectItems.clear();
		if (v.getTag() == null) {
			selectItems.addAll(mCollectList);
			v.setTag(1);
			v.setText("全不选");
		} else {
			v.setTag(null);
			v.setText("全选");
		}

		mCollectAdapter.notifyDataSetChanged();
		setSelCount();
	}

	private void deleteCollectionPost() {
		if (isDeleteMode) {
			// Returning on an empty selection also guarantees the trailing-comma trim below never
			// runs on an empty string.
			if (selectItems == null || selectItems.size() <= 0) {
				return;
			}
			showWait("正在取消收藏...");
			final AjaxParams params = new AjaxParams();
			String str_postIds = "";
			for (int i = 0; i < selectItems.size(); i++) {
				str_postIds += selectItems.get(i).postIdStr + ",";
			}
			// Joins ids with commas and drops the last one, e.g. ids 12 and 34 give "12,34".
			str_postIds = str_postIds.substring(0, str_postIds.length() - 1);
			params.put("posts", str_postIds);
			// 批量删除
			deleteSelect(params, 3);
		}
	}

	private void deleteSelect(final AjaxParams params, final int style) {
		FinalHttp http = new FinalHttp();
		// Posts to favorites/post/batchdestroy with a 4000 ms timeout and the current user's
		// Authorization header.
		http.configTimeout(4000);
		http.addHeader("Authorization", User.getInstance(MyPostActivity.this).Authorization);
		http.post(Consts.HttpHostName2 + Consts.ApiUrl + "favorites/post/batchdestroy", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							JSONObject json = new JSONObject(t);
							// 操作成功
							if (json.getInt("count") == selectItems.size()) {
								// Removal must happen before setDeleteMode(false), because that
								// call clears selectItems.
								if (mCollectList != null && mCollectList.containsAll(selectItems)) {
									mCollectList.removeAll(selectItems);
									mCollectAdapter.notifyDataSetChanged();
								}
								// Once every favorite is gone, the list is fetched again from the
								// start so the empty label reflects the server state.
								if (mCollectList.size() <= 0) {
									initCollectPostList();
								}
								setDeleteMode(false);
								myToast.showToast(MyPostActivity.this, "取消收藏成功", 1500);
							} else {
								myToast.showToast(MyPostActivity.this, "取消收藏失败", 1500);
							}
						} catch (JSONException e) {
							Log.e("iori", "json格式错误 : " + e.getMessage());
							e.printStackTrace();
							myToast.showToast(MyPostActivity.this, "取消收藏失败", 1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						waitClose();
						myToast.showToast(MyPostActivity.this, "取消收藏失败", 1500);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first leaves delete mode, and only closes the activity when delete mode is off.
			if (isDeleteMode) {
				setDeleteMode(false);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		openItems.clear();
	}

	private void initUserPostList() {
		showWait("正在加载", this);
		setLoadState(STYLE_INIT);
		// A loader already registered for id 0 is restarted so a repeated call fetches again
		// instead of reusing the old result.
		Loader<Object> loader = getLoaderManager().getLoader(0);
		if (loader == null) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	private void initCollectPostList() {
		showWait("正在加载", this);
		setLoadState(STYLE_INIT);
		// Same pattern for the favorites loader id 1, which is bound to initLoaderCallbacks rather
		// than the activity.
		Loader<Object> loader = getLoaderManager().getLoader(1);
		if (loader == null) {
			getLoaderManager().initLoader(1, null, initLoaderCallbacks);
		} else {
			getLoaderManager().restartLoader(1, null, initLoaderCallbacks);
		}
	}

	// 下拉刷新
	private void refresh(String sinceId) {
		// The state is set before restarting because onLoadFinished reads it to decide whether to
		// replace, append or prepend.
		setLoadState(STYLE_REFRESH);
		Bundle bundle = new Bundle();
		bundle.putString("sinceId", sinceId);
		getLoaderManager().restartLoader(0, bundle, this);
	}

	// 上拉加载
	private void loadMore(String maxId, int type) {
		setLoadState(STYLE_LOADMORE);
		Bundle bundle = new Bundle();
		bundle.putString("maxId", maxId);
		// Type 0 restarts the own-posts loader; any other value restarts the favorites loader.
		if (type == 0) {
			getLoaderManager().restartLoader(0, bundle, this);
		} else {
			getLoaderManager().restartLoader(1, bundle, initLoaderCallbacks);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog this listener is attached to closes the whole activity.
		finish();
	}
	
	// 加载帖子数据
	@Override
	public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args) {
		AjaxParams params = new AjaxParams();
		// Own-posts request: the same count/maxId/sinceId parameters as the favorites loader, sent
		// to myPostList_url.
		params.put("count", Integer.toString(pageSize));
		if (args != null) {
			params.put("maxId", args.getString("maxId", ""));
			params.put("sinceId", args.getString("sinceId", ""));
		}
		return new HRLoader(MyPostActivity.this,
				new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(myPostList_url), params));
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data) {
		// The base class's onLoadFinished runs in finally, so its handling happens even if parsing
		// throws.
		try {
			if (data != null && data.size() > 0) {
				String jsonValue = data.get(((HRLoader) loader).request.get(0).url);
				List<PostParser.PostContent> tempList;
				switch (getLoadState()) {
				case STYLE_INIT:
					mUserPostList.clear();
					tempList = PostParser.getParser(this).parserUserPostList(jsonValue);
					if (tempList != null) {
						mUserPostList.addAll(tempList);
					}
					myPostAdapter.notifyDataSetChanged();
					if (getLoadState() == STYLE_INIT) {
						mUserPostListview.setSelection(0);
					}
					afterRefresh(mUserPostListview, mUserPostList, 1);
					break;
				case STYLE_LOADMORE:
					tempList = PostParser.getParser(this).parserUserPostList(jsonValue);
					if (tempList != null) {
						mUserPostList.addAll(tempList);
					}
					break;
				case STYLE_REFRESH:
					tempList = PostParser.getParser(this).parserUserPostList(jsonValue);
					if (tempList != null) {
						// Prepending keeps the list newest-first, so get(0) stays the sinceId
						// anchor for refresh and the last item stays the maxId anchor for
						// load-more.
						mUserPostList.addAll(0, tempList);
					}
					break;
				default:
					break;
				}
				myPostAdapter.notifyDataSetChanged();
				if (getLoadState() == STYLE_INIT) {
					mUserPostListview.setSelection(0);
				}
			}
			afterRefresh(mUserPostListview, mUserPostList, 1);
		} finally {
			super.onLoadFinished(loader, data);
		}
	}

	// 帖子列表++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	private class MyPostAdapter extends BaseAdapter {
		private Context context;

		public MyPostAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mUserPostList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserPostList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows bind straight from mUserPostList by position, matching getCount.
			final PostParser.PostContent item = mUserPostList.get(position);
			UserPostHolder holder;
			if (convertView == null) {
				holder = new UserPostHolder();
				convertView = android.view.View.inflate(context, R.layout.user_post_item, null);
				holder.newCommentCount = (TextView) convertView.findViewById(R.id.newCommentCount_tv);
				holder.userPostTitle = (TextView) convertView.findViewById(R.id.user_post_tvtitle);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.user_post_list_tvdescription);
				holder.tvBrowseCount = (TextView) convertView.findViewById(R.id.user_post_list_tvBrowseCount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.post_list_tvReplyCount);
				holder.tvLikeCount = (TextView) convertView.findViewById(R.id.post_list_tvLikeCount);
				convertView.setTag(holder);
			} else {
				holder = (UserPostHolder) convertView.getTag();
			}
			holder.userPostTitle.setText(item.title);
			holder.tvDescription.setText(item.post_abstract);
			// An empty abstract collapses the description to no lines; otherwise it is capped at
			// two.
			if (item.post_abstract.length() == 0) {
				holder.tvDescription.setLines(0);
			} else {
				holder.tvDescription.setMaxLines(2);
			}
			holder.tvBrowseCount.setText("浏览 " + item.browse);
			holder.tvReplyCount.setText("回复 " + item.reply);
			holder.tvLikeCount.setText("点赞 " + item.praise);
			holder.newCommentCount.setText(item.newCommentCount + "");
			// The badge shows only when the post has new comments and has not been opened in this
			// session.
			if (item.newCommentCount > 0) {
				holder.newCommentCount.setVisibility(View.VISIBLE);
				if (openItems.contains(item)) {
					holder.newCommentCount.setVisibility(View.GONE);
				}
			} else {
				holder.newCommentCount.setVisibility(View.GONE);
			}
			myPostAdapter.notifyDataSetChanged();
			return convertView;
		}

	}

	/**
	 * Caches the row's views in its tag so findViewById runs only when a row is first inflated.
	 */
	private class UserPostHolder {
		public TextView newCommentCount;
		public TextView userPostTitle;
		public TextView tvDescription;
		public TextView tvBrowseCount;
		public TextView tvReplyCount;
		public TextView tvLikeCount;
	}

	// 收藏列表+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	private class CollectAdapter extends BaseAdapter {

		private Context context;

		public CollectAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mCollectList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCollectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostParser.PostContent item = mCollectList.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = android.view.View.inflate(context, R.layout.collect_item, null);
				holder.tvtitle = (TextView) convertView.findViewById(R.id.collect_item_tvtitle);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.collect_item_iv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A recycled row may carry an old check mark, so the icon is cleared whenever the post
			// is not a current selection.
			if (isDeleteMode && selectItems.contains(item)) {
				holder.ivCheck.setImageResource(R.drawable.images_selected);
			} else {
				holder.ivCheck.setImageBitmap(null);
			}
			holder.tvtitle.setTextColor(Color.GRAY);
			holder.tvtitle.setTextSize(15);
			mCollectAdapter.notifyDataSetChanged();
			holder.tvtitle.setText(item.title);
			return convertView;
		}
	}

	private class Holder {
		public TextView tvtitle;
		public ImageView ivCheck;
	}

	// 历史列表
	private class HistoryAdapter extends BaseAdapter {

		private Context context;
		/**
		 * arraow1 is the plain arrow; the constructor builds arraow2 as the same bitmap turned 180
		 * degrees for the expanded header.
		 */
		private Bitmap arraow1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		private Bitmap arraow2;

		public HistoryAdapter(Context context) {
			this.context = context;
			Matrix matrix = new Matrix();
			matrix.postRotate(180);
			arraow2 = Bitmap.createBitmap(arraow1, 0, 0, arraow1.getWidth(), arraow1.getHeight(), matrix, true);
		}

		@Override
		public int getCount() {
			return mHistoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return mHistoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HistoryItem item = mHistoryList.get(position);
			Holder_History holder;
			if (convertView == null) {
				holder = new Holder_History();
				convertView = android.view.View.inflate(context, R.layout.history_item, null);
				holder.tvtitle = (TextView) convertView.findViewById(R.id.history_item_tvtitle);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.history_item_iv);
				convertView.setTag(holder);
			} else {
				holder = (Holder_History) convertView.getTag();
			}
			// Header rows have type 1 to 3; tapping the expanded header collapses everything, and
			// tapping any other header expands it and scrolls to its position.
			if (item.type > 0) {
				if (item.type == expandIndex) {
					holder.ivImage.setImageBitmap(arraow2);
				} else {
					holder.ivImage.setImageBitmap(arraow1);
				}

				holder.tvtitle.setTextColor(Color.BLACK);
				holder.tvtitle.setTextSize(15);
				convertView.setBackgroundResource(R.layout.image_bg2);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.type != expandIndex) {
							getHistory(item.type);
						} else {
							getHistory(0);
						}
						mHistoryAdapter.notifyDataSetChanged();
						mHistoryListview.setSelection(item.position);
					}
				});
			} else {
				// Record rows have type 0, no arrow and smaller grey text, and open the stored
				// post when tapped.
				holder.ivImage.setImageBitmap(null);
				holder.tvtitle.setTextSize(14);
				holder.tvtitle.setTextColor(getResources().getColor(R.color.c_808080));
				convertView.setBackgroundResource(R.drawable.selector_post_imagebutton);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPost(item.history.getPostId());
					}
				});
			}
			holder.tvtitle.setText(item.text);
			return convertView;
		}
	}

	private class Holder_History {
		public ImageView ivImage;
		public TextView tvtitle;
	}

	/**
	 * A row of the history list: a header with section type 1 to 3 and its position, or a record
	 * of type ITEM holding its History entry and title.
	 */
	private class HistoryItem {
		public int type;
		public int position;
		public String text;
		public static final int ITEM = 0;
		public History history = null;

		public HistoryItem(int section, int position, String text) {
			this.type = section;
			this.position = position;
			this.text = text;
		}

		public HistoryItem(History history) {
			this.type = ITEM;
			this.history = history;
			this.text = history.getTitle();
		}
	}

	/**
	 * Serves the prebuilt views in mList; POSITION_NONE makes the pager rebuild every page on
	 * notifyDataSetChanged, and a view is its own key object.
	 */
	private class MyPostPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = (View) mList.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}

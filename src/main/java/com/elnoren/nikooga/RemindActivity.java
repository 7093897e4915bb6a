/*
 * Builds the app's home screen: a weather header, a grid of feature buttons, a four-button bottom
 * bar, category blocks and a birthday reminder list, all driven by the current user's state.
 * onCreate runs its init steps in a fixed order. Views and objects are fetched first, categories
 * are built before refreshCategory walks them, and the receiver is registered before broadcasts
 * can set the refresh flags. Broadcasts only raise refreshBirthday or refreshCategory, and
 * onResume consumes them, reloading birthdays in a background task and rebuilding the grid. Follow
 * changes made in a category editor are posted by updateUserDataTask, which copies accepted values
 * into the current user before the UI is updated.
 */
package com.elnoren.nikooga;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elnoren.controller.BirthdayView;
import com.elnoren.controller.CategoryView;
import com.elnoren.customclass.BaiduLocation;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MyGridView;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Category;
import com.elnoren.db.Contact;
import com.elnoren.dialog.CategoryEditorDialog;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.SyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on HRActivity for getCurrentUser, getBaseDb, showWait, waitClose and the load state, and
 * serves as the click listener for the header views wired in initOnClick.
 */
public class RemindActivity extends HRActivity {
	private BaiduLocation mBaidu;
	private TextView tvinfo;
	private ImageView ivUser;
	private RotateAnimation animation;
	/**
	 * Contacts whose birthday falls within their advance window, sorted by days left.
	 * LoadContactTask fills it off the UI thread and reads it in its onPostExecute.
	 */
	private List<Contact> contactbirtday = new ArrayList<Contact>();
	/**
	 * Decoded once in initObject and used as both placeholder and failure image for the avatar. It
	 * is recycled in onDestroy.
	 */
	private Bitmap defaultPortrait;
	private boolean isSetbirthday;
	private BirthdayView mBirthdayView;
	private ContactReceiver contactReceiver;
	/**
	 * Set by ContactReceiver and reset by onResume when consumed, so several broadcasts before one
	 * resume cause a single reload.
	 */
	private boolean refreshBirthday = false;
	private boolean refreshCategory = false;
	/**
	 * Each flag is true only until the first launch of its screen. It is passed as the "sync"
	 * extra, then cleared, so later launches ask for no sync.
	 */
	private boolean syncAccount = true;
	private boolean syncTags = true;
	private List<CategoryView> categoryViewList;
	private LinearLayout parentView;
	/**
	 * Load state held while a user-started weather refresh runs; -1 means idle. getWheather toasts
	 * success only in this state and always resets to -1.
	 */
	private static final int STYLE_GETWEATHER = 200 + 2;
	/**
	 * Time of the last back press that showed the exit toast, used by onKeyDown.
	 */
	private long mExitTime;
	private MyGridView mGridView;
	private GridViewButtonsAdapter mAdapter;
	/**
	 * Shared by the adapter and gridButtonClick, so a grid position indexes it directly;
	 * initGridButtons replaces it on each rebuild.
	 */
	private List<GridBtnItem> buttonList;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		initJPUSH();
		// initObject must run before initWeather, because location calls showText, which writes to
		// tvinfo.
		initObject();
		initGridButtons();	
		initToolButtons();
		initOnClick();
		// initCategory creates categoryViewList, which refreshCategory iterates; swapping these
		// two calls would dereference a null list.
		initCategory();
		initWeather();
		// Registered here and unregistered in onDestroy, so the pair spans the activity's life.
		initReceiver();
		refreshCategory();
		initBirthdayRemind();
		startService(new Intent(this, SyncService.class));
		ScrollView sv = (ScrollView) findViewById(R.id.remind_sv);
		// Returns the scroll view to the top after the blocks have been filled in.
		sv.smoothScrollTo(0, 0);
		setRunFlag();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Rebuilds only the user-dependent parts; objects, click listeners, weather, receiver and
		// service from onCreate stay in place for this instance.
		initJPUSH();
		initGridButtons();	
		initToolButtons();
		initCategory();
		refreshCategory();
		initBirthdayRemind();
		ScrollView sv = (ScrollView) findViewById(R.id.remind_sv);
		sv.smoothScrollTo(0, 0);
		super.onNewIntent(intent);
	}


	/**
	 * Writes a random value from 0 to 9 under "isnikooga" the first time only. It also marks the
	 * current version code as seen, and neither key is overwritten once present.
	 */
	private void setRunFlag()
	{
		SharedPreferences sp = MySharedPreferences.getInstance(this);
		if (!sp.contains("isnikooga")) {
			sp.edit().putInt("isnikooga", new Random().nextInt(10)).commit();
		}
		int ver = Util.getCurAppVersion(this);
		if (!sp.contains("version_" + ver)) {
			sp.edit().putBoolean("version_" + ver ,true).commit();
		}
	}
	
	private void initToolButtons() {
		// The second label, and whether its dot shows, depend on nurseSchemeState: above 1 gives
		// the care label without a dot, otherwise the test label with a dot. The account dot shows
		// while newAccountInvitationCount is above 0.
		String[] buttons = new String[] { "论坛", getCurrentUser().nurseSchemeState > 1 ? "护理" : "测试", "记账", "个人" };
		int[] resid = new int[] { R.drawable.luntan, R.drawable.main_collection, R.drawable.main_account,
				R.drawable.main_user };
		boolean[] dotVisible = new boolean[] { false, getCurrentUser().nurseSchemeState > 1 ? false : true,
				getCurrentUser().newAccountInvitationCount > 0, false };

		ViewGroup parent = (ViewGroup) findViewById(R.id.remind_ll_bottm);
		// The bar is rebuilt from onResume and onNewIntent as well; without clearing it would gain
		// four more buttons per call.
		parent.removeAllViews();

		// Each button takes a quarter of the screen width, e.g. 1080 px gives 270 px per button.
		int w = Util.getScreenWidth(this) / 4;

		for (int i = 0; i < buttons.length; i++) {
			View contentView = View.inflate(this, R.layout.main_reddot_button, null);
			contentView.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
			parent.addView(contentView);
			Button btn = (Button) contentView.findViewById(R.id.dot_button);
			View dot = contentView.findViewById(R.id.dot_button_dot);
			btn.setText(buttons[i]);
			btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resid[i]), null, null);
			// The index stored as tag lets the shared listener map a click back to its action.
			btn.setTag(i);
			dot.setVisibility(dotVisible[i] ? View.VISIBLE : View.GONE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					switch (index) {
					case 0:
						showPost();
						break;
					case 1:
						showSchemeView();
						break;
					case 2:
						showAccountView();
						break;
					case 3:
						// Temporary users are sent to login instead of the user screen.
						if (getCurrentUser().isTemp)
							Util.showLoginView(RemindActivity.this, 0);
						else
							showUserActivity();
						break;
					}
				}
			});
		}
	}

	private void initWeather() {
		// With no stored city, location runs first and calls getWheather once a city is found;
		// otherwise the stored city is used directly.
		if (TextUtils.isEmpty(getCurrentUser().city)) {
			location();
		} else {
			getWheather();
		}
	}

	/**
	 * Registers the user's IDStr as push alias. On result code 0 it records a per-user key,
	 * "hasSetAlias" plus IDStr, in the given preferences.
	 */
	private void setAlias(final SharedPreferences sp) {
		JPushInterface.setAlias(getApplicationContext(), getCurrentUser().IDStr,
				new TagAliasCallback() {
					@Override
					public void gotResult(int code, String alias,
							Set<String> tags) {
						switch (code) {
						case 0:
							sp.edit()
									.putBoolean(
											"hasSetAlias" + getCurrentUser().IDStr,
											true).commit();
							break;

						default:
							break;
						}
						Log.e("iori", "设置别名错误， code：" + code);
					}
				});
	}

	private void initJPUSH() {
		JPushInterface.setDebugMode(false);
		JPushInterface.init(getApplicationContext());
		// Push notifications are silent from 22:30 to 8:00, and only the latest 5 are kept.
		JPushInterface.setSilenceTime(this, 22, 30, 8, 0);
		JPushInterface.setLatestNotificationNumber(this, 5);
		SharedPreferences sp = getSharedPreferences(Consts.SharedPreferencesName, MODE_PRIVATE);
		setAlias(sp);
	}

	@Override
	protected void onDestroy() {
        // Async callbacks test mBaidu or mBirthdayView for null to detect that the screen is gone,
        // so these fields must be cleared here.
        tvinfo = null;
        ivUser = null;
        animation = null;
        contactbirtday = null;
        categoryViewList = null;
        parentView = null;
        if (defaultPortrait != null) {
        	defaultPortrait.recycle();
        	defaultPortrait = null;
		}
        unregisterReceiver(contactReceiver);
        mBirthdayView = null;
        mAdapter = null;
        mBaidu = null;
        // Swaps in an empty layout before the view hierarchy is released.
        setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	private void initReceiver() {
		contactReceiver = new ContactReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elnoren.nikooga.BIRTHDAYRECEIVER");
		intentFilter.addAction("com.elnoren.nikooga.CATEGORYRECEIVER");
		registerReceiver(contactReceiver, intentFilter);
	}

	/**
	 * Sets each block's follow state from the user and hands it the user's cached posts and
	 * notices; categoryViewList must already exist.
	 */
	private void refreshCategory() {
		User user = getCurrentUser();
		for (CategoryView categoryView : categoryViewList) {
			boolean IsAttentioned = user.categoryIsAttentioned(categoryView.categoryId);
			categoryView.setIsAttentioned(IsAttentioned);
			categoryView.addPostAndNotice(getCurrentUser().postList, getCurrentUser().noticeList);
		}
	}

	@Override
	protected void onResume() {
		User user = getCurrentUser();
		// Without a user the UI refresh is skipped, but the push SDK still gets its resume call.
		if (user != null) {
			if (refreshBirthday) {
				refreshBirthday = false;
				initBirthdayRemind();
			}
			if (refreshCategory) {
				refreshCategory = false;
				initGridButtons();
				refreshCategory();
			}
			TextView tvUser = (TextView) findViewById(R.id.remind_tvuser);
			if (!user.isTemp) {
				tvUser.setText(user.NickName);
			} else {
				tvUser.setText("<未登陆>");
			}
			// The daily sign-in label stays hidden for temporary users and for users who already
			// signed.
			findViewById(R.id.remind_tvdaily).setVisibility(user.isTemp || user.signedDaily ? View.GONE : View.VISIBLE);
			FinalBitmap.create(this).display(ivUser, user.avatarUrl, defaultPortrait, defaultPortrait);
			// Rebuilt on every resume so the dots follow the latest user counts.
			initToolButtons();
		}
		JPushInterface.onResume(this);
		super.onResume();
	}

	private void initGridButtons() {	
		// titles and icons are parallel arrays paired by index. gridButtonClick picks the action
		// by icon id, so a new entry needs the same position in both.
		String[] titles = new String[] {  "生日管家","记账",
				"皮肤护理","两性婚姻","育儿知识", "孕期护理","职场达人", "美容彩妆", 
				"减肥丰胸", "服装搭配", "记事本", "工具箱", "积分活动" };
		int[] icons = new int[] { 
				R.drawable.shengri, R.drawable.jizhang,R.drawable.pifuhuli,
				R.drawable.liangxing, R.drawable.yuer,  R.drawable.yunqi,
				R.drawable.zhichang, R.drawable.meirong, R.drawable.jianshen,
				R.drawable.fuzhuang, R.drawable.jishiben, R.drawable.gongjuxiang, R.drawable.jifen };
		mGridView = (MyGridView) findViewById(R.id.remind_gridview);
		isSetbirthday = MySharedPreferences.getInstance(this).contains("setbirthday");
		buttonList = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			GridBtnItem item = new GridBtnItem();
			item.title = titles[i];
			item.icon = icons[i];		
			// Flags by index: 0 is recommended until "setbirthday" exists; 1 shows new messages
			// while invitations exist; 2 is recommended until nurseSchemeState exceeds 1. For 4,
			// 5, 7 and 8, the flag shows followed when the category named like the title is
			// followed, at one database lookup each.
			switch (i) {
			case 0:
				item.flag = isSetbirthday ? null : "推荐";
				break;
			case 1:
				item.flag = getCurrentUser().newAccountInvitationCount > 0 ? "新消息" : null;
				break;
			case 2:
				item.flag = getCurrentUser().nurseSchemeState > 1 ? null : "推荐";
				break;
			case 4:
			case 5:
			case 8:
			case 7:
				item.flag = getCurrentUser().categoryIsAttentioned(getCategoryIdByName(item.title)) ? "已关注" : null;
				break;
				default:
					item.flag = null;
					break;
			}
			buttonList.add(item);
		}		
		mAdapter = new GridViewButtonsAdapter(this, buttonList);
		mGridView.setAdapter(mAdapter);
		// A transparent selector removes the default highlight on touch.
		mGridView.setSelector(new ColorDrawable(0));
		// Rows are the item count divided by 4, rounded up. With 13 items this gives 3 plus 1, so
		// 4 rows, and the height becomes 4 times 100 dp, which assumes four columns.
		int row = buttonList.size() / 4;
		if (buttonList.size() % 4 > 0)
			row += 1;
		ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
		lp.height = Util.dip2px(this, 100) * row;
		mGridView.setLayoutParams(lp);
	}

	private void initObject() {
		mBaidu = BaiduLocation.getInstance(this);
		isSetbirthday = MySharedPreferences.getInstance(this).contains("setbirthday");
		mBirthdayView = new BirthdayView(this);
		defaultPortrait = BitmapFactory.decodeResource(getResources(),R.drawable.default_portrait);
		ivUser = (ImageView) findViewById(R.id.remind_ivuser);
		tvinfo = (TextView) findViewById(R.id.remind_tvinfo);
	}

	private void initCategory() {
		// 取分类前四个
		List<Category> categoryList = getBaseDb().findAllByWhere(Category.class,
				"id < 5");
		List<Category> categorys = new ArrayList<Category>();
		// Followed categories come first, then the rest, each keeping database order and appearing
		// once. E.g. ids 1 to 4 with 3 followed gives 3, 1, 2, 4.
		if (getCurrentUser().followCategory != null) {
			List<Integer> followCategorys = Util.intArrayToList(getCurrentUser().followCategory);
			for (Category c : categoryList) {
				if (followCategorys.contains(c.getId())) {
					categorys.add(c);
				}
			}
			for (Category c : categoryList) {
				if (!followCategorys.contains(c.getId())) {
					categorys.add(c);
				}
			}
		} else {
			categorys.addAll(categoryList);
		}
		parentView = (LinearLayout) findViewById(R.id.remind_ll_category);
		categoryViewList = new ArrayList<CategoryView>();
		for (Category  c : categorys) {
			final int id = c.getId();
			// The callback captures id and looks its view up again when it fires. On confirm it
			// sets the follow state at once and shows the wait dialog, then runs
			// updateUserDataTask to save.
			CategoryView cv = new CategoryView(this, parentView, id, c.getName(),
					new CategoryEditorDialog.CategoryEditorCallback() {
						@Override
						public void onResult(boolean cancel, User user) {
							if (!cancel) {
								boolean IsAttentioned = user.categoryIsAttentioned(id);
								CategoryView cv = getCategoryViewById(id);
								if (cv != null) {
									cv.setIsAttentioned(IsAttentioned);
									showWait("正在加载...");
									new updateUserDataTask(user, cv).execute();
								}
							}
						}
					});
			categoryViewList.add(cv);
		}
	}

	/**
	 * Linear search by category id; returns null when no block matches.
	 */
	private CategoryView getCategoryViewById(int categoryId) {
		for (CategoryView v : categoryViewList) {
			if (v.categoryId == categoryId)
				return v;
		}
		return null;
	}
	
	/**
	 * Both requests are synchronous, so this runs only from doInBackground. A null response keeps
	 * the user's previous list, and parse errors are printed and skipped.
	 */
	private void getPostAndNoticeData() {
		FinalHttp  http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		String result = (String) http.getSync(Util.GetApiURL(Consts.RecommendPost));
		if (result != null) {
			try {
				getCurrentUser().jsonToPost(new JSONArray(result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String noticeResult = (String) http.getSync(Util.GetApiURL(Consts.NoticeListURL));
		if (noticeResult != null) {
			try {
				getCurrentUser().jsonToNotices(new JSONArray(noticeResult));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * changed records whether the follow list differs from the current user's, and saved whether
	 * the server accepted the update. onPostExecute reads both.
	 */
	private class updateUserDataTask extends AsyncTask<Void, Void, Void> {
		private boolean changed = false;
		private boolean saved = false;
		private User tempuser;
		private CategoryView cv;

		public updateUserDataTask(User user, CategoryView cv) {
			this.tempuser = user;
			this.cv = cv;
		}

		@Override
		protected Void doInBackground(Void... params) {
			User user = getCurrentUser();
			AjaxParams Params = new AjaxParams();
			FinalHttp http = new FinalHttp();
			String curfollowCategory = Util.intArrayToString(user.followCategory);
			String newfollowCategory = Util.intArrayToString(tempuser.followCategory);
			// The lists are compared as serialized strings, so the same ids in a different order
			// count as a change.
			changed = !curfollowCategory.equalsIgnoreCase(newfollowCategory);
			http.addHeader("Authorization", user.Authorization);
			Params.put("followCategory", newfollowCategory);
			Params.put("skinProblemValue",Util.intArrayToString(tempuser.skinProblem));
			Params.put("babyBirthday", tempuser.babyBirthday);
			Params.put("babyGender", "" + tempuser.babyGender);
			Params.put("dueDate", tempuser.dueDate);
			Params.put("weight", "" + tempuser.weight);
			Params.put("height", "" + tempuser.height);
			Params.put("gender", "" + tempuser.gender);
			Params.put("birthday", "" + tempuser.birthday);
			String result = (String) http.postSync(Util.GetApiURL(Consts.UserUpdate), Params);
			// All profile fields from tempuser are sent, and the current user takes them only when
			// the response has no "error" key. A null response or bad JSON leaves saved false.
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (!json.has("error")) {
						user.followCategory = tempuser.followCategory;
						user.skinProblem = tempuser.skinProblem; 
						user.babyBirthday = tempuser.babyBirthday;
						user.babyGender = tempuser.babyGender;
						user.dueDate = tempuser.dueDate;
						user.weight = tempuser.weight;
						user.height = tempuser.height;
						user.gender = tempuser.gender;
						user.birthday = tempuser.birthday;
						saved = true;
						// Posts and notices are reloaded only when the block is shown as followed.
						if (cv.isAttentioned)
							getPostAndNoticeData();
					}
				} catch (JSONException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			waitClose();
			if (!saved) {
				// The block shows the follow state that the server still holds.
				cv.setIsAttentioned(getCurrentUser().categoryIsAttentioned(cv.categoryId));
				myToast.showToast(RemindActivity.this, "保存失败", 1500);
			}
			// Runs on both outcomes, so a followed block gets the user's current lists even after
			// a failed save.
			if (cv.isAttentioned) {
				cv.addPostAndNotice(getCurrentUser().postList, getCurrentUser().noticeList);
			}
			// The grid's followed flags depend on the follow list, so it is rebuilt. The scroll to
			// the bottom is posted so it runs after the new layout.
			if (changed) {
				initGridButtons();
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						((ScrollView) findViewById(R.id.remind_sv)).fullScroll(View.FOCUS_DOWN);
					}
				});		
			}
			super.onPostExecute(result);
		}
	}

	
	private void initBirthdayRemind() {
		new LoadContactTask().execute();
	}

	/**
	 * These header views route to this activity's onClick.
	 */
	private void initOnClick() {
		findViewById(R.id.remind_ivrefreshweather).setOnClickListener(this);
		findViewById(R.id.remind_ivuser).setOnClickListener(this);
		findViewById(R.id.remind_tvuser).setOnClickListener(this);
		findViewById(R.id.remind_tvdaily).setOnClickListener(this);
		findViewById(R.id.remind_ll_wheatherinfo).setOnClickListener(this);
	}

	/**
	 * On success the city goes into the user and the preferences, then weather is fetched. On
	 * failure an existing non-empty city is still used; otherwise the arrow stops, an error shows
	 * and the load state resets so refresh can be tapped again.
	 */
	private void location() {
		showText(true, "正在定位城市...");
		mBaidu.Location(new BaiduLocation.LocationCallback() {
			@Override
			public void onScucess(String city) {
				getCurrentUser().city = city;
				getSharedPreferences(Consts.SharedPreferencesName,
						MODE_PRIVATE).edit()
						.putString("city", city).commit();
				getWheather();
			}

			@Override
			public void onFailure(String msg) {
				if (mBaidu == null)
					return;
				if (getCurrentUser().city.length() > 0) {
					getWheather();
				} else {
					if (animation != null)
						animation.cancel();
					showText(false, "定位失败，无法获取天气信息");
					setLoadState(-1);
				}
			}
		});
	}

	/**
	 * Shows or hides the spinner together with the status text in tvinfo.
	 */
	private void showText(boolean showProgressbar, String text) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.remind_pb);
		if (showProgressbar) {
			pb.setVisibility(View.VISIBLE);
			pb.setActivated(true);
		} else {
			pb.setVisibility(View.GONE);
			pb.setActivated(false);
		}
		tvinfo.setText(text);
	}

	private void getWheather() {
		if (mBaidu == null)
			return;
		// Only the first Weather entry and its first WeatherData are shown. Every path ends by
		// stopping the arrow and resetting the load state in the finally block.
		mBaidu.getWeather(getCurrentUser().city, new BaiduLocation.WeatherCallback() {
			@Override
			public void onResult(boolean scucess,
					List<BaiduLocation.Weather> weatherInfo) {
				if (mBaidu == null)
					return;
				if (animation != null)
					animation.cancel();
				try {
					if (scucess && weatherInfo != null) {
						if (getLoadState() == STYLE_GETWEATHER) {
							myToast.showToast(RemindActivity.this, "获取天气成功", 1500);
						}
						BaiduLocation.Weather weather = weatherInfo.get(0);
						BaiduLocation.WeatherData weatherData = weather.weatherData.get(0);
						if (weatherData != null) {
							TextView tvDate = (TextView) findViewById(R.id.remind_tvdate);
							TextView tvCity = (TextView) findViewById(R.id.remind_tvcity);
							TextView tvPM25 = (TextView) findViewById(R.id.remind_tvpm25);
							TextView tvWeather = (TextView) findViewById(R.id.remind_tvweather);
							TextView tvTemperature = (TextView) findViewById(R.id.remind_tvtemperature);
							TextView tvWind = (TextView) findViewById(R.id.remind_tvwind);
							ImageView ivWeather = (ImageView) findViewById(R.id.remind_ivweather);
							tvCity.setText(weather.city);
							tvDate.setText(weatherData.date);
							tvWeather.setText(weatherData.weather);
							tvWind.setText(weatherData.temperature + "\t\t"
									+ weatherData.wind);
							ivWeather
									.setImageResource(weather.weatherData
											.get(0).imageResId);
							// Drops the last character of the temperature and appends a degree
							// sign, e.g. a four-character value keeps its first three.
							tvTemperature.setText(weather.temperature.subSequence(
											0,
											weather.temperature.length() - 1)
											+ "°");
							// A pm25 that is not an integer string (e.g. empty) is shown without its
							// level.
							try {
								int pm25 = Integer.parseInt(weather.pm25);
								tvPM25.setText("空气质量\t\t" + weather.pm25 + "\t\t"
										+ mBaidu.getPM25(pm25));
							} catch (NumberFormatException e) {
								tvPM25.setText("空气质量\t\t" + weather.pm25);
							}
							// On success the detail panel replaces the placeholder layout, and the
							// status text is cleared.
							findViewById(R.id.remind_ll_wheatherinfo)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.remind_rl_wheather).setVisibility(
									View.GONE);
							showText(false, "");
						} else
							showText(false, "获取天气失败，请检查网络");
					} else {
						showText(false, "获取天气失败，请检查网络");
					}
				} finally {
					setLoadState(-1);
				}
			}
		});
	}

	/**
	 * Rotates around the view's current center, 720 degrees per 1000 ms, repeating until a
	 * location or weather callback cancels it.
	 */
	private void startRotateArrow(ImageView arrow) {
		float pivotX = arrow.getWidth() / 2f;
		float pivotY = arrow.getHeight() / 2f;
		float fromDegrees = 0f;
		float toDegrees = 720f;
		animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
		animation.setRepeatCount(Animation.INFINITE);// 重复动画
		animation.setDuration(1000);
		animation.setFillAfter(false);
		arrow.startAnimation(animation);
	}
	
	private void showPost() {
		Intent intent = new Intent(this, PostListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void showUserActivity() {
		Intent intent = new Intent(this, UserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Back always consumes the key. E.g. a press at t = 0 ms shows the toast; a second press at
	 * 1500 ms finishes the activity, while one at 2500 ms would toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				myToast
						.showToast(this, "再按一次返回键退出", 1500);
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			result = super.onKeyDown(keyCode, event);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	

	/**
	 * Posts the daily sign-in asynchronously. An error with code 166 updates local state like
	 * success: the user is marked signed, saved and the label hidden, and the server's message is
	 * shown. Other errors only show their message.
	 */
	private void doSign() {
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		showWait("正在提交...");
		http.post(Util.GetApiURL(Consts.UserDailyURL),
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							JSONObject json = new JSONObject(t);
							if (json.has("error")) {
								JSONObject error = json.getJSONObject("error");
								if (error.getInt("code") == 166) {
									getCurrentUser().signedDaily = true;
									getCurrentUser().WriteToPreferences(RemindActivity.this);
									findViewById(R.id.remind_tvdaily).setVisibility(View.GONE);
								} 
								myToast.showToast(RemindActivity.this,	error.getString("message"), 1500);
							} else {
								getCurrentUser().signedDaily = true;
								getCurrentUser().WriteToPreferences(RemindActivity.this);
								findViewById(R.id.remind_tvdaily).setVisibility(View.GONE);
								myToast.showToast(RemindActivity.this, "签到成功，用户积分+10", 1500);
							}
						} catch (JSONException e) {
							myToast.showToast(RemindActivity.this, "签到失败错误", 1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						waitClose();
						myToast.showToast(RemindActivity.this, "网络不给力,请重试", 1500);
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_tvuser:
		case R.id.remind_ivuser:
			if(getCurrentUser().isTemp){
				Util.showLoginView(this, 0);
			}else{
				showUserActivity();
			}
			break;
		case R.id.remind_tvdaily: //签到
			doSign();
			break;
		case R.id.remind_ivrefreshweather:
			// Refresh starts only when idle (-1), so taps during a load are ignored.
			// STYLE_GETWEATHER makes the success toast appear.
			if (getLoadState() == -1) {
				setLoadState(STYLE_GETWEATHER);
				startRotateArrow((ImageView) v);
				location();
			}
			break;
		case R.id.remind_ll_wheatherinfo:
			showWeatherView();
			break;
		}
	}
	
	private void showWeatherView() {
		Intent intent = new Intent(this, WeatherActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Past state 1 the plan screen opens; otherwise the test screen does, receiving skinTypeId
	 * only when it is positive.
	 */
	private void showSchemeView() {
		if(getCurrentUser().nurseSchemeState > 1){
			Intent intent = new Intent(this, SkinCarePlanActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, SkinTestActivity.class);
			if(getCurrentUser().skinTypeId > 0)
				intent.putExtra("skinTypeId", getCurrentUser().skinTypeId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/**
	 * Temporary or forbidden users go to login. Only the first launch afterwards carries sync
	 * true.
	 */
	private void showAccountView(){
		User user = getCurrentUser();
		if(!user.isTemp && !user.isForbid){
			Intent intent = new Intent(this, MyAccountActivity.class);
			intent.putExtra("sync", syncAccount);
			syncAccount = false;
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else{
			Util.showLoginView(this, 0);
		}
	}
	
	/**
	 * On first use, as BirthdayView reports, it stores "setbirthday", asks for a reload on the
	 * next resume and requests contact import.
	 */
	private void showBirthdayManage() {
		boolean setbirthday = mBirthdayView.getIsSetBirthday();
		if (!setbirthday) {
			MySharedPreferences.getInstance(this).edit()
					.putBoolean("setbirthday", true).commit();
			refreshBirthday = true;
		}
		Intent intent = new Intent(this, BirthdayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("importContact", setbirthday ? false : true);
		startActivity(intent);
	}
	
	private void showLuckView(){
		User user = getCurrentUser();
		if(!user.isTemp && !user.isForbid){
			Intent intent = new Intent(this, LuckActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else{
			Util.showLoginView(this, 0);
		}
	}
	
	/**
	 * Returns the id of the first category whose name matches, or -1 when none does.
	 */
	private int getCategoryIdByName(String categoryName) {
		FinalDb db = FinalDb.create(this, Consts.databaseName);
		// quotes are doubled so the name stays inside the SQL literal
		String safeName = categoryName == null ? null : categoryName.replace("'", "''");
		List<Category> categoryList = db.findAllByWhere(Category.class,String.format("name='%1$s'", safeName));
		return categoryList != null && categoryList.size() > 0 ? categoryList
				.get(0).getId() : -1;
	}

	/**
	 * A category neither followed nor marked ignored opens its intro screen; otherwise the tags
	 * screen opens, with sync only the first time. An unknown name opens nothing.
	 */
	private void showForumView(String categoryName) {
		int categoryId = getCategoryIdByName(categoryName);
		if (categoryId > -1) {
			boolean ignoreCategory = MySharedPreferences.getInstance(this)
					.contains("ignoreCategory" + categoryId);
			Intent intent;
			if(!getCurrentUser().categoryIsAttentioned(categoryId) && !ignoreCategory){
				intent = new Intent(this, CategoryActivity.class);
			}
			else{
				intent = new Intent(this, TagsActivity.class);
				intent.putExtra("sync", syncTags);
				syncTags = false;
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("category", categoryId);
			intent.putExtra("title", categoryName);  
			startActivity(intent);
		}
	}
	
	private void showTagsView(String categoryName) {
		int categoryId = getCategoryIdByName(categoryName);
		if (categoryId > -1) {
			Intent intent = new Intent(this, TagsActivity.class);
			intent.putExtra("category", categoryId);
			intent.putExtra("title", categoryName);  
			intent.putExtra("sync", syncTags);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			syncTags = false;
			startActivity(intent);
		}
	}
	
	/**
	 * Dispatch goes by icon resource id, not position. The birthday item also clears its flag and
	 * invalidates the adapter, and icons without a case show a toast.
	 */
	private void gridButtonClick(int position){
		GridBtnItem buttonItem = buttonList.get(position);
		if(buttonItem != null){
			switch(buttonItem.icon){
			case R.drawable.shengri:
				showBirthdayManage();
				buttonItem.flag = null;
				((GridViewButtonsAdapter)mGridView.getAdapter()).notifyDataSetInvalidated();
				break;
			case R.drawable.jizhang: //记账
				showAccountView();
				break;
			case R.drawable.pifuhuli: //皮肤护理
				showSchemeView();
				break;
			case R.drawable.liangxing:
			case R.drawable.zhichang:
				showTagsView(buttonItem.title);
				break;
			case R.drawable.gongjuxiang: //工具箱
				showToolBoxManage();
				break;
			case R.drawable.jifen: //积分活动
				showLuckView();
				break;
			case R.drawable.jianshen:
			case R.drawable.meirong:
			case R.drawable.yuer:	
			case R.drawable.yunqi:
				showForumView(buttonItem.title);
				break;
			default:
				myToast.showToast(this, "开发中，敬请期待", 1500);
			}
		}
	}
	
	private void showToolBoxManage() {
		Intent intent = new Intent(this, ToolBoxActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Reuses item views through BtnItemHolder stored as tag. Each bind sets a fresh listener so
	 * the click reaches gridButtonClick with the current position.
	 */
	public class GridViewButtonsAdapter extends BaseAdapter {
		List<GridBtnItem> buttonList;
		Context context;

		public GridViewButtonsAdapter(Context context, List<GridBtnItem> buttonList) {
			this.buttonList = buttonList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return buttonList != null ? buttonList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridBtnItem buttonItem = buttonList.get(position);
			BtnItemHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context,	R.layout.grid_button_item, null);
				holder = new BtnItemHolder();
				holder.ivimg = (ImageView) convertView.findViewById(R.id.grid_btn_item_ivimg);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.grid_btn_item_tvtitle);
				holder.tvFlag = (TextView) convertView.findViewById(R.id.grid_btn_tvflag);
				convertView.setTag(holder);
			} else {
				holder = (BtnItemHolder) convertView.getTag();
			}
			holder.ivimg.setImageResource(buttonItem.icon);
			holder.tvTitle.setText(buttonItem.title);
			// The flag text is hidden when null, so a cleared flag disappears on the next bind.
			holder.tvFlag.setVisibility(buttonItem.flag != null ? View.VISIBLE : View.GONE);
			if (buttonItem.flag != null) {
				holder.tvFlag.setText(buttonItem.flag);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gridButtonClick(position);
				}
			});
			return convertView;
		}
	}

	
	private class GridBtnItem {
		String  title;
		String flag;
		int icon;
	}
	
	private class BtnItemHolder {
		TextView tvTitle;
		TextView tvFlag;
		ImageView ivimg;
	}	
	
	private class LoadContactTask extends AsyncTask<Void, Void, Void> {
		private List<Contact> contacts;

		@Override
		protected Void doInBackground(Void... params) {
			FinalDb db = FinalDb.create(RemindActivity.this,
					Util.getUserDataBase(RemindActivity.this));
			// The list is reused and cleared, because this task runs again on new intents and on
			// resume after a birthday broadcast. It is filled through a local reference, as
			// onDestroy may null the field meanwhile.
			List<Contact> birthdays = contactbirtday;
			if (birthdays == null) {
				contactbirtday = birthdays = new ArrayList<Contact>();
			} else {
				birthdays.clear();
			}
			// Kept in a field so onPostExecute can pass the total contact count.
			contacts = db.findAll(Contact.class);
			for (Contact c : contacts) {
				if (!c.birthdayHasError()) {
					// Skips contacts with invalid birthdays and keeps those whose days left are at
					// most their advance days, e.g. 3 left with 7 ahead is kept.
					if (c.getLeftBirthdayDays() <= c.getAheadDays()) {
						c.setBirthday(c.getBirthyear(), c.getBirthmonth(),
								c.getBirthday());
						birthdays.add(c);
					}
				}
			}
			// Sorted ascending, so the nearest birthday comes first.
			Collections.sort(birthdays, new SortComparator());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen may be gone by now: onDestroy nulled the view and the list.
			if (mBirthdayView == null)
				return;
			mBirthdayView
					.setIsSetBirthday(mBirthdayView.getIsSetBirthday());
			mBirthdayView.addBirthday(contactbirtday,
					contacts.size(), getCurrentUser().newContactCount);
			super.onPostExecute(result);
		}
	}

	private class SortComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact a, Contact b) {
			// Subtraction orders by days left, e.g. 2 against 10 gives -8, so the 2-day contact
			// sorts first.
			return a.getLeftBirthdayDays() - b.getLeftBirthdayDays();
		}
	}


	/**
	 * Only raises a flag; the reload waits for onResume, so nothing is rebuilt while the screen is
	 * in the background.
	 */
	public class ContactReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.elnoren.nikooga.BIRTHDAYRECEIVER")) {
				refreshBirthday = true;
			}
			else if (action.equalsIgnoreCase("com.elnoren.nikooga.CATEGORYRECEIVER")) {
				refreshCategory = true;
			}
		}
	}
	

}

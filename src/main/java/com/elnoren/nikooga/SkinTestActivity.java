/*
 * Runs a five-question skin questionnaire as pages of a ViewPager, followed by a result page.
 * initPagesData builds one SkinItem per page up front. Each SkinItem holds its prebuilt view, its
 * choices and the user's selection, and vpPagerAdapter simply attaches those stored views.
 * setButtonsState drives the bottom toolbar and checks that the current page is answered before
 * moving on. On the last question, sumbit fills the result page from the fourth answer and posts
 * all answers to the server, and the result page's buttons either request a care plan through
 * getSkinApply or return to the first question.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.ViewPagerScroller;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinTestActivity extends HRActivity {

	private HackyViewPager mViewPager;
	/**
	 * Holds the most recently created instance, assigned in onCreate.
	 */
	static public SkinTestActivity mSkinTestActivity;
	private vpPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSkinTestActivity = this;
		setContentView(R.layout.activity_skin_test);
		// Both arrays are indexed in sumbit by the same skin-type number as skintype, so each
		// needs six entries in the same order.
		skindescription = getResources().getStringArray(R.array.skindescription);
		skinproblem = getResources().getStringArray(R.array.skinproblem);
		// Must run before initViewPager, because the adapter's count and setButtonsState both read
		// pageObjects.
		initPagesData();
		initViewPager();
		initOnClick();
	}

	private void initOnClick() {
		findViewById(R.id.skintest_btnback).setOnClickListener(this);
	}

	// 初始化viewpager
	private void initViewPager() {
		mViewPager = (HackyViewPager) findViewById(R.id.skintest_viewpager);

		ViewPagerScroller scroller = new ViewPagerScroller(this);
		scroller.setScrollDuration(1000);
		scroller.initViewPagerScroll(mViewPager);

		mAdapter = new vpPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.setCanScroll(false);
		// The page-change listener below only fires on later changes, so the toolbar for page 0 is
		// set here directly.
		setButtonsState(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setButtonsState(position);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	private void sumbit() {
		showWait("正在提交...");
		// The fourth question has six options, one per entry of skintype, so its chosen index is
		// the skin type; for example value 2 picks skintype[2] and the images skinImageRes[4] and
		// skinImageRes[5].
		int result = pageObjects.get(3).value;
		// 显示测试结果
		TextView tvTitle = (TextView) findViewById(R.id.skin_tvresulttile);
		String s = "您的测试结果为：" + skintype[result];
		tvTitle.setText(Util.setStringStyle(s, skintype[result], false, "#EA7BB5", 15));

		TextView tvDesp = (TextView) findViewById(R.id.skin_tvresultdescription);
		tvDesp.setText("\t\t\t\t" + skindescription[result]);
		TextView tvProblem = (TextView) findViewById(R.id.skin_tvresultproblem);
		tvProblem.setText("\t\t\t\t" + skinproblem[result]);
		ImageView iv1 = (ImageView) findViewById(R.id.skin_ivresult1);
		iv1.setImageResource(skinImageRes[result * 2]);
		ImageView iv2 = (ImageView) findViewById(R.id.skin_ivresult2);
		iv2.setImageResource(skinImageRes[result * 2 + 1]);

		// 提交答案
		FinalHttp http = new FinalHttp();
		// The request carries the current user's Authorization value as a header.
		http.addHeader("Authorization", getCurrentUser().Authorization);
		String answer = "";
		// Loops over the five question pages, skipping the result page, and sends each choice
		// one-based; selections 0,1,2,3,0 become "1,2,3,4,1" once the trailing comma is cut below.
		for (int i = 0; i < pageObjects.size() - 1; i++) {
			answer += (pageObjects.get(i).value + 1) + ",";
		}
		if (!answer.isEmpty()) {
			answer = answer.substring(0, answer.length() - 1);
		}

		AjaxParams Params = new AjaxParams();
		// The skin type is also sent one-based.
		Params.put("result", "" + (result + 1));
		Params.put("answer", answer);
		http.configTimeout(5000);
		http.post(Util.GetApiURL(Consts.SkinTestResult), Params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					// Only a true success flag moves on to the result page. A false flag just
					// closes the wait dialog and stays on the last question, while unparsable JSON
					// shows the failure toast.
					if (new JSONObject(t).getBoolean("success"))
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				} catch (JSONException e) {
					e.printStackTrace();
					myToast.showToast(SkinTestActivity.this, "提交失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(SkinTestActivity.this, "提交失败", 1500);
			}
		});
	}

	/**
	 * Called at start and on every page change. It sets the toolbar for the page at index and
	 * re-registers both click listeners, which read the pager's current item at click time rather
	 * than index.
	 */
	private void setButtonsState(int index) {
		TextView tvlast = (TextView) findViewById(R.id.skintest_tvlast);
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.skintest_llbottom);
		tvlast.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);

		TextView tvnext = (TextView) findViewById(R.id.skintest_tvnext);
		// With six pages, indices 0 to 3 show 下一步, index 4 (the last question) shows 提交, and the
		// result page at index 5 hides the toolbar.
		if (index < pageObjects.size() - 2) {
			toolbar.setVisibility(View.VISIBLE);
			tvnext.setText("下一步");
		} else if (index == pageObjects.size() - 2) {
			toolbar.setVisibility(View.VISIBLE);
			tvnext.setText("提交");
		} else if (index == pageObjects.size() - 1) {
			toolbar.setVisibility(View.GONE);
		}
		tvnext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = mViewPager.getCurrentItem();
				// A multi-select page needs at least one entry in values, and a single-select page
				// needs a value of 0 or more, since -1 means nothing is chosen yet.
				if (index < pageObjects.size() - 2) {
					SkinItem si = pageObjects.get(index);
					if (si.isSingleSelect) {
						if (si.value < 0) {
							myToast.showToast(SkinTestActivity.this, "请先进行选择", 1500);
							return;
						}
					} else {
						if (si.values.size() == 0) {
							myToast.showToast(SkinTestActivity.this, "请先进行选择", 1500);
							return;
						}

					}
					mViewPager.setCurrentItem(index + 1, true);
				} else if (index == pageObjects.size() - 2) {
					// The last question is only checked through value, so it has to stay
					// single-select.
					SkinItem si = pageObjects.get(index);
					if (si.value < 0) {
						myToast.showToast(SkinTestActivity.this, "请先进行选择", 1500);
						return;
					} else {
						sumbit();
					}
				}

			}
		});
		tvlast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = mViewPager.getCurrentItem();
				if (index > 0) {
					mViewPager.setCurrentItem(index - 1, true);
				}
			}
		});
	}

	// 初始化控件
	private ViewGroup initControls(final SkinItem si) {

		// Builds one question page: a centred title from si.description above a two-column
		// GridView of the choices.
		LinearLayout convertView = new LinearLayout(this);
		convertView.setOrientation(LinearLayout.VERTICAL);
		convertView.setGravity(Gravity.CENTER_HORIZONTAL);
		// 添加标题
		TextView tv = new TextView(this);
		convertView.addView(tv);
		tv.setPadding(0, Util.dip2px(this, 8), 0, Util.dip2px(this, 8));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(Util.setStringStyle(si.description, si.description, false, "#808080", 14));
		// 添加GridView
		GridView vg = new GridView(this);
		vg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vg.setHorizontalSpacing(Util.dip2px(this, 5));
		vg.setVerticalSpacing(Util.dip2px(this, 5));
		vg.setVerticalScrollBarEnabled(false);
		// A transparent selector hides the grid's default press highlight, leaving the adapter's
		// check image as the only sign of selection.
		vg.setSelector(new ColorDrawable(0));
		vg.setNumColumns(2);

		vg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Single-select replaces value with the tapped position; multi-select toggles the
				// position, stored as a string, in values.
				if (si.isSingleSelect) {
					si.value = position;
				} else {
					if (si.values.contains("" + position)) {
						si.values.remove("" + position);
					} else {
						si.values.add("" + position);
					}
				}
				// si.adapter is read at click time, so the assignment below has already set it.
				// Invalidating makes getView redraw every cell's check mark.
				si.adapter.notifyDataSetInvalidated();
			}

		});

		si.adapter = new gvPagerAdapter(this, si);
		vg.setAdapter(si.adapter);
		convertView.addView(vg);

		return convertView;
	}

	// 构建数据
	private List<SkinItem> pageObjects;
	/**
	 * Six skin types indexed by the fourth question's answer; skinImageRes holds two images per
	 * type in this same order, at result * 2 and result * 2 + 1.
	 */
	private String[] skintype = { "干性皮肤", "油性皮肤", "混合性皮肤", "斑点型问题皮肤", "敏感性皮肤", "痘痘型问题皮肤" };
	private String[] skindescription;
	private String[] skinproblem;
	private int[] skinImageRes = { R.drawable.skinganxing1, R.drawable.skinganxing2, R.drawable.skinyouxing1, R.drawable.skinyouxing2, R.drawable.skinhunhe1,
			R.drawable.skinhunhe2, R.drawable.skinbandian1, R.drawable.skinbandian2, R.drawable.skinguomin1, R.drawable.skinguomin2, R.drawable.skindoudou1,
			R.drawable.skindoudou2 };

	/**
	 * Pages are built once and kept for the activity's life, so selections survive paging back and
	 * forth.
	 */
	private void initPagesData() {
		pageObjects = new ArrayList<SkinTestActivity.SkinItem>();
		SkinItem si = new SkinItem();
		si.description = "1.您素颜时的肤色属于哪种";
		si.imagesResId = new int[] { R.drawable.skin01, R.drawable.skin02, R.drawable.skin03, R.drawable.skin04 };
		si.titles = new String[] { "A.肤色白皙", "B.肤色暗黄", "C.肤色不均", "D.肤色粉嫩" };
		si.isSingleSelect = true;
		si.vg = initControls(si);
		pageObjects.add(si);

		SkinItem si1 = new SkinItem();
		si1.description = "2.您的肌肤经常会出现哪种状况";
		si1.imagesResId = new int[] { R.drawable.skin05, R.drawable.skin06, R.drawable.skin07, R.drawable.skin08 };
		si1.titles = new String[] { "A.洗完脸后过一会儿又开始出油", "B.有时干到起皮", "C.遇冷遇热的环境下易泛红", "D.黑头粉刺 毛孔粗大" };
		si1.isSingleSelect = true;
		si1.vg = initControls(si1);
		pageObjects.add(si1);

		SkinItem si2 = new SkinItem();
		si2.description = "3.您的肌肤是否有过敏";
		si2.imagesResId = new int[] { R.drawable.skin09, R.drawable.skin10, R.drawable.skin11 };
		si2.titles = new String[] { "A.从不", "B.偶尔", "C.经常" };
		si2.isSingleSelect = true;
		si2.vg = initControls(si2);
		pageObjects.add(si2);

		SkinItem si3 = new SkinItem();
		si3.description = "4.您有什么皮肤问题";
		si3.imagesResId = new int[] { R.drawable.skin12, R.drawable.skin13, R.drawable.skin14, R.drawable.skin15, R.drawable.skin16, R.drawable.skin17 };
		si3.titles = new String[] { "A.干燥紧绷", "B.全脸泛油", "C.T区油 U区干", "D.暗黄 斑点", "E.脆弱 易过敏", "F.痘痘 痘印" };
		si3.isSingleSelect = true;
		si3.vg = initControls(si3);
		pageObjects.add(si3);

		SkinItem si4 = new SkinItem();
		si4.description = "5.您有没有对皮肤进行针对性护理";
		si4.imagesResId = new int[] { R.drawable.skin18, R.drawable.skin19, R.drawable.skin20 };
		si4.titles = new String[] { "A.无，现在想护理", "B.有，但效果不佳", "C.有，皮肤逐渐改善" };
		si4.isSingleSelect = true;
		si4.vg = initControls(si4);
		pageObjects.add(si4);

		SkinItem si5 = new SkinItem();
		// The last page has no question data and only carries the inflated result layout, whose
		// two buttons are handled by the activity's onClick.
		si5.vg = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.skintest_sumbit, null);
		// 添加两个按钮的点击监听
		si5.vg.findViewById(R.id.skin_btnok).setOnClickListener(this);
		si5.vg.findViewById(R.id.skin_btnretest).setOnClickListener(this);
		pageObjects.add(si5);
	}

	/**
	 * One pager page: its view and, for question pages, the choices, images and selection state.
	 * value -1 means unanswered, and values holds selected positions as strings for multi-select
	 * pages.
	 */
	class SkinItem {
		ViewGroup vg;
		String description;
		boolean isSingleSelect;
		int[] imagesResId;
		int[] imagesOnSelResId;
		String[] titles;
		int value = -1;
		List<String> values = new ArrayList<String>();
		gvPagerAdapter adapter;
	}

	private class vpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageObjects.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the data set is reported
			// changed.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Attaches the stored view instead of creating one; destroyItem detaches it so the
			// same view can be added again when the page returns.
			container.addView(pageObjects.get(position).vg);
			return pageObjects.get(position).vg;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	class Holder {
		ImageView ivImg;
		TextView tvTitle;
		ImageView ivCheck;
	}

	/**
	 * Grid adapter for one question. The count comes from titles, so imagesResId must have at
	 * least as many entries.
	 */
	private class gvPagerAdapter extends BaseAdapter {
		private Context context;
		private SkinItem sitem;
		private GridView gv;

		public gvPagerAdapter(Context context, SkinItem sitem) {
			this.context = context;
			this.sitem = sitem;
		}

		@Override
		public int getCount() {
			return sitem.titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// On first use, inflates a cell and caches its views in a Holder; after that, it
			// reuses the Holder from the recycled view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.skintest_griditem, null);
				holder = new Holder();
				holder.ivImg = (ImageView) convertView.findViewById(R.id.skintest_griditem_ivimg);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.skintest_griditem_tvtitle);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.skintest_griditem_ivcheck);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			boolean selected;
			if ((sitem.isSingleSelect && sitem.value == position) || (!sitem.isSingleSelect && sitem.values.contains("" + position))) {
				selected = true;
			} else {
				selected = false;
			}
			// A recycled cell may still show an earlier check mark, so unselected cells have it
			// cleared explicitly.
			if (selected)
				holder.ivCheck.setImageResource(R.drawable.images_selected);
			else
				holder.ivCheck.setImageBitmap(null);
			holder.ivImg.setImageResource(sitem.imagesResId[position]);
			holder.tvTitle.setText(sitem.titles[position]);

			return convertView;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isIntercept = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 点击手机的返回键
			// On pages 1 to 4, back steps to the previous question without animation. On the first
			// question or the result page it closes the activity, and the key is consumed in both
			// cases.
			int index = mViewPager.getCurrentItem();
			if (index > 0 && index < pageObjects.size() - 1) {
				mViewPager.setCurrentItem(index - 1);
			} else {
				finish();
			}
			isIntercept = true;
			break;

		default:
			isIntercept = super.onKeyDown(keyCode, event);
		}
		return isIntercept;
	}

	/**
	 * 控件按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.skintest_btnback:
			finish();
			break;
		case R.id.skin_btnok:
			getSkinApply();
			break;
		case R.id.skin_btnretest:
			// Returns to the first question; earlier answers stay in the SkinItems and show as
			// already checked.
			mViewPager.setCurrentItem(0);
			break;
		default:
			break;
		}
	}

	private void getSkinApply() {
		// Posts a care-plan request with no parameters and a longer timeout than sumbit.
		FinalHttp http = new FinalHttp();
		http.configTimeout(10000);
		http.addHeader("Authorization", getCurrentUser().Authorization);
		http.post(Util.GetApiURL(Consts.NurseSchemeApply), new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				try {
					JSONObject obj = new JSONObject(t);
					if (obj.has("success") && obj.getBoolean("success")) {
						// A temporary user is sent to registration with GO_SCHEME instead.
						// Otherwise nurseSchemeState is set to 2, saved to preferences, and the
						// care plan screen opens; both paths close this activity.
						if (getCurrentUser().isTemp) {
							myToast.showToast(SkinTestActivity.this, "注册为正式用户才能申请皮肤护理方案", 1500);
							Intent intent = new Intent(SkinTestActivity.this, RegistActivity.class);
							intent.putExtra("style", RegistActivity.GO_SCHEME);
							startActivity(intent);
							finish();
						} else {
							getCurrentUser().nurseSchemeState = 2;
							getCurrentUser().WriteToPreferences(SkinTestActivity.this);
							// 启动肌肤方案页面
							Intent intent = new Intent(SkinTestActivity.this, SkinCarePlanActivity.class);
							startActivity(intent);
							finish();
						}
					} else {
						myToast.showToast(SkinTestActivity.this, "获取方案失败", 1500);
					}
				} catch (JSONException e) {
					myToast.showToast(SkinTestActivity.this, "获取方案失败 ", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.i("tag", strMsg);
				Log.i("tag", errorNo + "");
				waitClose();
				myToast.showToast(SkinTestActivity.this, "获取方案失败 ", 1500);
			}

		});
	}

}

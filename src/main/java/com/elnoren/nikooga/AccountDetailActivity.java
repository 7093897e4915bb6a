/*
 * Shows the ledger entries of one account book for a period, as a list or as pie and bar charts of
 * spending per category. The launching intent supplies the book, the period and a style that
 * decides what the menu button does: step the period by a day, week or month, or open a search
 * screen whose result replaces the filter. Every change to the shared DataFilter ends in initData,
 * which runs DaybookLoader on a worker thread against the user's local database. The loader
 * callback stores the result in mDetailData, which the list adapter, the totals, the chart
 * builders and the delete flow all read. A long press enters delete mode, and a confirmed delete
 * is sent to the server before the local row is removed and the data reloaded.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.PopMenu;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountDaybook;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCheckedChangeListener so the pie and bar radio buttons on the chart page switch
 * charts through onCheckedChanged.
 */
public class AccountDetailActivity extends HRActivity implements
		CompoundButton.OnCheckedChangeListener {
	private ViewPager mPage;
	private ScrollView sv;
	private ListView mLVDetail;
	private PieChart mPieChart;
	private HorizontalBarChart mBarChart;
	private DaybookAdapter mDaybookAdapter;
	private DetailPagerAdapter mDetailPagerAdapter;
	/**
	 * Static, so it can be set without a reference to this activity; the next onResume reloads
	 * once and clears it.
	 */
	public static boolean needRefresh = false;
	/**
	 * Latest loader result, null until the first load delivers; read by the adapter, the totals,
	 * the charts and the delete callbacks.
	 */
	private DaybookLoader.DetailData mDetailData;
	private LoaderManager.LoaderCallbacks<Object> mLoaderCallbacks;

	/**
	 * Values of the "style" extra. STYLE_ALL makes the menu button open the search screen; the
	 * other three step the period back or forward by a day, a week or a month.
	 */
	final int STYLE_TODAY = 1;
	final int STYLE_WEEK = 2;
	final int STYLE_MONTH = 3;
	final int STYLE_ALL = 0;
	private int queryStyle = STYLE_ALL;
	private DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Parses and formats the yyyy-MM-dd dates held in dataFilter.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	/**
	 * Position of the row picked for deletion; set on long press and reset to -1 whenever delete
	 * mode is turned off.
	 */
	private int selectItem = 0;

	private boolean isDeleteMode = false;

	/**
	 * Passed to DaybookLoader by reference, so every load reads the filter values current when it
	 * runs.
	 */
	private DataFilter dataFilter = new DataFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);

		Intent intent = getIntent();
		queryStyle = intent.getIntExtra("style", STYLE_ALL);

		dataFilter.bookId = intent.getStringExtra("bookId");
		dataFilter.startDate = intent.getStringExtra("startDate");
		dataFilter.endDate = intent.getStringExtra("endDate");

		// The extras are read into queryStyle and dataFilter first because initObject sets the
		// menu icon and the title from them.
		initObject();

		initData();
	}

	@Override
	protected void onDestroy() {
		// View references are dropped here; later code that touches them assumes the activity is
		// still alive.
		mLVDetail = null;
		mPieChart = null;
		mBarChart = null;
		mDetailPagerAdapter = null;
		mPage = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The flag is cleared before reloading, so a single set causes exactly one reload.
		if (needRefresh) {
			needRefresh = false;
			initData();
		}
		super.onResume();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_detail_btnback:
			finish();
			break;
		case R.id.account_detail_rbdetail:
			mPage.setCurrentItem(0);
			break;
		case R.id.account_detail_rbreport:
			// The report page is refused while there are no rows: the detail radio button is
			// checked back and the pager stays on the list.
			if (mDetailData.daybookList == null
					|| mDetailData.daybookList.size() <= 0) {
				RadioButton rbdetail = (RadioButton) findViewById(R.id.account_detail_rbdetail);
				rbdetail.setChecked(true);
			} else {
				mPage.setCurrentItem(1);
			}
			break;
		case R.id.account_detail_ivmenu:
			// Only STYLE_ALL opens the search screen; every period style gets the previous/next
			// popup.
			if (queryStyle == STYLE_ALL)
				showAccountSearch();
			else
				showMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only in delete mode; sends the server id string of the row at selectItem.
	 */
	private void delectAccontDetail() {
		if (isDeleteMode) {
			showWait("正在删除明细...");
			AjaxParams params = new AjaxParams();
			params.put("id", mDetailData.daybookList.get(selectItem).daybook.getIdStr());
			deleteSelect(params);
		}
	}

	/**
	 * Posts the delete to the server with a 5 second timeout and the current user's Authorization
	 * header, then updates local state in the callbacks; every outcome closes the wait dialog and
	 * leaves delete mode.
	 */
	private void deleteSelect(AjaxParams params) {
		if (isDeleteMode) {
			FinalHttp http = new FinalHttp();
			http.configTimeout(5000);
			http.addHeader("Authorization", getCurrentUser().Authorization);
			http.post(Consts.HttpHostName2 + Consts.ApiUrl + "account/daybook/destroy",
					params, new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							waitClose();
							FinalDb db = getUserDb();
							try {
								JSONObject jsonObj = new JSONObject(t);
								// Any response that has a success key counts as deleted; any other
								// JSON response has its message shown.
								if (jsonObj.has("success")) {
									// The local row is deleted and taken out of the list before
									// setDeleteMode(false), because that call resets selectItem to
									// -1.
									db.delete(mDetailData.daybookList.get(
											selectItem).daybook);
									mDetailData.daybookList
											.remove(mDetailData.daybookList
													.get(selectItem));
									setDeleteMode(false);
									mDaybookAdapter.notifyDataSetChanged();
									// Reloading brings the totals and charts in line with the
									// shortened list; the flag on MyAccountActivity is set for
									// that screen as well.
									initData();
									MyAccountActivity.needRefresh = true;
									myToast.showToast(
											AccountDetailActivity.this,
											"删除明细成功", 1500);
								} else {
									setDeleteMode(false);
									myToast.showToast(
											AccountDetailActivity.this,
											jsonObj.getString("message"), 1500);
								}
							} catch (JSONException e) {
								// A response that is not valid JSON, or lacks message, is reported
								// as a failed delete.
								setDeleteMode(false);
								myToast.showToast(AccountDetailActivity.this,
										"删除明细失败", 1500);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							waitClose();
							setDeleteMode(false);
							myToast.showToast(AccountDetailActivity.this,
									"删除明细失败", 1500);
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isdown = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first leaves delete mode; only a back press outside it reaches the default
			// handling.
			if (isDeleteMode) {
				setDeleteMode(false);
			} else {
				isdown = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			isdown = super.onKeyDown(keyCode, event);
			break;
		}
		return isdown;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the search screen started by showAccountSearch; bookId is kept, while
		// the four returned fields replace the filter.
		if(resultCode == Activity.RESULT_OK && requestCode == 1 && data != null){
			dataFilter.startDate = data.getStringExtra("startDate");
			dataFilter.endDate = data.getStringExtra("endDate");
			dataFilter.member = data.getStringExtra("member");
			dataFilter.category = data.getStringExtra("category");
			RadioButton rb = (RadioButton) findViewById(R.id.account_detail_rbdetail);
			rb.setChecked(true);
			// Both charts are marked stale and the pager returns to the list, so charts are
			// rebuilt from the new data when next shown.
			mPieChart.setTag(false);
			mBarChart.setTag(false);
			mPage.setCurrentItem(0, false);
			initData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void settitle() {
		TextView tvtitle = (TextView) findViewById(R.id.account_detail_tvtitle);
		// Titles the screen from the current period: blank for STYLE_ALL, the start date for a
		// day, and "MM-dd/MM-dd" for a week or month.
		switch (queryStyle) {
		case STYLE_ALL:
			tvtitle.setText("");
			break;
		case STYLE_TODAY:
			tvtitle.setText(dataFilter.startDate);
			break;
		case STYLE_WEEK:
		case STYLE_MONTH:
			try {
				// endDate is exclusive in the query, so one day is taken off before showing it;
				// for a week whose end is seven days after its start, the title ends on the sixth
				// day. substring(5) drops the "yyyy-" prefix of startDate.
				Date date = sdf.parse(dataFilter.endDate);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				date = calendar.getTime();
				tvtitle.setText(dataFilter.startDate.substring(5,
						dataFilter.startDate.length())
						+ "/"
						+ new SimpleDateFormat("MM-dd", Locale.getDefault())
								.format(date));
			} catch (ParseException e) {
				// On a parse failure the title keeps its previous text.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void showMenu() {
		String[] menuItems;
		switch (queryStyle) {
		case STYLE_TODAY:
			menuItems = new String[] { "上一天", "下一天" };
			break;
		case STYLE_WEEK:
			menuItems = new String[] { "上一周", "下一周" };
			break;
		case STYLE_MONTH:
			menuItems = new String[] { "上一月", "下一月" };
			break;
		default:
			menuItems = new String[] { "上一月", "下一月" };
			break;
		}

		// Popup width is 120dp converted to pixels.
		final PopMenu menu = new PopMenu(this, Util.dip2px(this, 120f));
		menu.addItems(menuItems);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				menu.dismiss();
				Date date_start = new Date();
				Date date_end = new Date();
				// If either date fails to parse it keeps the current time from new Date().
				try {
					date_start = sdf.parse(dataFilter.startDate);
					date_end = sdf.parse(dataFilter.endDate);
				} catch (ParseException e) {
				}
				Calendar calendar = Calendar.getInstance();
				// "Previous": the new period ends where the old one began. For a week starting on
				// day S, the new range is S-7 to S.
				if (position == 0) {
					calendar.setTime(date_start);
					date_end = date_start;
					switch (queryStyle) {
					case STYLE_TODAY:
						calendar.add(Calendar.DAY_OF_MONTH, -1);
						date_start = calendar.getTime();
						break;
					case STYLE_WEEK:
						calendar.add(Calendar.DAY_OF_MONTH, -7);
						date_start = calendar.getTime();
						break;
					case STYLE_MONTH:
						calendar.add(Calendar.MONTH, -1);
						date_start = calendar.getTime();
						break;
					}
				} else {
					date_start = date_end;
					calendar.setTime(date_end);
					switch (queryStyle) {
					case STYLE_TODAY:
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						date_end = calendar.getTime();
						break;
					case STYLE_WEEK:
						calendar.add(Calendar.DAY_OF_MONTH, 7);
						date_end = calendar.getTime();
						break;
					case STYLE_MONTH:
						calendar.add(Calendar.MONTH, 1);
						date_end = calendar.getTime();
						break;
					}
				}
				// dataFilter is written before settitle and initData, since both read it.
				dataFilter.endDate = sdf.format(date_end);
				dataFilter.startDate = sdf.format(date_start);
				settitle();
				// As after a search, each chart is refilled from the new period when next shown.
				mPieChart.setTag(false);
				mBarChart.setTag(false);
				initData();
			}
		});
		menu.showAsDropDown(findViewById(R.id.account_detail_ivmenu));
	}

	/**
	 * restartLoader discards the cached result of an existing loader so the current filter is
	 * queried again; on the first call initLoader creates one through onCreateLoader.
	 */
	private void initData() {
		// 初始化数据
		setLoadState(STYLE_INIT);
		showWait("正在加载...", this);
		LoaderManager manager = getLoaderManager();
		Loader<Object> loader = manager.getLoader(0);
		if (loader == null) {
			manager.initLoader(0, null, mLoaderCallbacks);
		} else {
			manager.restartLoader(0, null, mLoaderCallbacks);
		}
	}

	/**
	 * Request code 1 is matched in onActivityResult; the current filter is passed so the search
	 * screen starts from it.
	 */
	private void showAccountSearch() {
		Intent intent = new Intent(this, AccountSearchActivity.class);
		intent.putExtra("startDate", dataFilter.startDate);
		intent.putExtra("endDate", dataFilter.endDate);
		intent.putExtra("category", dataFilter.category);
		intent.putExtra("member", dataFilter.member);
		intent.putExtra("bookId", dataFilter.bookId);
		
		startActivityForResult(intent, 1);
	}

	/**
	 * Must run before the first initData, because it creates mLoaderCallbacks and the pager that
	 * holds the list adapter.
	 */
	private void initObject() {
		findViewById(R.id.account_detail_rbdetail).setOnClickListener(this);
		findViewById(R.id.account_detail_rbreport).setOnClickListener(this);
		findViewById(R.id.account_detail_btnback).setOnClickListener(this);
		ImageView ivMenu = (ImageView) findViewById(R.id.account_detail_ivmenu);
		findViewById(R.id.account_detail_ivmenu).setOnClickListener(this);
		if (queryStyle != STYLE_ALL) {
			ivMenu.setImageResource(R.drawable.menubutton);
		}
		settitle();

		// Captured as finals so the loader callback can fill the income, expense and balance
		// totals.
		final TextView tvDebit = (TextView) findViewById(R.id.account_detail_tvIncome);
		final TextView tvCredit = (TextView) findViewById(R.id.account_detail_tvexpenditure);
		final TextView tvBalance = (TextView) findViewById(R.id.account_detail_tvbalance);

		mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
			@Override
			public Loader<Object> onCreateLoader(int id, Bundle args) {
				return new DaybookLoader(AccountDetailActivity.this, dataFilter);
			}

			@Override
			public void onLoadFinished(Loader<Object> loader, Object data) {
				// A null result leaves the previous data and totals in place.
				if (data != null) {
					try{
						mDetailData = (DaybookLoader.DetailData) data;
						// Balance is debit minus credit, formatted to two decimals: 500 and 120.5
						// give "379.50".
						tvDebit.setText(df.format(mDetailData.sumDebit));
						tvCredit.setText(df.format(mDetailData.sumCredit));
						tvBalance.setText(df.format(mDetailData.sumDebit
								- mDetailData.sumCredit));
						mDaybookAdapter.notifyDataSetChanged();
					} catch(Throwable t) {
						waitClose();
						setLoadState(STYLE_NONE);
						throw t;
					}
				}
				waitClose();
				setLoadState(STYLE_NONE);
			}

			@Override
			public void onLoaderReset(Loader<Object> loader) {
			}
		};

		initPageView();
	}

	/**
	 * A Boolean tag of false marks a chart as holding no data for the current filter; the page
	 * listener and radio buttons test it before refilling.
	 */
	private void initChart() {
		// pie
		mPieChart.setTag(false);
		mPieChart.setUsePercentValues(true);
		mPieChart.setDescription("");
		mPieChart.setDragDecelerationFrictionCoef(0.95f);
		mPieChart.setDrawHoleEnabled(true);
		mPieChart.setCenterText("分类支出");
		mPieChart.setCenterTextColor(getResources().getColor(R.color.c_808080));
		mPieChart.setHoleColorTransparent(true);
		mPieChart.setTransparentCircleColor(Color.WHITE);
		mPieChart.setTransparentCircleAlpha(110);
		// The hole covers 50 percent of the radius and the translucent ring reaches 61 percent.
		mPieChart.setHoleRadius(50f);
		mPieChart.setTransparentCircleRadius(61f);
		mPieChart.setDrawCenterText(true);
		mPieChart.setRotationAngle(0);
		mPieChart.setRotationEnabled(true);
		mPieChart.setDrawSliceText(false);

		Legend pieLegend = mPieChart.getLegend();
		pieLegend.setEnabled(true);
		pieLegend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		pieLegend.setXEntrySpace(7f);
		pieLegend.setYEntrySpace(0f);
		pieLegend.setYOffset(0f);

		// bar
		mBarChart.setTag(false);
		mBarChart.setDrawMarkerViews(false);
		mBarChart.setDrawBarShadow(false);
		mBarChart.setDrawValueAboveBar(true);
		mBarChart.setDescription("");
		// Value labels are drawn only while the chart has fewer than 60 entries.
		mBarChart.setMaxVisibleValueCount(60);
		mBarChart.setPinchZoom(false);
		mBarChart.setDrawGridBackground(false);
		mBarChart.setDrawHighlightArrow(false);

		XAxis xl = mBarChart.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setDrawAxisLine(false);
		xl.setDrawLabels(true);
		xl.setTextColor(getResources().getColor(R.color.ff687b8c));
		xl.setDrawGridLines(false);
		xl.setGridLineWidth(0.3f);

		YAxis yl = mBarChart.getAxisLeft();
		yl.setDrawAxisLine(false);
		yl.setDrawGridLines(false);
		yl.setDrawLabels(false);
		yl.setGridLineWidth(0.3f);

		YAxis yr = mBarChart.getAxisRight();
		yr.setDrawAxisLine(false);
		yr.setDrawGridLines(false);
		yr.setDrawLabels(false);

		Legend barLegend = mBarChart.getLegend();
		barLegend.setEnabled(false);
	}

	/**
	 * One bar per category, in list order, at x index i, labelled with the category name; the
	 * value is that category's credit total.
	 */
	private void setBarChartData() {
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < mDetailData.categoryCreditList.size(); i++) {
			DaybookLoader.CategoryCreditData data = mDetailData.categoryCreditList
					.get(i);
			yVals1.add(new BarEntry((float) data.sumCredit, i));
			xVals.add(data.categoryName);
		}

		BarDataSet set1 = new BarDataSet(yVals1, "");

		// The resource colour comes first, so the first category always gets it; the library
		// reuses the list cyclically when there are more bars than colours.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(getResources().getColor(R.color.bbutton_info));
		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.JOYFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);

		colors.add(ColorTemplate.getHoloBlue());

		set1.setColors(colors);
		set1.setHighlightEnabled(false);
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);
		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(11f);
		data.setValueTextColor(getResources().getColor(R.color.ff687b8c));
		mBarChart.setData(data);
	}

	/**
	 * Builds the pie from the same category list and colours as the bar chart, one slice per
	 * category.
	 */
	private void setPieChartData() {
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < mDetailData.categoryCreditList.size(); i++) {
			DaybookLoader.CategoryCreditData data = mDetailData.categoryCreditList
					.get(i);
			yVals1.add(new Entry((float) data.sumCredit, i));
			xVals.add(data.categoryName);
		}

		PieDataSet dataSet = new PieDataSet(yVals1, "");
		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(getResources().getColor(R.color.bbutton_info));
		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.JOYFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);

		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);

		colors.add(ColorTemplate.getHoloBlue());

		dataSet.setColors(colors);

		PieData data = new PieData(xVals, dataSet);
		// With setUsePercentValues(true) each slice value is its share of the total, shown with a
		// percent sign.
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(getResources().getColor(R.color.ff687b8c));

		mPieChart.setData(data);
		// Clears any highlighted slice left from earlier data before redrawing.
		mPieChart.highlightValues(null);
		mPieChart.invalidate();
	}

	/**
	 * Paging by swipe is turned off, so only the detail and report buttons move between the list
	 * and the charts.
	 */
	private void initPageView() {
		mPage = (ViewPager) findViewById(R.id.account_detail_viewpager);
		mDetailPagerAdapter = new DetailPagerAdapter();
		mPage.setAdapter(mDetailPagerAdapter);
		mPage.setCurrentItem(0);
		((HackyViewPager) mPage).setCanScroll(false);
		mPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// On the chart page, the bar chart is refilled when it is the visible one or the
				// pie already holds data; otherwise the pie is filled and animated.
				if (position == 1) {
					if (mPieChart.getVisibility() == View.GONE
							|| (Boolean) mPieChart.getTag()) {
						setBarChartData();
						ViewGroup.LayoutParams lp = mBarChart.getLayoutParams();
						// Each category gets 50dp of height, so four categories make the bar chart
						// 200dp tall inside its scroll view.
						lp.height = mDetailData.categoryCreditList.size()
								* Util.dip2px(AccountDetailActivity.this, 50f);
						lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
						mBarChart.setLayoutParams(lp);
						mBarChart.setTag(true);
						mBarChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);
					}else{
						setPieChartData();
						mPieChart.animateY(1000,
								Easing.EasingOption.EaseInOutQuad);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Supplies the two pages, list and charts, and creates their views on demand.
	 */
	private class DetailPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page rather than keep old
			// views.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View v;
			switch (position) {
			case 0:
				v = View.inflate(AccountDetailActivity.this,
						R.layout.accountbook_listview, null);
				View tvEmpty = v.findViewById(R.id.account_daybook_tvempty);
				mLVDetail = (ListView) v
						.findViewById(R.id.account_daybook_listview);
				mLVDetail.setTag(false);
				mLVDetail.setEmptyView(tvEmpty);
				// A new DaybookAdapter is made each time this page is created; it reads
				// mDetailData directly, so it works before any load finishes.
				mDaybookAdapter = new DaybookAdapter(AccountDetailActivity.this);
				mLVDetail.setAdapter(mDaybookAdapter);
				mLVDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// In delete mode a tap does nothing instead of opening the editor.
						if (!isDeleteMode)
							showEditAccount(mDetailData.daybookList.get(
									position).daybook.getIdStr());
					}

				});

				mLVDetail
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								// A long press outside delete mode marks the row and asks for
								// confirmation; confirming deletes it and cancelling leaves delete
								// mode.
								if (!isDeleteMode) {
									setDeleteMode(true);
									selectItem = position;
									mDaybookAdapter.notifyDataSetInvalidated();
									MessageDialog.showMessage(
											AccountDetailActivity.this, "提示",
											"是否确定删除该流水帐", "确定", "取消",
											new MessageDialog.MessageDialogCallback() {
												@Override
												public void onResult(
														boolean result) {
													if (result) {
														delectAccontDetail();
													} else {
														setDeleteMode(false);
													}
												}
											});
								}
								// The long press is not consumed, so the list may still deliver a
								// click; the isDeleteMode check in the click listener keeps it
								// from opening the editor.
								return false;
							}
						});
				break;
			case 1:
				v = View.inflate(AccountDetailActivity.this,
						R.layout.accountchart, null);
				mPieChart = (PieChart) v.findViewById(R.id.account_piechart);
				sv = (ScrollView) v.findViewById(R.id.account_sv_barchart);
				mBarChart = (HorizontalBarChart) v.findViewById(R.id.account_barchart);
				// initChart resets both chart tags to false whenever this page is created, so data
				// is filled again on first display.
				initChart();

				RadioButton rb = (RadioButton) v.findViewById(R.id.account_rb_pie);
				rb.setOnCheckedChangeListener(AccountDetailActivity.this);
				rb = (RadioButton) v.findViewById(R.id.account_rb_bar);
				rb.setOnCheckedChangeListener(AccountDetailActivity.this);
				break;
			default:
				v = mLVDetail;
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Query filter shared with the loader. An empty string adds no condition; dates are
	 * yyyy-MM-dd, with startDate inclusive and endDate exclusive; bookId is always applied.
	 */
	public class DataFilter {
		String bookId = "";
		String startDate = "";
		String endDate = "";
		String category = "";
		String member = "";
	}
	
	/**
	 * Runs the three SQL queries for the current filter on a worker thread and caches the result,
	 * so a restart of the activity's loaders can deliver it again without querying.
	 */
	private static class DaybookLoader extends AsyncTaskLoader<Object> {
		/**
		 * Credit is what the list shows as spending and debit as income; either list stays null
		 * when its query returns null.
		 */
		class DetailData {
			double sumCredit = 0;
			double sumDebit = 0;
			List<DaybookData> daybookList;
			List<CategoryCreditData> categoryCreditList;
		}

		class DaybookData {
			AccountDaybook daybook;
			String categoryName;
			String memberName;
		}

		/**
		 * One row per category whose type is 1, holding that category's credit total for the
		 * filter.
		 */
		class CategoryCreditData {
			double sumCredit;
			String categoryName;
		}

		private Context context;
		private DataFilter dataFilter;
		private DetailData mData;

		public DaybookLoader(Context ctx, DataFilter dataFilter) {
			super(ctx);
			context = ctx;
			this.dataFilter = dataFilter;
		}

		// 转义SQL字符串中的单引号
		private static String escape(String value) {
			// "a'b" becomes "a''b"; null stays null, which String.format then writes as "null".
			return value == null ? null : value.replace("'", "''");
		}

		/**
		 * The totals, detail rows and per-category totals all use the same condition string built
		 * from dataFilter.
		 */
		@Override
		public Object loadInBackground() {
			// 初始化数据
			DetailData data = new DetailData();

			// 初始化数据库对象
			FinalDb db = FinalDb.create(context, Util.getUserDataBase(context));
			// Each piece begins with " and" so the string can follow the book_id condition
			// directly.
			String whereStr = "";
			if (!TextUtils.isEmpty(dataFilter.startDate))
				whereStr = whereStr
						+ String.format(" and a.traded_at >= datetime('%1$s') ", escape(dataFilter.startDate));
			if (!TextUtils.isEmpty(dataFilter.endDate))
				whereStr = whereStr
						+ String.format(" and a.traded_at < datetime('%1$s') ", escape(dataFilter.endDate));
			if (!TextUtils.isEmpty(dataFilter.category))
				whereStr = whereStr
						+ String.format(" and a.category_id = '%1$s'", escape(dataFilter.category));
			if (!TextUtils.isEmpty(dataFilter.member))
				whereStr = whereStr
						+ String.format(" and a.member_id = '%1$s'", escape(dataFilter.member));
			String sql = "";

			// 查询汇总部分
			sql = String.format(
							" select sum(credit) as sumCredit, sum(debit) as sumDebit from account_daybook a "
									+ " where a.book_id='%1$s' %2$s",
									escape(dataFilter.bookId), whereStr);
			// sum() over no matching rows gives null, which the checks below turn into 0.
			DbModel dbMode = db.findDbModelBySQL(sql);
			if (dbMode != null) {
				data.sumCredit = (dbMode.get("sumCredit") != null ? dbMode
						.getDouble("sumCredit") : 0);
				data.sumDebit = (dbMode.get("sumDebit") != null ? dbMode
						.getDouble("sumDebit") : 0);
			}

			// 查询明细部分
			sql = String.format(" select b.name as categoryName,"
					+ " c.name as memberName,"
					+ " a.id as id, a.idStr as idStr,"
					+ " a. category_id as category_id, "
					+ " a.member_id as member_id,"
					+ " a.traded_at as traded_at,"
					+ " a.debit as debit, a.credit as credit"
					+ " from account_daybook a "
					+ " left join account_category b on a.category_id = b.idStr "
					+ " left join account_member c on a.member_id = c.idStr "
					+ " where a.book_id='%1$s' %2$s order by a.traded_at desc ",
					escape(dataFilter.bookId), whereStr);
			// Left joins keep entries whose category or member is absent, with a null name; rows
			// come newest first.
			List<DbModel> dbModelList = db.findDbModelListBySQL(sql);
			if (dbModelList != null) {
				data.daybookList = new ArrayList<DaybookData>();
				for (DbModel dbModel : dbModelList) {
					try {
						DaybookData daybookData = new DaybookData();
						daybookData.daybook = new AccountDaybook();
						// The entry joins the list before its fields are read, so an exception
						// from a later getter leaves it with only the fields set so far.
						data.daybookList.add(daybookData);
						daybookData.categoryName = dbModel
								.getString("categoryName");
						daybookData.memberName = dbModel
								.getString("memberName");
						daybookData.daybook.setId(dbModel.getInt("id"));
						daybookData.daybook.setIdStr(dbModel
								.getString("idStr"));
						daybookData.daybook.setCategory_id(dbModel
								.getString("category_id"));
						daybookData.daybook
								.setDebit(dbModel.getDouble("debit"));
						daybookData.daybook.setCredit(dbModel
								.getDouble("credit"));
						daybookData.daybook.setMember_id(dbModel
								.getString("member_id"));
						Date traded_at = null;
						try {
							traded_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
									.parse(dbModel.getString("traded_at"));
						} catch (ParseException e) {
						}
						// A time that fails to parse is stored as null, and the adapter then shows
						// an empty date.
						daybookData.daybook.setTraded_at(traded_at);
					}catch(Exception e){
					}
				}
			}

			// 查询分类部分
			sql = String.format(" select a.sumCredit as sumCredit,"
					+ " b.name as categoryName"
					+ " from (select category_id,sum(credit) as sumCredit from account_daybook"
					+ " where book_id = '%1$s' %2$s group by category_id ) as a "
					+ " left join account_category b on a.category_id = b.idStr"
					+ " where b.type=1", escape(dataFilter.bookId), whereStr
					.replaceAll("a[\\.]", ""));
			List<DbModel> categoryModelList = db.findDbModelListBySQL(sql);
			if (categoryModelList != null) {
				data.categoryCreditList = new ArrayList<CategoryCreditData>();
				for (DbModel dbModel : categoryModelList) {
					CategoryCreditData categoryCreditData = new CategoryCreditData();
					categoryCreditData.sumCredit = dbModel
							.getDouble("sumCredit");
					categoryCreditData.categoryName = dbModel
							.getString("categoryName");
					data.categoryCreditList.add(categoryCreditData);
				}
			}
			return data;
		}

		@Override
		public void deliverResult(Object data) {
			// Results arriving after a reset are dropped; otherwise they are cached and passed on
			// only while the loader is started.
			if (isReset()) {
				return;
			}
			mData = (DetailData) data;

			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached result is delivered at once, and a new load runs when content changed or
			// nothing is cached yet.
			if (mData != null) {
				deliverResult(mData);
			}
			if (takeContentChanged() || mData == null) {
				forceLoad();
			}
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Ensure the loader is stopped
			onStopLoading();
			// Clearing the cache makes the next start load from the database.
			mData = null;
		}
	}

	/**
	 * Reads mDetailData at call time, so notifyDataSetChanged after a load is enough to show new
	 * rows.
	 */
	private class DaybookAdapter extends BaseAdapter {
		Context context;

		public DaybookAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return (mDetailData != null && mDetailData.daybookList != null ? mDetailData.daybookList
					.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Always null; callers index mDetailData.daybookList directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DaybookLoader.DaybookData daybookdata = mDetailData.daybookList.get(position);
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.accountbook_item,
						null);
				holder = new Holder();
				holder.ivCategory = (ImageView) convertView
						.findViewById(R.id.daybook_item_ivcategory);
				holder.tvCategory = (TextView) convertView
						.findViewById(R.id.daybook_item_tvcategory);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.daybook_item_tvdate);
				holder.tvAmount = (TextView) convertView
						.findViewById(R.id.daybook_item_tvamount);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.daybook_item_tvtype);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// The category id is used as an index into the icon array: "3" picks resArray[3],
			// while a non-numeric id or one out of range falls back to index 0.
			int resId = 0;
			int[] resArray = AccountCategory.getCategoryResId();
			try{
				resId = Integer.parseInt(daybookdata.daybook.getCategory_id());
				if (resId < 0 || resId >= resArray.length) {
					resId = 0;
				}
			}catch(Exception e){
				
			}
			holder.ivCategory.setImageResource(resArray[resId]);
			holder.tvCategory.setText(daybookdata.categoryName);
			String typeText = "";
			// A positive credit is shown as spending (支出); anything else shows the debit as income
			// (收入), so credit 0 and debit 20 displays "20.00" as income.
			if (daybookdata.daybook.getCredit() > 0) {
				holder.tvAmount.setText(df.format(daybookdata.daybook.getCredit()));
				holder.tvAmount.setTextColor(getResources().getColor(
						R.color.bbutton_info));
				typeText = "支出";
			} else {
				holder.tvAmount.setText(df.format(daybookdata.daybook.getDebit()));
				holder.tvAmount.setTextColor(getResources().getColor(
						R.color.fe8d49));
				typeText = "收入";
			}
			holder.tvType.setText(typeText);
			// A row whose trade time is missing or did not parse shows no date.
			holder.tvDate.setText(daybookdata.daybook.getTraded_at() == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale
					.getDefault()).format(daybookdata.daybook.getTraded_at()));
			return convertView;
		}

		class Holder {
			ImageView ivCategory;
			TextView tvCategory;
			TextView tvDate;
			TextView tvAmount;
			TextView tvType;
		}
	}

	/**
	 * Opens the editor for the tapped entry of this book; NEW_TASK is added to the intent.
	 */
	private void showEditAccount(String daybookId) {
		Intent intent = new Intent(this, AddAccountsActivity.class);
		intent.putExtra("book_id", dataFilter.bookId);
		intent.putExtra("daybookId", daybookId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Turning the mode off resets selectItem and redraws the list; turning it on leaves selectItem
	 * to the caller.
	 */
	private void setDeleteMode(boolean enabled) {
		if (!enabled) {
			selectItem = -1;
			mDaybookAdapter.notifyDataSetInvalidated();
		}
		isDeleteMode = enabled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the unchecked one's callback is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.account_rb_pie:
				sv.setVisibility(View.GONE);
				mPieChart.setVisibility(View.VISIBLE);
				// The pie is filled once per data set and then only re-animated.
				if (!(Boolean)mPieChart.getTag()){
					setPieChartData();
					mPieChart.setTag(true);
				}
				mPieChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);
				break;
			case R.id.account_rb_bar:
				mPieChart.setVisibility(View.GONE);
				sv.setVisibility(View.VISIBLE);
				// The bar chart is filled only when stale and when there is at least one category;
				// with none it keeps its previous data.
				if (!(Boolean)mBarChart.getTag() && mDetailData.categoryCreditList.size() > 0) {
					setBarChartData();
					ViewGroup.LayoutParams lp = mBarChart.getLayoutParams();
					lp.height = mDetailData.categoryCreditList.size()
							* Util.dip2px(this, 50f);
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					mBarChart.setLayoutParams(lp);
					mBarChart.setTag(true);
				}
				mBarChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);
				break;
			}
		}
	}
}

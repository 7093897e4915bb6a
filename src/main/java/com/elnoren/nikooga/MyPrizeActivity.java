/*
 * Shows the signed-in user's prize history as a paged list. The activity and its adapter share one
 * list object, mList. Loader 0 fetches "game/history/list" with a count of pageSize. Scrolling to
 * the end restarts that loader, passing the last item's idStr as maxId. onLoadFinished parses the
 * JSON array and, based on the load state set before the request, either replaces the list or
 * appends to it, then updates the list footer and the empty-state views.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPrizeActivity extends HRActivity implements View.OnClickListener {

	private XListView prizeLsitView;
	/**
	 * The adapter holds this same object, so clearing or appending here changes what it shows once
	 * notifyDataSetChanged is called.
	 */
	private List<Prize> mList;
	private PrizeListAdapter prizeListAdapter; // 礼品列表

	/**
	 * Sent as the count parameter on every request, so each page asks for ten prizes.
	 */
	private int pageSize = 10;
	private ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_prize);
		initObject();
	}
	
	private void initObject() {
		findViewById(R.id.myprize_btnback).setOnClickListener(this);
		mList=new ArrayList<Prize>();
		prizeLsitView=(XListView)findViewById(R.id.myprize_lv);
		prizeListAdapter = new PrizeListAdapter(this, mList);
		prizeLsitView.setPullLoadEnable(true);
		// Only load-more paging is offered; onRefresh below is therefore left empty.
		prizeLsitView.setPullRefreshEnable(false);
		prizeLsitView.setAdapter(prizeListAdapter);
		prizeLsitView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// The idStr of the last row loaded so far is the paging cursor sent as maxId.
				loadMore(mList.get(mList.size() - 1).idStr);
			}
		});
		
		initPrizeList();
	}

	private void loadMore(String maxId) {
		// Must be set before restarting the loader, because onLoadFinished reads this state to
		// decide between appending and replacing.
		setLoadState(STYLE_LOADMORE);
		Bundle bundle = new Bundle();
		bundle.putString("maxId", maxId);
		getLoaderManager().restartLoader(0, bundle, this);
	}

	private void initPrizeList(){
		showWait("正在加载", this);
		setLoadState(STYLE_INIT);
		// initLoader would hand back an existing loader's cached result, so an existing loader is
		// restarted to force a fresh request.
		Loader<Object> loader = getLoaderManager().getLoader(0);
		if (loader == null) {// 没有loader
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	private void afterRefresh() {
		prizeLsitView.stopRefresh();
		prizeLsitView.stopLoadMore();
		prizeLsitView.setRefreshTime(Util.friendly_time(new Date(System
				.currentTimeMillis())));
		// 列表中没有礼品处理
		if (mList.size() == 0) {
			prizeLsitView.setPullLoadEnable(false);
			findViewById(R.id.myprize_list_tvempty).setVisibility(View.VISIBLE);
			prizeLsitView.setVisibility(View.GONE);
			findViewById(R.id.myprize_prizehead).setVisibility(View.GONE);
			findViewById(R.id.myprize_line2).setVisibility(View.GONE);
		} else {
			prizeLsitView.setPullLoadEnable(true);
		}

	}
	
	@Override
	public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args) {
		AjaxParams params = new AjaxParams();
		params.put("count", Integer.toString(pageSize));//总数
		// On the initial load args is null and only count is sent; on load-more, maxId is added
		// and sinceId falls back to an empty string.
		if (args != null) {
			params.put("maxId", args.getString("maxId", ""));
			params.put("sinceId", args.getString("sinceId", ""));

		}
		return new HRLoader(
				this,
				new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL("game/history/list"),
						params));
	}
	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> data) {
		try {
			if (data != null && data.size() > 0) {
				// The result map is keyed by request URL, so the body is looked up with the URL of
				// the first request.
				String jsonValue = data
						.get(((HRLoader) loader).request.get(0).url);

				switch (getLoadState()) {
				case STYLE_INIT:
					mList.clear();
					// A parse failure returns null, which leaves the list empty after the clear.
					List<Prize> tempList = parserPrizeList(jsonValue);
					if (tempList != null) {
						mList.addAll(tempList);
					}
					prizeListAdapter.notifyDataSetChanged();
					break;
				case STYLE_LOADMORE:
					tempList = parserPrizeList(jsonValue);
					if (tempList != null) {
						mList.addAll(tempList);
					}
					break;
				}
				prizeListAdapter.notifyDataSetChanged();
				if (getLoadState() == STYLE_INIT) {
					// Only the initial load scrolls back to the top; load-more keeps the current
					// scroll position.
					prizeLsitView.setSelection(0);//listview回到顶部
				}
			}
			// Runs even when no data arrived, so the header and footer loading indicators still
			// stop.
			afterRefresh();

		} finally {
			// In finally so the base class's completion handling runs even if parsing throws.
			super.onLoadFinished(loader, data);
		}

	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the "正在加载" wait dialog shown by initPrizeList closes the whole screen.
		finish();
	}
	/**
	 * Any malformed element or missing field throws JSONException, which discards the whole page,
	 * including entries already parsed, and returns null.
	 */
	private List<Prize> parserPrizeList(String jsonValue) {
		try {
			JSONArray prizes = new JSONArray(jsonValue);
			List<Prize> list = new ArrayList<Prize>();
			for (int i = 0; i < prizes.length(); i++) {
				JSONObject json = prizes.getJSONObject(i);
				Prize prize = new Prize();
				prize.prizeName = json.getString("prize");
				Time t = new Time();			
				t.parse3339(json.getString("created"));
				// Reformats the RFC 3339 timestamp to keep only year, month and day.
				prize.prizeCreat = t.format("%Y-%m-%d");
				prize.id = json.getInt("id");
				prize.idStr = json.getString("idStr");
				prize.imageUrl = json.getString("imageUrl");
				
				list.add(prize);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.myprize_btnback:
			this.finish();
			break;
		default:
			break;
		}
	}
	private class PrizeListAdapter extends BaseAdapter {

		/** 上下文 **/
		private Context context;
		/** 查询的数据集 **/
		private List<Prize> mList;
		private LayoutInflater mInflater;

		public PrizeListAdapter(Context context,List<Prize> mList) {
			this.context = context;
			this.mList = mList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final Prize item = mList.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_prize_item, null);
				// Each inflated row keeps its own holder in its tag, so a recycled view reuses its
				// child lookups.
				holder = new ViewHolder();
				holder.prizeIV = (ImageView) convertView.findViewById(R.id.prize_imageview);
				holder.prizeNameTV = (TextView) convertView.findViewById(R.id.prize_item_name);
				holder.prizeCreatTV = (TextView)convertView.findViewById(R.id.prize_item_creat);
				holder.prizeButton = (Button)convertView.findViewById(R.id.get_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.prizeNameTV.setText(item.prizeName);
			holder.prizeCreatTV.setText(item.prizeCreat);
			holder.prizeButton.setTag(position);
			holder.prizeButton.setText("领取");
			holder.prizeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the row's prize name as a toast for 1000 ms.
					myToast.showToast(MyPrizeActivity.this, item.prizeName, 1000);
				}
			});
			FinalBitmap.create(MyPrizeActivity.this).display(holder.prizeIV, item.imageUrl);
			return convertView;
		}
	}

	/**
	 * 缓存类，对元素的缓存
	 */
	private class ViewHolder {
		ImageView prizeIV;
		TextView prizeNameTV,prizeCreatTV;
		Button prizeButton;
	}

	private class Prize {
		String prizeName,prizeCreat,idStr,imageUrl;
		int id;
	}
}

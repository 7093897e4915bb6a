/*
 * Shows the current user's advice entries, each with its comments, in a list that cannot be pulled
 * to refresh or load more. initData hands a request for the advice/list endpoint, carrying the
 * user's Authorization value, to a loader. onLoadFinished picks that URL's response out of the
 * loader's result map, and doInit parses it into mList, which the inner adapter renders. An empty
 * result opens the add screen at once, and the header's add button does the same.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdviceListActivity extends HRActivity {
	/**
	 * One parsed advice entry. state 1 shows as handled and any other value as waiting; comments
	 * stays null when the entry has none.
	 */
	private class Advice {
		int state;
		String category;
		String date;
		String content;
		String idStr;
		List<AdviceComment> comments;
	}
	private class AdviceComment {
		String content;
		String user;
		String date;
		String idStr;
	}

	/**
	 * View holder kept in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class AdviceHolder {
		TextView tvCategory;
		TextView tvContent;
		TextView tvDate;
		TextView tvState;
		LinearLayout commentsView;
	}

	private class AdviceListAdapter extends BaseAdapter {
		private Context context;

		public AdviceListAdapter(Context ctx) {
			context = ctx;
		}

		@Override
		public int getCount() {
			// Reads the outer mList directly, so the adapter keeps no copy and shows whatever
			// doInit has added.
			return mList.size();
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
			Advice advice = mList.get(position);
			AdviceHolder ah;
			if (convertView == null) {
				ah = new AdviceHolder();
				convertView = View.inflate(context, R.layout.advice_item, null);
				ah.tvCategory = (TextView)convertView.findViewById(R.id.advice_item_category);
				ah.tvContent = (TextView)convertView.findViewById(R.id.advice_item_content);
				ah.tvDate = (TextView)convertView.findViewById(R.id.advice_item_date);
				ah.tvState = (TextView)convertView.findViewById(R.id.advice_item_state);
				ah.commentsView = (LinearLayout)convertView.findViewById(R.id.advice_item_comments);
				convertView.setTag(ah);
			} else {
				ah = (AdviceHolder)convertView.getTag();
			}
			ah.tvCategory.setText(advice.category);
			ah.tvDate.setText(advice.date);
			ah.tvState.setText(advice.state == 1 ? "已处理" : "等待处理");
			ah.tvContent.setText(advice.content);

			// A recycled row still holds the comment views of the advice it showed before.
			// Clearing them first stops comments piling up as the list scrolls.
			ah.commentsView.removeAllViews();
			// The separator is added once, above the first comment, and only when at least one
			// comment exists. Each comment then gets its own freshly inflated view.
			if (advice.comments != null && advice.comments.size() > 0) {
				//有留言信息
				View separateView = View.inflate(context, R.layout.advice_coment_separate, null);
				ah.commentsView.addView(separateView);
				for (AdviceComment ac:advice.comments) {
					View commentView = View.inflate(context, R.layout.advice_coment_item, null);
					TextView tvContent = (TextView)commentView.findViewById(R.id.advice_coment_cotent);
					TextView tvUser = (TextView)commentView.findViewById(R.id.advice_coment_user);
					TextView tvDate = (TextView)commentView.findViewById(R.id.advice_coment_date);
					tvContent.setText(ac.content);
					tvUser.setText(ac.user);
					tvDate.setText(ac.date);
					ah.commentsView.addView(commentView);
				}
			}

			
			return convertView;
		}

	}

	private List<Advice> mList = new ArrayList<Advice>();
	private AdviceListAdapter mAdapter;
	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advice_list);

		initObject();
		initData();
	}

	@Override
	protected void onDestroy() {
		mListView = null;
		mAdapter = null;
		mList = null;
		super.onDestroy();
	}

	private void initObject() {
		findViewById(R.id.advice_list_btnback).setOnClickListener(AdviceListActivity.this);
		findViewById(R.id.advice_list_tvadd).setOnClickListener(AdviceListActivity.this);

		mAdapter = new AdviceListAdapter(AdviceListActivity.this);
		mListView = (XListView) findViewById(R.id.advice_list_listview);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setEmptyView(findViewById(R.id.advice_list_tvempty));
		// Both pull gestures are off, so the list is filled once, by the load started in onCreate.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);

	}

	private void showAddAdviceView() {
		Intent intent = new Intent(AdviceListActivity.this,AddAdviceActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 初始化数据
	private void initData() {
		showWait("正在加载...", this);

		setLoadState(STYLE_INIT);

		Bundle bundle = new Bundle();

		ArrayList<String> paramList = new ArrayList<String>();

		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(
				this.getCurrentUser().Authorization, //Authorization
				com.elnoren.customclass.Util.GetApiURL("advice/list"), //URL
				null);

		// The key added to params names the bundle entry that holds the request, so both lines use
		// the same string.
		paramList.add("requestt");
		bundle.putSerializable("requestt", request);
		bundle.putStringArrayList("params", paramList);

		startLoader(0, bundle);
	}

	//解析意见列表数据
	private void doInit(String jsonString) {
		try {
			if (TextUtils.isEmpty(jsonString)) {
				myToast.showToast(AdviceListActivity.this, "加载数据失败，请检查网络设置");
				return;
			}
			// The body must be a JSON array. Each object needs category, content, created, idStr,
			// state and comments, and each comment needs content, idStr, created and userName. A
			// missing key throws, and the empty catch below ends parsing with no message.
			JSONArray o_array = new JSONArray(jsonString);
			int cnt = o_array.length();
			for (int i = 0; i < cnt; i++) {
				JSONObject obj = o_array.getJSONObject(i);
				Advice advice = new Advice();
				advice.category = obj.getString("category");
				advice.content = obj.getString("content");
				// created is reformatted to yyyy-MM-dd HH:mm here, so the adapter displays it
				// unchanged.
				advice.date = Util.parse3339(obj.getString("created"),"yyyy-MM-dd HH:mm");
				advice.idStr = obj.getString("idStr");
				advice.state = obj.getInt("state");
				JSONArray jsonArr = obj.getJSONArray("comments");
				if (jsonArr != null && jsonArr.length() > 0) {
					advice.comments = new ArrayList<AdviceListActivity.AdviceComment>();
					for (int idx = 0; idx < jsonArr.length(); idx++) {
						JSONObject idxJson = jsonArr.getJSONObject(idx);
						AdviceComment ac = new AdviceComment();
						ac.content = idxJson.getString("content");
						ac.idStr = idxJson.getString("idStr");
						ac.date = Util.parse3339(idxJson.getString("created"),"yyyy-MM-dd HH:mm");
						ac.user = idxJson.getString("userName");
						advice.comments.add(ac);
					}
				}
				mList.add(advice);
			}
			mAdapter.notifyDataSetChanged();

			// When the user has no advice yet, the add screen opens automatically after the empty
			// list is shown.
			if (mList.size() == 0) {
				showAddAdviceView();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> listData) {
		try {
			if (listData != null && listData.size() > 0) {
				// The loader's result map is keyed by request URL, so the response is looked up by
				// the URL of its first request. A null or empty map falls through to the failure
				// toast.
				doInit(listData.get(((HRLoader) loader).request.get(0).url)); //加载意见列表的数据
				return;
			}
			myToast.showToast(AdviceListActivity.this, "加载数据失败，请检查网络设置");
		} finally {
			waitClose();
			setLoadState(STYLE_NONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
		setLoadState(STYLE_NONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advice_list_btnback:
			finish();
			break;
		case R.id.advice_list_tvadd:
			showAddAdviceView();
			break;
		default:
			break;
		}
	}
}

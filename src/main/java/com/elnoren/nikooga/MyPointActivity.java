/*
 * Shows the current user's point balance: onCreate wires the buttons, then initPoint requests the
 * point total through loader 0 with load state STYLE_INIT. onLoadFinished passes the response body
 * to doPoint only in that state, and doPoint writes the number into tvPoint with the digits
 * styled. The game and exchange buttons only show a not-ready toast.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyPointActivity extends HRActivity {
	private TextView tvPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_point);
		initObject();
		initPoint();
	}

	//加载积分
	private void initPoint() {
		showWait("正在加载...", this);
		// STYLE_INIT is the state onLoadFinished requires before calling doPoint.
		setLoadState(STYLE_INIT);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization,
				Util.GetApiURL(Consts.UserPointShowURL), null);
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		LoaderManager lm = this.getLoaderManager();
		Loader<HashMap<String, String>> loader = lm.getLoader(0);
		// restartLoader replaces the bundle of an existing loader 0; initLoader would keep its old
		// one.
		if (loader == null)
			lm.initLoader(0, bundle, this);
		else
			lm.restartLoader(0, bundle, this);
	}

	private void initObject() {
		findViewById(R.id.mypoint_btnback).setOnClickListener(this);
		findViewById(R.id.mypoint_game).setOnClickListener(this);
		findViewById(R.id.mypoint_change).setOnClickListener(this);

		tvPoint = (TextView) findViewById(R.id.mypoint_tvpoint);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first, then this screen's own buttons.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.mypoint_btnback:
			finish();
			break;
		case R.id.mypoint_game:// 站内游戏
			myToast.showToast(this, "开发中，敬请期待...", 1500);
			break;
		case R.id.mypoint_change:
			myToast.showToast(this, "开发中，敬请期待...", 1500);
			break;
		default:
			break;
		}
	}

	// 数据
	private void doPoint(String res) {
		try {
			JSONObject json = new JSONObject(res);
			// A missing or non-integer point lands in the catch, as does any styling failure.
			int point = json.getInt("point");
			String text = "我的积分\t\t" + point;
			// Index 6 skips the four-character label and the two tabs, so the style covers only
			// the number: a point of 120 gives text of length 9 and styles 6 to 9.
			tvPoint.setText(Util.setStringStyle(text, 6, text.length(),
					true, getResources().getColor(R.color.regtitle), 16));
		} catch (Exception e) {
			myToast.showToast(this, "初始化数据失败", 1500);
		}
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> result) {
		if (result != null && result.size() > 0) {

			// 解析json数据
			String strJson = "";
			// Responses are keyed by the URL of the loader's first request.
			strJson = result.get(((HRLoader) loader).request.get(0).url);
			if (!TextUtils.isEmpty(strJson)) {
				switch (getLoadState()) {
				case STYLE_INIT:// 初始化
					doPoint(result.get(((HRLoader) loader).request.get(0).url));
					break;
				default:
					break;
				}

			} else
				myToast.showToast(this, "网络不给力", 1500);

		} else {
			myToast.showToast(this, "网络不给力", 1500);
		}
		// The base handler runs after the point is shown.
		super.onLoadFinished(loader, result);
	}
}

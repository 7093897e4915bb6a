package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's Tencent entry point, written for this project from the app's callers. No QQ
 * stands behind it: a share request is kept (lastShareParams, lastShareTarget "qq" or "qzone") and
 * answered as done through the app's IUiListener.onComplete on the main thread with {"ret":0}.
 */
public class Tencent {
	public static Bundle lastShareParams;
	public static String lastShareTarget;
	public final String appId;
	public final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("qq", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("qzone", params, listener);
	}

	private void share(String target, Bundle params, final IUiListener listener) {
		lastShareTarget = target;
		lastShareParams = new Bundle(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
				} catch (Exception e) {
				}
				listener.onComplete(response);
			}
		});
	}
}

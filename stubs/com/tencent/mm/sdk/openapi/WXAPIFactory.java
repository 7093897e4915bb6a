package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's factory, written for this project from the app's callers. No WeChat
 * stands behind it: the IWXAPI it makes keeps the registered app id (registeredAppId) and the last
 * request sent (lastReq), and answers every call as done.
 */
public class WXAPIFactory {
	public static String registeredAppId;
	public static SendMessageToWX.Req lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			public void unregisterApp() {
				registeredAppId = null;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}
		};
	}
}

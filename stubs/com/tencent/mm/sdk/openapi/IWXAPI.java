package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** Stand-in for the WeChat SDK's API interface, written for this project from the app's callers. */
public interface IWXAPI {
	boolean registerApp(String appId);

	void unregisterApp();

	boolean sendReq(SendMessageToWX.Req req);
}

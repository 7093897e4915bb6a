package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's WXWebpageObject, written for this project from the app's callers. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}

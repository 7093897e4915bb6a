package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's WXTextObject, written for this project from the app's callers. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}

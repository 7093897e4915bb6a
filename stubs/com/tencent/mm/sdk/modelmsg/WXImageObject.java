package com.tencent.mm.sdk.modelmsg;

/** Stand-in for the WeChat SDK's WXImageObject, written for this project from the app's callers. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}

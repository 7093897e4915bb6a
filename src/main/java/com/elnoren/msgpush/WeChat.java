/*
 * Sends URL, image and text shares to WeChat through the WeChat open SDK. Each static share method
 * first creates the single WeChat instance if none exists; the constructor builds an IWXAPI and
 * registers WX_APPID. The method then wraps the content in a WXMediaMessage, places it in a
 * SendMessageToWX.Req with a time-based transaction id, and sends it. flag picks the destination:
 * SHARE_TO_FRIEND goes to a chat session and any other value goes to the timeline.
 */
package com.elnoren.msgpush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeChat {

	private static WeChat weChatObject = null;
	public static final String WX_APPID = "YOUR_WX_APPID";
	public static int SHARE_TO_FRIEND = 0;
	public static int SHARE_TO_CIRCLE_OF_FRIENDS = 1;
	private Context context;
	private IWXAPI wxApi;

	public WeChat(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		// The API object is tied to the context of whichever caller created the singleton first;
		// later callers' contexts are not used for it.
		wxApi = WXAPIFactory.createWXAPI(context, WX_APPID);
		wxApi.registerApp(WX_APPID);
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregistration happens only when the instance is garbage-collected.
		wxApi.unregisterApp();
		super.finalize();
	}

	/**
	 *
	 * @param flag
	 *            0：分享给朋友，1：分享到朋友圈；
	 * @param id
	 *            缩略图
	 */
	public static void weChatShareURL(Context context, int flag, String title,
			String description, String url, int id) {

		// The drawable resource id is decoded into a Bitmap, which the Bitmap overload below uses
		// as the thumbnail.
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				id);
		weChatShareURL(context, flag, title,
				description, url, thumb);
	}
	public static void weChatShareURL(Context context, int flag, String title,
			String description, String url, Bitmap bmap) {

		if (weChatObject == null)
			weChatObject = new WeChat(context);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.setThumbImage(bmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the current time in milliseconds, as a decimal string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// flag 0 maps to WXSceneSession; 1 or any other value maps to WXSceneTimeline.
		req.scene = flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		weChatObject.wxApi.sendReq(req);
	}

	/**
	 *分享图片
	 * @param flag
	 *            0：分享给朋友，1：分享到朋友圈；
	 * @param imageFile
	 *            图片路径
	 * @param width
	 *            缩略图宽度
	 * @param height
	 *            缩略图高度
	 */
	public static void weChatShareImage(Context context, int flag,
			String title, String imgDescription, String imageFile, int width , int height) {

		if (weChatObject == null)
			weChatObject = new WeChat(context);
		
		WXImageObject imgObj = new WXImageObject();
		// The full image is passed to WeChat only by file path; only the thumbnail bytes are
		// embedded in the message.
		imgObj.setImagePath(imageFile);

		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imgObj;
		mediaMessage.description = imgDescription;
		mediaMessage.title = title;
		
		// Util.getPathBitmap produces the thumbnail at the given width and height, and it is
		// encoded as PNG. The quality value 100 has no effect on lossless PNG.
		Bitmap thumbBmp = Util.getPathBitmap(imageFile, width, height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		try {
			baos.flush();
			mediaMessage.thumbData = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If writing the thumbnail bytes fails, nothing is sent.
			return;
		}
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The "img" prefix sets image transactions apart from the purely numeric ids used by the
		// other share methods.
		req.transaction = "img" + String.valueOf(System.currentTimeMillis());
		req.message = mediaMessage;
		req.scene = flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;

		// 调用api接口发送数据到微信
		weChatObject.wxApi.sendReq(req);
	}

	public static void weChatShareText(Context context, int flag, String title,
			String description, String text) {

		if (weChatObject == null)
			weChatObject = new WeChat(context);
		// 初始化一个WXTextObject对象
		WXTextObject textobj = new WXTextObject();
		textobj.text = text;

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(textobj);
		msg.title = title;
		msg.description = description;
		// The thumbnail is loaded through the context stored by the first caller, not the context
		// passed to this call.
		Bitmap thumb = BitmapFactory.decodeResource(weChatObject.context.getResources(),R.drawable.icon);
		msg.setThumbImage(thumb);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;

		// 调用api接口发送数据到微信
		weChatObject.wxApi.sendReq(req);
	}

}

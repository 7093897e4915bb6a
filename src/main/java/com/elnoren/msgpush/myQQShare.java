/*
 * Shares links and images to QQ and Qzone through the Tencent SDK, and shares text through the
 * system share sheet. On the first SDK share, mTencent is created from the application context and
 * then reused by later calls. Each SDK share passes a parameter Bundle and a new QQBaseUiListener,
 * which only logs the outcome. sysQQShareText does not touch mTencent.
 */
package com.elnoren.msgpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

public class myQQShare {

	public static Tencent mTencent = null;
	private static String appid = "YOUR_QQ_APPID";
	
	public static void qqShareText(Activity activity, String title, String descrition, String url, String imageUrl)
	{
		if(mTencent==null)
		{
			mTencent = Tencent.createInstance(appid, activity.getApplicationContext());
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", descrition);
		params.putString("targetUrl", url);
		params.putString("imageUrl",imageUrl);
		params.putString("appName", "妮管家" + appid);
		mTencent.shareToQQ(activity, params, new QQBaseUiListener());
	}
	
	public static void qqShareImage(Activity activity,  String imageUrl)
	{
		if(mTencent==null)
		{
			mTencent = Tencent.createInstance(appid, activity.getApplicationContext());
		}
		Bundle params = new Bundle();
		params.putString("imageLocalUrl", imageUrl);
		params.putString("appName", "妮管家" + appid);
		params.putInt("req_type", 5);
		params.putInt("cflag", 2); 
		mTencent.shareToQQ(activity, params, new QQBaseUiListener());
	}
	
	public static void sysQQShareText(Context context, String subject , String text)
	{
		String mimeType = "text/plain";

		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType(mimeType);
		// The method lists every activity that accepts ACTION_SEND with text/plain; if there are
		// none, it returns without showing anything.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(it, 0);
		Intent targeted = null;
		if (!resInfo.isEmpty())
		{
			// targeted is built before the loop, so the chooser still opens when no QQ activity
			// matches, but then without the text extra or a target package.
			targeted = new Intent(Intent.ACTION_SEND);
			targeted.setType(mimeType);
			for (ResolveInfo info : resInfo)
			{
				ActivityInfo ai = info.activityInfo;
				Log.e("packageName", ai.packageName);
				Log.e("name", ai.name);
				// The first activity whose package and class names contain these substrings wins,
				// and the loop stops there.
				if(ai.packageName.contains("com.tencent.mobileqq") 
						&& ai.name.contains("com.tencent.mobileqq.activity.JumpActivity"))
				{
					targeted.putExtra(Intent.EXTRA_TEXT, text);
					targeted.setPackage(ai.packageName);
					targeted.setClassName(ai.packageName, ai.name);
					break ;
				}
			}
			if(targeted != null)
			{
				// subject becomes only the chooser's title; it is not added as EXTRA_SUBJECT.
				context.startActivity(Intent.createChooser(targeted, subject));
			}
		}

	}
	/**
	 * QQ空间分享
	 */
	public static void qqQzoneShare(Activity activity , String title, String descrition, String url, String imageUrl)
	{
		if(mTencent==null)
		{
			mTencent = Tencent.createInstance(appid, activity.getApplicationContext());
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", descrition);
		params.putString("targetUrl", url);
		ArrayList<String> imgList = new ArrayList<String>();
		imgList.add(imageUrl);
		// Qzone expects the image URL as a list, so the single URL is wrapped in a one-element
		// ArrayList.
		params.putStringArrayList("imageUrl", imgList);// 图片链接
		params.putInt("cflag", 1);
		mTencent.shareToQzone(activity, params, new QQBaseUiListener());
	}

}

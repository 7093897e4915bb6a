/*
 * Previews and sends a message, optionally followed by a link, through one of six channels chosen
 * by the style extra: two WeChat share modes, QQ share, WeChat text, system QQ text and SMS.
 * onCreate reads the extras and sets up the title, icon, editable text and link row. Pressing send
 * runs doSend with the edited text and then closes the screen. SMS goes through SmsManager with
 * receivers for sent and delivered notices. The QQ share first writes a JPEG copy of the share
 * image to the disk cache.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.msgpush.WeChat;
import com.elnoren.msgpush.myQQShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.utils.Utils;

public class BirthDayUrlActivity extends Activity implements View.OnClickListener {
	/**
	 * Style codes start at 1. resid and titleText are indexed with style - 1, so their entries
	 * follow this order.
	 */
	public static final int SEND_WEIXIN = 1;	//朋友
	public static final int SEND_FRIENDS = 2;	//朋友圈
	public static final int SEND_QQ = 3;	//QQ
	public static final int SEND_WEIXIN2 = 4;	//微信
	public static final int SEND_QQ2 = 5;	//系统QQ
	public static final int SEND_SMS = 6; //短信
	private int[] resid = {R.drawable.weixin,	R.drawable.friends,	R.drawable.qq,	R.drawable.weixin,	R.drawable.qq,	R.drawable.message};
	private String[] titleText = {"微信","朋友圈","QQ","微信","QQ","短信"};
	private TextView tvTitle,tvUrl;
	private EditText edtContent;	
	
	//参数
	private int style = 1;
	private String mobile , text ,url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_birth_day_url);
		
		style = getIntent().getIntExtra("style", 1);
		mobile = getIntent().getStringExtra("mobile");
		text = getIntent().getStringExtra("text");
		url = getIntent().getStringExtra("url");
		// A missing url becomes an empty string, so the messages built in doSend add nothing
		// instead of the text null.
		if (TextUtils.isEmpty(url)) {
			url="";
		}
		// Clamping keeps style - 1 a valid index into both arrays; for example, style 0 or 9
		// becomes 1, the WeChat friend share.
		if (style > 6 || style < 1) {
			style =1;
		}
		
		initObject();
	}
	

	@Override
	protected void onDestroy() {
		tvTitle = null;
		tvUrl = null;
		edtContent = null;
		resid = null;
		titleText = null;
		mobile = null;
		text = null;
		url = null;
		super.onDestroy();
	}
	
	private void initObject() {

		//设置标题
		tvTitle = (TextView)findViewById(R.id.birthdayurl_tvtitle);
		tvTitle.setText(titleText[style-1] + "消息");
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resid[style -1]), null, null, null);
		
		edtContent = (EditText)findViewById(R.id.birthdayurl_edtcontent);
		edtContent.setText(text);
		
		tvUrl = (TextView)findViewById(R.id.birthdayurl_tvurl);
		tvUrl.setText("询问链接:" + url);
		if (TextUtils.isEmpty(url)) {
			tvUrl.setVisibility(View.GONE);
		}
		
		findViewById(R.id.birthdayurl_tvchangecontent).setOnClickListener(this);
		findViewById(R.id.birthdayurl_btncancel).setOnClickListener(this);
		findViewById(R.id.birthdayurl_btnsend).setOnClickListener(this);

	}
	
	private void changeText() {
		
	}
	
	private void sendSms(String phoneNo, String msg){
	    //处理返回的发送状态
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	    Intent sentIntent = new Intent(SENT_SMS_ACTION);
	    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
	      sentIntent, 0);

	    // The receiver is registered on the application context, so it stays registered after this
	    // activity finishes, which happens right after doSend returns.
	    getApplicationContext().registerReceiver(new BroadcastReceiver() {

	      @Override
	      public void onReceive(Context context, Intent intent) {
	        context.unregisterReceiver(this);
	        // Only RESULT_OK produces a toast; other result codes are ignored.
	        switch (getResultCode()) {
	        case Activity.RESULT_OK:
	          Toast.makeText(context, "短信已发送", Toast.LENGTH_SHORT)
	            .show();
	          break;
	        default:
	          break;
	        }
	      }
	    }, new IntentFilter(SENT_SMS_ACTION));
	    // register the Broadcast Receivers 处理短信送达后的提示信息
	    String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	    Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
	    PendingIntent deliverPI = PendingIntent.getBroadcast(
	      this, 0, deliverIntent, 0);
	    getApplicationContext().registerReceiver(new BroadcastReceiver() {

	      @Override
	      public void onReceive(Context context, Intent intent) {
	        context.unregisterReceiver(this);
	        Toast.makeText(context, "短信已送达", Toast.LENGTH_SHORT)
	          .show();
	      }
	    }, new IntentFilter(DELIVERED_SMS_ACTION));
	    // Create the SMS ,发送短信
	    SmsManager smsManager = SmsManager.getDefault();
	    // divideMessage splits text longer than one SMS. Every part reuses the same sent and
	    // delivery intents; each receiver shows its toast for the first one and unregisters.
	    List<String> divideContents = smsManager.divideMessage(msg);
	    for (String text : divideContents) {
	        smsManager.sendTextMessage(phoneNo, null, text, sentPI, deliverPI);
	    }
	}

	/**
	 * Reads the edited field, not the original extra, so the user's changes are what get sent. The
	 * URL shares get the link separately, while the plain-text channels append it to the text, and
	 * SMS puts a tab between them.
	 */
	private void doSend() {
		String title = getResources().getString(R.string.app_name);
		String text = edtContent.getText().toString();
		
		switch (style) {
		case SEND_WEIXIN:
			WeChat.weChatShareURL(this, WeChat.SHARE_TO_FRIEND, "", text, 
					url,R.drawable.share_img);
			break;
		case SEND_FRIENDS:
			WeChat.weChatShareURL(this, WeChat.SHARE_TO_CIRCLE_OF_FRIENDS, text, text, 
					url,R.drawable.share_img);

			break;
		case SEND_QQ:
			// The QQ share takes an image file path, so the drawable is written to a temporary
			// JPEG first.
			String imageFile = getTempImageFile(R.drawable.share_img);
			myQQShare.qqShareText(this, title, text, 
					url ,imageFile);
			break;
		case SEND_WEIXIN2:
			WeChat.weChatShareText(this, WeChat.SHARE_TO_FRIEND, title, text, text + url);
			break;
		case SEND_QQ2:
			myQQShare.sysQQShareText(this, title, text + url);
			break;
		case SEND_SMS:
			sendSms(mobile,text+"\t" + url);
			break;
		default:
			break;
		}
	}
	
	//生成jpg临时图片，用于分享
	private String getTempImageFile(int resid) {
		// A random UUID names the file, so each share writes a new file in the disk cache
		// directory.
		String tempImage = Utils.getDiskCacheDir(this,UUID.randomUUID().toString()).getAbsolutePath();
		if (tempImage != null) {
			tempImage = tempImage + ".jpg";
			File imagefile = new File(tempImage);
			try {
				// The bitmap is written at JPEG quality 100. On an IOException the trace is
				// printed and the path is still returned.
				FileOutputStream fos = new FileOutputStream(imagefile);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resid);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tempImage;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthdayurl_tvchangecontent:
			changeText();
			break;
		case R.id.birthdayurl_btnsend:
			// finish runs straight after doSend, so any outcome is reported by the share apps or
			// the SMS receivers, not by this screen.
			doSend();
			finish();
			break;
		case R.id.birthdayurl_btncancel:
			finish();
			break;
		default:
			break;

		}
	}
}

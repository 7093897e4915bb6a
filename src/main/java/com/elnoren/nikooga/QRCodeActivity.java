/*
 * Shows the current user's invitation code beside two QR codes, and lets the user copy the code or
 * share one combined image. One QR code holds a download address built from the API host and the
 * channel id. The other holds a fixed store address. onCreate looks up the views first, then
 * createQrCode renders both codes into them and composes share_bmp once. Each share pick in
 * doShare scales that image, writes it to the external cache and passes the file path to the
 * chosen share helper.
 */
package com.elnoren.nikooga;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.QRCode;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.loader.HRActivity;
import com.elnoren.msgpush.WeChat;
import com.elnoren.msgpush.myQQShare;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class QRCodeActivity extends HRActivity
{
	private Button btnback;
	private TextView tvCode;
	private TextView tvCopy;
	private ImageView ivios,ivandroid;
	/**
	 * Fixed store address encoded into the iOS code; unlike the Android address it does not vary
	 * by channel.
	 */
	private String uri_ios="https://itunes.apple.com/cn/app/ni-guan-jia/id1032610119?mt=8";
	/**
	 * Composite built once in createQrCode and reused for every share, so later changes to the
	 * invite code are not reflected until the activity is recreated.
	 */
	private Bitmap share_bmp;
	/**
	 * Path of the last written share file, or null after a failed write; bmpSaveToFile both sets
	 * it and returns it.
	 */
	private String share_uri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		
		// Must run before createQrCode, which sets bitmaps on ivandroid and ivios.
		initObject();
		try
		{
			createQrCode();
		}
		catch (WriterException e)
		{
			e.printStackTrace();
		}
	}
	
	private void initObject()
	{
		btnback=(Button)findViewById(R.id.qrcode_btnback);
		btnback.setOnClickListener(this);
		tvCode=(TextView)findViewById(R.id.qrcode_tvcode);
		tvCode.setText(getCurrentUser().invCode);
		tvCopy=(TextView)findViewById(R.id.qrcode_tvcopy);
		tvCopy.setOnClickListener(this);
		
		ivios = (ImageView) findViewById(R.id.qrcode_ivios);
		ivandroid = (ImageView) findViewById(R.id.qrcode_ivandroid);
		findViewById(R.id.qrcode_ivshare).setOnClickListener(this);
	}
	
	private void createQrCode() throws WriterException
	{
		QRCode qrcode = new QRCode();
		String channel=Util.getChannelId(this);
		// The underscore is added only when a channel exists, so no channel gives
		// ".../nikooga.apk" and channel "abc" gives ".../nikooga_abc.apk".
		if(!TextUtils.isEmpty(channel))
			channel="_"+channel;
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon);
		String android_url=Consts.HttpHostName+"/nikooga"+channel+".apk";
		
		// Both codes are 400x400, which getQRCodeImage's fixed offsets assume.
		Bitmap android_bmp=qrcode.cretaeBitmap(android_url, icon, 400, 400, 40);
		Bitmap ios_bmp=qrcode.cretaeBitmap(uri_ios, icon, 400, 400, 40);
		ivandroid.setImageBitmap(android_bmp);
		ivios.setImageBitmap(ios_bmp);
		share_bmp=getQRCodeImage(ios_bmp, android_bmp);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.qrcode_btnback:
				finish();
				break;
			case R.id.qrcode_ivshare:
				doShare();
				break;
			case R.id.qrcode_tvcopy:
				ClipboardManager c=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				// Copies the text shown in tvCode, which initObject set to the invite code.
				c.setPrimaryClip(ClipData.newPlainText(null, tvCode.getText()));
				myToast.showToast(this, "已经复制到剪切板", 1000);
				break;
			default:
				break;
		}
	}
	
	private void doShare()
	{
		List<AskDlgItem> items=new ArrayList<AskDlgItem>();
		items.add(new AskDlgItem("分享给微信好友", R.drawable.weixin));
		items.add(new AskDlgItem("分享到微信朋友圈", R.drawable.friends));
		items.add(new AskDlgItem("分享给QQ好友", R.drawable.qq));
		// Item positions 0, 1 and 2 match the switch cases in onItemClick, so the order of the
		// adds above must not change.
		final AskDialog mDlg=new AskDialog(this, items, 0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mDlg.dismiss();
				// The file is written again on every pick, replacing the one at the same path.
				share_uri=bmpSaveToFile(share_bmp);
				if(share_uri==null)
				{
					myToast.showToast(QRCodeActivity.this, "分享失败", 1500);
					return;
				}
				switch (position)
				{
					case 0:
						WeChat.weChatShareImage(QRCodeActivity.this, WeChat.SHARE_TO_FRIEND, "妮管家", "", share_uri, 270, 210);
						break;
					case 1:
						WeChat.weChatShareImage(QRCodeActivity.this, WeChat.SHARE_TO_CIRCLE_OF_FRIENDS, "妮管家", "", share_uri,270,210);
						break;
					case 2:
						myQQShare.qqShareImage(QRCodeActivity.this, share_uri);
						break;
				}
			}
		});
		mDlg.show();
	}
	
	/**
	 * Lays out a 900x700 white image: title centred at baseline 60, platform labels centred in
	 * each half at 140, QR codes at x=25 and x=475 from y=180, invite code centred at 660. With
	 * 400-pixel codes the iOS one spans 25–425 and the Android one 475–875, leaving 25-pixel
	 * margins, and both end at y=580, above the invite line.
	 */
	private Bitmap getQRCodeImage(Bitmap iosbmp,Bitmap androidbmp)
	{
		int codeWidth=900;
		int codeHeight=700;
		int halfWidth=codeWidth/2;
		Bitmap bmp = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bmp);
		Paint paint=new Paint();
		
		paint.setTextSize(45);
		paint.setColor(Color.WHITE);
		Rect rect=new Rect();
		// Paint is still white here, so this fills the otherwise transparent ARGB_8888 bitmap as
		// background.
		canvas.drawRect(0, 0, codeWidth, codeHeight, paint);
		
		//ios二维码
		canvas.drawBitmap(iosbmp, 25, 180, paint);
		
		//添加的标题
		paint.setColor(Color.BLACK);
		String title = "下载妮管家app请扫描二维码";
		paint.getTextBounds(title, 0, title.length(), rect);
		// Centring: x = (900 − text width) / 2, so a 500-pixel title starts at 200; y is the text
		// baseline.
		canvas.drawText(title, (codeWidth - rect.width()) / 2, 60, paint);
		
		//添加ios文字
		paint.setColor(Color.GRAY);
		String ios_str = "ios（苹果）";
		paint.getTextBounds(ios_str, 0, ios_str.length(), rect);
		canvas.drawText(ios_str, (halfWidth - rect.width()) / 2, 140, paint);
		
		//添加android文字
		String and_str = "android（安卓）";
		paint.getTextBounds(and_str, 0, and_str.length(), rect);
		// Centred in the right half: (450 − width) / 2 + 450.
		canvas.drawText(and_str, (halfWidth - rect.width()) / 2+halfWidth , 140, paint);
		
		//android二维码
		canvas.drawBitmap(androidbmp, 475, 180, paint);
		
		//添加邀请码
		paint.setTextSize(40);
		String code_str = "邀请码\t"+getCurrentUser().invCode;
		paint.getTextBounds(code_str, 0, code_str.length(), rect);
		canvas.drawText(code_str, (codeWidth - rect.width()) / 2, 660, paint);
		
		return bmp;
	}

	/**
	 * Returns null when the image cannot be written (no external storage, or a write error).
	 */
	private String bmpSaveToFile(Bitmap bmp)
	{
		if(getExternalCacheDir()==null)
			return null;
		// 450x350 is half of 900x700, keeping the same 9:7 proportion for the shared file.
		bmp = ThumbnailUtils.extractThumbnail(bmp, 450, 350);
		File dir=new File(getExternalCacheDir().toString());
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		// A fixed file name, so each share overwrites the previous image instead of adding files.
		share_uri=getExternalCacheDir().toString()+File.separator+"share_qrcode.jpg";
		File f=new File(share_uri);
		if(f!=null)
		{
			FileOutputStream out = null;
			try 
			{
				out = new FileOutputStream(f);
				// A failed compress nulls the path, but the stream is still flushed and closed.
				if(!bmp.compress(Bitmap.CompressFormat.JPEG, 70, out))
					share_uri = null;
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				// On a write error the stream is closed and no path is returned.
				e.printStackTrace();
				share_uri = null;
				try { if (out != null) out.close(); } catch (Exception e1) {}
			}
		}
		bmp.recycle();
		return share_uri;
	}
}

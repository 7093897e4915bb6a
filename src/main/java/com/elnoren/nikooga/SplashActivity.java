/*
 * Runs the app's start-up sequence. On first run it shows a full-screen pager of welcome images
 * from assets, and the last page has a start button. On later runs it shows a progress bar
 * straight away. Both paths update the local database, then either check for an app update through
 * UpdateManager or go straight to Go(); the "autoCheckUpdate" preference decides which and
 * defaults to true. updateCallback turns the update check and download events into dialogs, and
 * mDialog and updateManager are shared between it and Download(). Go() logs in with LoginTask and
 * then opens either RemindActivity or the login screen.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DES;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.UpdateManager;
import com.elnoren.customclass.Util;
import com.elnoren.dialog.MessageDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends Activity {
	private HackyViewPager mPager;
	private List<ImageView> imageViews=new ArrayList<ImageView>();
	private String mImages[];
	private ProgressDialog mDialog;
	private UpdateManager updateManager;
	/**
	 * Back is passed to the default handling while this is set; otherwise onKeyDown swallows it.
	 */
	private boolean showWelcome=true;
	@Override
	protected void onPause() {
		// Paired with the onResume call so the push library sees the period in which this activity
		// is visible.
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		mDialog=null;
		updateManager=null;
		updateCallback=null;
		mPager=null;
		imageViews=null;
		mImages=null;
		super.onDestroy();
	}

	/**
	 * Receives UpdateManager events: first the check result, then download progress followed by
	 * completion or cancellation.
	 */
	UpdateManager.UpdateCallback updateCallback=new UpdateManager.UpdateCallback() {
		@Override
		public void downloadProgressChanged(int progress) {
			// Progress can arrive when the dialog has not been created or has already been
			// dismissed, so it is only updated while showing.
			if(mDialog!=null&&mDialog.isShowing())
			mDialog.setProgress(progress);
		}
		
		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if(mDialog!=null&&mDialog.isShowing())
			mDialog.dismiss();
			// A successful download is handed to updateManager.update(); Go() is not called on
			// this path.
			if(sucess)
			{
				updateManager.update();
			}else
			{
				// On failure the user chooses between retrying the download and continuing to
				// login without it.
				MessageDialog.showMessage(SplashActivity.this, getText(R.string.dialog_error_title).toString(), getText(R.string.dialog_downfailed_msg).toString(), getText(R.string.dialog_downfailed_btndown).toString(), getText(R.string.dialog_downfailed_btnnext).toString(), new MessageDialog.MessageDialogCallback() {

					@Override
					public void onResult(boolean result) {
						if(result)
							Download();
						else Go();
			
					}
				});
			}
		}
		
		@Override
		public void downloadCanceled() {
			// Cancelling the download closes the splash without attempting login.
			SplashActivity.this.finish();
		}
		
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence verName,CharSequence updateInfo) {
			// When an optional update is offered, the message shows the version name, and the
			// "更新内容" block is added only when updateInfo is non-empty.
			if(hasUpdate)
			{
				// A mandatory update starts downloading without asking, so the user cannot skip to
				// Go().
				if(updateManager.getmustUpdate()){
					Download();
				}else
				MessageDialog.showMessage(SplashActivity.this, getText(R.string.dialog_update_title).toString(), getText(R.string.dialog_update_msg).toString()+verName+"\n"+(TextUtils.isEmpty(updateInfo)?"":"\n更新内容：\n"+updateInfo+"\n\n")+getText(R.string.dialog_update_msg2).toString(), getText(R.string.dialog_update_btnupdate).toString(), getText(R.string.dialog_update_btnnext).toString(), new MessageDialog.MessageDialogCallback() {
					@Override
					public void onResult(boolean result) {
						if(result)
							Download();
						else Go();
					}
				});
			}else
			{
				Go();
			}
		}
		private void Download() {
			// A new 0–100 horizontal dialog is built on each call, so a retry replaces mDialog. It
			// must be showing before downloadPackage() so that progress callbacks have a target.
			mDialog=new ProgressDialog(SplashActivity.this);
			mDialog.setMessage(getText(R.string.dialog_downloading_msg));
			mDialog.setIndeterminate(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(100);
            mDialog.setProgress(0);
            // Stops a tap outside the dialog from hiding the download progress.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            updateManager.downloadPackage();
		}
	};
		
		
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isStop=false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(showWelcome)
			{
				isStop = super.onKeyDown(keyCode, event);
				break;
			}
			isStop=true;
			break;
		default:
			isStop = super.onKeyDown(keyCode, event);
			break;
		}
		return isStop;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // The window features must be requested before setContentView, because Android rejects
		 // requestWindowFeature once content is set.
		 if(Util.isFirstRun(this)){
			 requestWindowFeature(Window.FEATURE_NO_TITLE);
			 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 }
		setContentView(R.layout.activity_splash);
		if(Util.isFirstRun(this))
		{
			initWelcomView();			
		}
		else{
			 // Runs the same database and update-check sequence as the welcome page's start
			 // button.
			 ProgressBar pb=(ProgressBar) findViewById(R.id.Splash_pb);
			 pb.setActivated(true);
			 DbUpdateManager dbUpdateManager=new DbUpdateManager(this, Consts.databaseName,Util.getUserDataBase(this));
			 dbUpdateManager.checkAndUpdateDatabase();
			if(MySharedPreferences.getInstance(this).getBoolean("autoCheckUpdate", true))
			{
				updateManager = new UpdateManager(this,updateCallback);
				updateManager.checkUpdate();
			}
			else
				Go();
		}
	
	}

	/**
	 * 初始化点
	 */
	private void initDots() {
		ViewGroup contentView = (ViewGroup) findViewById(R.id.welcome_dots);
		// One dot per page, with only the first enabled; onPageSelected later moves the enabled
		// state to the current page.
		for (int i = 0; i < mImages.length; i++) {
			ImageView iv = new ImageView(this);
		    // Size is given in pixels, 18×18.
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(18, 18);
		    iv.setLayoutParams(params);
		    iv.setPadding(2, 2, 2, 2);
		    iv.setImageResource(R.drawable.selector_littlecircle);//设置图片
		    iv.setEnabled(i==0);
			contentView.addView(iv);
		}
	}
	
	/**
	 * 初始化欢迎页面
	 */
	private void initWelcomView() {
		mPager=(HackyViewPager) findViewById(R.id.welcome_pager);
		mPager.setCanScroll(true);
		try {
			// With four asset files, three plain ImageViews are preallocated for positions 0–2,
			// and position 3 becomes the inflated start page. An empty folder gives a loop bound
			// of -1, so no views are created and the count is 0.
			mImages=getAssets().list("images/welcome");
			for(int i=0;i<mImages.length-1;i++){
				ImageView iv=new ImageView(this);
				imageViews.add(iv);
			}
			mPager.setAdapter(new WelcomePagerAdapter());
			initDots();
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// 得到所有contentview,对其进行遍历
					ViewGroup contentView = (ViewGroup) findViewById(R.id.welcome_dots);
					// Dot indexes match page positions because initDots adds one dot per image.
					for (int i = 0; i < contentView.getChildCount(); i++) {
						contentView.getChildAt(i).setEnabled(i == position);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		} catch (IOException e) {
			// If the asset folder cannot be listed, the pager is left without an adapter and no
			// dots are added.
			e.printStackTrace();
		}	
		
	}

	/**
	 * 欢迎页面适配器
	 */
	private class WelcomePagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mImages.length;
		}
		
		@Override
		public boolean isViewFromObject(View v, Object o) {
			// Each page's own view serves as its key object.
			return v==o;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			// Earlier pages reuse the preallocated ImageViews, and their bitmap is decoded again
			// each time the page is instantiated. destroyItem only detaches the view from the
			// container.
			if(position<mImages.length-1){
				v=imageViews.get(position);
			((ImageView) v).setImageBitmap(loadBitmapFromAsset("images/welcome/"+mImages[position]));
			}else
			{
				v=View.inflate(SplashActivity.this, R.layout.welcomepage, null);
				ImageView iv=(ImageView) v.findViewById(R.id.welcome_page_ivimage);
				TextView tv=(TextView) v.findViewById(R.id.welcome_page_tvstart);
				final View progressLayout=v.findViewById(R.id.welcome_ll_pb);
				final ProgressBar pb=(ProgressBar) v.findViewById(R.id.welcome_pb);
				iv.setImageBitmap(loadBitmapFromAsset("images/welcome/"+mImages[position]));
				tv.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View view) {
						progressLayout.setVisibility(View.VISIBLE);
						pb.setActivated(true);
						// The start button runs the same steps as the non-first-run path in
						// onCreate.
						DbUpdateManager dbUpdateManager=new DbUpdateManager(SplashActivity.this, Consts.databaseName,Util.getUserDataBase(SplashActivity.this));
						dbUpdateManager.checkAndUpdateDatabase();
						if(MySharedPreferences.getInstance(SplashActivity.this).getBoolean("autoCheckUpdate", true))
						{
							updateManager = new UpdateManager(SplashActivity.this,updateCallback);
							updateManager.checkUpdate();
						}
						else
							Go();
					}
				});
			}
			container.addView(v);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private Bitmap loadBitmapFromAsset(String fileName){
		// Returns null when the asset cannot be opened.
		Bitmap bmp=null;
		try {
			InputStream is=getAssets().open(fileName);
			bmp=BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	private void Go(){
		boolean regtempUser=false;
		String userName;
		String passWord;
		// On first run, a stored employee id sends the user to the login screen. Otherwise a
		// temporary user is registered, named with the IMEI followed by a 14-digit local
		// timestamp.
		if(Util.isFirstRun(this)){
			if(!TextUtils.isEmpty(Util.getEmployeeId(this)))
			{
				showlogin();
				return;
			}
			regtempUser=true;
			userName = Util.getphoneIMEI(this)+new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault()).format(System.currentTimeMillis());
			passWord = Consts.DefaultPassWord;
		}
		else {
			SharedPreferences sp = MySharedPreferences.getInstance(this);
			userName = sp.getString("userName", "");
			passWord = sp.getString("authorization", "");
			// The saved password is stored DES-encrypted; its key joins two constants, and an
			// empty value is left undecrypted.
			if(!passWord.isEmpty())
			{
				passWord = DES.getInstance(this).DecrypString(Consts.SharedPreferencesName+Consts.databaseName, passWord);
			}
			// With no saved user name there is nothing to log in with, so the login screen is
			// opened.
			if (TextUtils.isEmpty(userName)) {
				showlogin();
				return;
			}
		}
		// LoginTask receives the temporary-user flag and the pair {userName, passWord}. Success
		// opens RemindActivity and failure opens the login screen, and both finish the splash.
		new LoginTask(SplashActivity.this,regtempUser, new LoginTask.ResultCallback() {
			@Override
			public void onCompleted(Boolean sucess, String errorMsg) {
				if (sucess) {
						showMain();
				} else {
					showlogin();
				}
			}
		}).execute(new String[]{userName, passWord });

	}


	/*
	 * 登陆页面
	 */
	private void showlogin() {
			Util.showLoginView(this,LoginActivity.SPLASH);
			// Finishing keeps the splash out of the back stack.
			SplashActivity.this.finish();
	}

	/*
	 * 转到RemindActivity
	 */
	private void showMain() {
		Intent intent = new Intent(this, RemindActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}
}

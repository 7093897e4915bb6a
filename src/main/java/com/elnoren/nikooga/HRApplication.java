/*
 * Keeps a static reference to the running Application and installs a default uncaught-exception
 * handler that logs the message, relaunches the app and kills the current process.
 */
package com.elnoren.nikooga;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HRApplication extends Application {
	
	/**
	 * Set in onCreate; getApp returns null before that runs.
	 */
	private static HRApplication mApp;
	
	public void onCreate() {
		super.onCreate();
		mApp=this;
		Thread.setDefaultUncaughtExceptionHandler(restartHandler); // 程序崩溃时触发线程  
	}
	
	public static HRApplication getApp(){
		return mApp;
	}
	
	private Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {  
        public void uncaughtException(Thread thread, Throwable ex) {  
            Log.e("UncaughtExceptionHandler", String.valueOf(ex.getMessage()));
            restartApp(); // 重新启动程序  
            
        }  
    };
    private void restartApp() {
    	Context ctx=getApplicationContext();
        // Launches this package's own entry activity with CLEAR_TOP, then kills the crashed
        // process so it doesn't keep running.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());  
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        ctx.startActivity(i);  
        android.os.Process.killProcess(android.os.Process.myPid()); // 结束进程  
    }

}

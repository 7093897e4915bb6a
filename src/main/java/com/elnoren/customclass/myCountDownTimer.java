/*
 * Wraps CountDownTimer so its ticks and finish are forwarded to a callback that can be swapped
 * while running. getCountTimer keeps one shared static timer: the duration and interval apply only
 * when it is first created, e.g. a later call asking for 30000 ms reuses the old timer and only
 * replaces its callback.
 */
package com.elnoren.customclass;

import android.os.CountDownTimer;

public class myCountDownTimer extends CountDownTimer {
	private String param;
	private myCountDownTimerCallback callback;
	public static myCountDownTimer countTimer= null;

	public static myCountDownTimer getCountTimer(long millisInFuture, long countDownInterval, myCountDownTimerCallback cb)
	{
		if(countTimer==null)
			countTimer= new myCountDownTimer(millisInFuture, countDownInterval);
		countTimer.callback= cb;
		return countTimer;
	}
	
	public void setCallBack(myCountDownTimerCallback cb)
	{
		callback= cb;
	}
	
	public myCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	@Override
	public void onFinish() {
		// A null callback makes ticks and finish no-ops instead of failing.
		if (callback != null)
			callback.onFinish();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (callback != null)
			callback.onTick(millisUntilFinished);
	}

	public interface myCountDownTimerCallback {
		public void onFinish();

		public void onTick(long millisUntilFinished);
	}
}

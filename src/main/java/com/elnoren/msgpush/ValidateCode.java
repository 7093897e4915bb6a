/*
 * Requests text or voice verification codes through SMSSDK, always with country code "86", and
 * reports the results with toasts. The constructor registers an SMSSDK event handler that
 * repackages each callback as a Message for an Android Handler. That Handler is bound to the
 * looper of the thread that built the object. getObject keeps one shared instance built on the
 * application context. A successful text-code request starts a 60-second countdown with 1-second
 * ticks; its callback is set by setCallBack and cleared by cancelTimer.
 */
package com.elnoren.msgpush;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.elnoren.customclass.myCountDownTimer;
import com.elnoren.customclass.myToast;

public class ValidateCode {
	public static ValidateCode mValidateCode = null;
	private myCountDownTimer countTimer;
	public ValidateCode(Context context) {
		this.context = context;
		// The handler must exist before any SDK callback arrives, because afterEvent posts
		// straight to it.
		initHandler();
		// 初始化短信SDK
		SMSSDK.initSDK(context, appkey, appSecret);

		EventHandler eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;// 事件类型
				msg.arg2 = result;// 返回结果
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};

		// 注册短信回调
		SMSSDK.registerEventHandler(eh);
		countTimer = new myCountDownTimer(60000, 1000);
	}
	
	private String appkey = "YOUR_SMSSDK_APPKEY";
	private String appSecret = "YOUR_SMSSDK_APPSECRET";
	private Context context;
	private Handler handler;

	/*
	 * event: Type的取值包含 SMSSDK.EVENT_GET_TEXT_VCODE 获取文本短信验证码
	 * SMSSDK.EVENT_GET_VOICE_VCODE 获取语音短信验证码 SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE
	 * 提交短信验证码
	 * SMSSDK.EVENT_GET_FRIENDS_IN_APP（废弃）获取注册用户列表，只包含国家代码为1且是已注册用户的号码。result:
	 * 是否执行正常。 -1表示执行成功，0表示执行失败。 data: 返回具体内容，当result为-1时，data类型取决于具体sdk接口，当result为0时，data类型为Throwable
	 */

	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int event = msg.arg1;
				int result = msg.arg2;
				// On success data depends on the SDK call; on failure it is a Throwable, which the
				// else branch relies on when casting.
				Object data = msg.obj;
				// result 判断是否执行正常
				if (result == SMSSDK.RESULT_COMPLETE) {
					//只获取验证码
					if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						// 获取验证码后启动计时器
						countTimer.start();
						// Only EVENT_GET_VERIFICATION_CODE starts the timer and shows this toast;
						// every other successful event is ignored.
						myToast.showToast(context, "验证码已发送", 10000);
					}

				} else {

					((Throwable) data).printStackTrace();
					// Any failed event, including a failed voice request, shows the same error
					// toast.
					myToast.showToast(context, "验证验证接口异常", 1500);
				}
			}
		};
	}

	public void getVerificationCode(String phoneNum) {
		myToast.showToast(context, "正在提交请求...", 2000);
		// Note the argument order: the country code comes first here, but second in
		// getVoiceVerifyCode.
		SMSSDK.getVerificationCode("86", phoneNum);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// This unregisters every SMSSDK event handler, not only the one registered by this
		// instance.
		SMSSDK.unregisterAllEventHandler();
		super.finalize();
	}

	public void getVoiceVerifyCode(String phoneNum) {
		// 获取语音验证码
		SMSSDK.getVoiceVerifyCode(phoneNum, "86");
	}

	public static ValidateCode getObject(Context context) {
		synchronized (ValidateCode.class) {
			// Lazy creation happens inside a lock on the class, so concurrent first calls build
			// only one instance. The application context keeps the singleton from holding an
			// activity.
			if (mValidateCode == null) {
				mValidateCode = new ValidateCode(context.getApplicationContext());
			}
			return mValidateCode;
		}
	}
	
	public void setCallBack(myCountDownTimer.myCountDownTimerCallback callback)
	{
		// This goes through the static mValidateCode rather than this, so getObject must already
		// have run.
		mValidateCode.countTimer.setCallBack(callback);
	}
	
	public void cancelTimer()
	{
		mValidateCode.countTimer.setCallBack(null);
		// The callback is cleared before cancelling, so no further ticks reach the old listener.
		mValidateCode.countTimer.cancel();
	}
}

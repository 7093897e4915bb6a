/*
 * The real SDK sends its requests to its SMS service and delivers the code to the phone by SMS or
 * voice call. This stub needs no account there: initSDK only keeps the key and secret, no request
 * ever sends them, and the code goes to the log instead of the phone.
 */
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import com.elnoren.customclass.Consts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the SMS verification-code SDK, written for this project from the app's callers. A code
 * request asks the project's stub server to issue a code for the phone (POST zone, phone to
 * HttpHostName2 + "/api/v1/sms/code/create", reply {"code":"..."}), logs the message the phone would
 * show (tag "SMSSDK") and reports the event to the registered handlers on a background thread.
 */
public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 8;
	public static final String CODE_PATH = "/api/v1/sms/code/create";

	public static String appKey, appSecret;
	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	public static void initSDK(Context context, String key, String secret) {
		appKey = key;
		appSecret = secret;
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String zone, String phone) {
		request(EVENT_GET_VERIFICATION_CODE, "SMS to ", zone, phone);
	}

	public static void getVoiceVerifyCode(String phone, String zone) {
		request(EVENT_GET_VOICE_VERIFICATION_CODE, "Voice call to ", zone, phone);
	}

	private static void request(final int event, final String how, final String zone, final String phone) {
		new Thread("SMSSDK") {
			public void run() {
				int result = RESULT_COMPLETE;
				Object data = null;
				try {
					String code = issueCode(zone, phone);
					Log.i("SMSSDK", how + phone + ": " + code);
				} catch (Throwable t) {
					result = 0;
					data = t;
				}
				for (EventHandler h : handlers)
					h.afterEvent(event, result, data);
			}
		}.start();
	}

	private static String issueCode(String zone, String phone) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Consts.HttpHostName2 + CODE_PATH).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String body = "zone=" + URLEncoder.encode(zone, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				bo.write(buf, 0, n);
			String text = bo.toString("UTF-8");
			if (status >= 400)
				throw new java.io.IOException("HTTP " + status + ": " + text);
			return new JSONObject(text).getString("code");
		} finally {
			conn.disconnect();
		}
	}
}

/*
 * Checks a remote JSON file for a newer app build, downloads the package file and installs it,
 * reporting each stage through an UpdateCallback. FinalHttp delivers results on its own callbacks,
 * which only store values in fields (hasNewVersion, newVersionName, verDescription, progress) and
 * post a message code to updateHandler; handleMessage then reads those fields and calls the
 * matching callback method. The usual order is checkUpdate, then downloadPackage, then update,
 * because update installs the file that downloadPackage writes to tempfolder. Cancel stops a
 * running download and reports the cancellation.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	public interface UpdateCallback {
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence curVersion, CharSequence newVersion);

		public void downloadProgressChanged(int progress);

		public void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		public void downloadCanceled();
	}

	private static final int UPDATE_CHECKCOMPLETED = 1;
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;

	private UpdateCallback callback;
	private Context ctx;
	private HttpHandler<File> handler;

	private String newVersionName;
	private String verDescription;
	private Boolean hasNewVersion;
	private String tempfolder;
	private int progress;
	private boolean mustUpdate= false;// 强制更新
	
	public boolean getmustUpdate()
	{
		return mustUpdate;
	}

	public UpdateManager(Context _ctx, UpdateCallback cb) {
		this.ctx = _ctx;
		this.callback = cb;
		// Both the download target and the install source use the parent of the cache directory,
		// so downloadPackage and update agree on the file path.
		tempfolder = ctx.getCacheDir().getParent();
		Util.getCurVersion(ctx);
	}

	/* 检查软件是否有更新版本 */
	public void checkUpdate() {
		// Reset first so a failed request or unparsable reply reports no update rather than a
		// result left over from an earlier check.
		hasNewVersion = false;
		FinalHttp fh = new FinalHttp();
		fh.get(Consts.UpdateVersionURL, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String str) {

				try {
					JSONObject json = new JSONObject(str.trim());
					int newVerCode = Integer.parseInt(json
							.getString("verCode"));
					newVersionName = json.getString("verName");
					verDescription = json.getString("verInfo");
					// All four keys are required; a missing key throws JSONException and the catch
					// below still reports completion, with the flag left false.
					mustUpdate = json.getBoolean("mustUpdate");// 是否强制更新
					
					// Only a strictly higher code counts, e.g. remote 12 against current 12 gives
					// no update.
					if (newVerCode > Consts.curVersionCode) {
						hasNewVersion = true;
					}
					updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
				} catch (JSONException e) {
					e.printStackTrace();
					updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.e("iori", "checkUpdate Error: " + t.getMessage());
				// A network failure is still reported as a completed check, so the caller always
				// sees hasNewVersion false in that case.
				updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
			}
		});
	}

	/* 只安装 */
	public void update() {
		Util.UpdateApk(ctx, tempfolder, Consts.ApkFileName);
	}

	/* 取消下载 */
	public void Cancel() {
		// handler is only set once downloadPackage has started, so before that only the cancel
		// message is sent.
		if (handler != null)
			handler.stop();
		updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
	}

	/* 下载最新安装包 */
	public void downloadPackage() {
		FinalHttp fh = new FinalHttp();
		AjaxCallBack<File> filecb = new AjaxCallBack<File>() {

			// Turns the byte counts into a percentage, e.g. 250 of 1000 gives 25; when the total
			// is 0 the previous progress is kept but the message is still sent.
			@Override
			public void onLoading(long count, long current) {
				if (count != 0)
					progress = (int) ((float) current / count * 100);
				Message msg = updateHandler
						.obtainMessage(UPDATE_DOWNLOADING);
				updateHandler.sendMessage(msg);
			}

			@Override
			public void onSuccess(File file) {
				// Marks the downloaded file executable if it is not already, before completion is
				// reported.
				if (!file.canExecute()) {
					Util.SetFileExecPermissions(file.toString());
				}
				updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Message msg = updateHandler.obtainMessage(
						UPDATE_DOWNLOAD_ERROR, t.getMessage());
				updateHandler.sendMessage(msg);
			}
		};

		String channelId = Util.getChannelId(ctx);
		// Builds the file name from the channel id, e.g. "abc" gives HttpHostName +
		// "/nikooga_abc.apk", while an empty id gives "/nikooga.apk".
		if (!TextUtils.isEmpty(channelId))
			channelId = "_" + channelId;
		String apkUrl= Consts.HttpHostName + "/nikooga" + channelId + ".apk";
		// Turns on onLoading reports with a rate of 500; without this the progress callback does
		// not fire.
		filecb.progress(true, 500);
		handler = fh.download(apkUrl, tempfolder
				+ "/" + Consts.ApkFileName, filecb);
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructed this
	 * UpdateManager, and every UpdateCallback method is invoked there.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CHECKCOMPLETED:
				callback.checkUpdateCompleted(hasNewVersion, newVersionName,
						verDescription);
				break;
			case UPDATE_DOWNLOADING:
				callback.downloadProgressChanged(progress);
				break;
			case UPDATE_DOWNLOAD_ERROR:
				// For a failed download the error text travels in msg.obj, taken from the
				// Throwable's message.
				callback.downloadCompleted(false, (CharSequence) msg.obj);
				break;
			case UPDATE_DOWNLOAD_COMPLETED:
				callback.downloadCompleted(true, "");
				break;
			case UPDATE_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
			}
		}
	};
}

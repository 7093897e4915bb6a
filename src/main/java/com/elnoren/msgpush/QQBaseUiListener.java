/*
 * Logs the outcome of a QQ SDK UI call: the response on completion, the error message on failure,
 * and nothing on cancel.
 */
package com.elnoren.msgpush;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQBaseUiListener implements IUiListener{
		@Override
		public void onComplete(Object response) {
			Log.e("iori", response.toString());
		}

		@Override
		public void onError(UiError e) {
			Log.e("QQBaseUiListener", e.errorMessage);
		}
		@Override
		public void onCancel() {
		}
	}

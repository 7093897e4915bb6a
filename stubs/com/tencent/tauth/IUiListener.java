package com.tencent.tauth;

/** Stand-in for the QQ SDK's share listener, written for this project from the app's callers. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}

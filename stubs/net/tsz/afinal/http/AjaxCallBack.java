package net.tsz.afinal.http;

/**
 * Stand-in replacement for the afinal library's AjaxCallBack, written for this project: the
 * callbacks of an asynchronous FinalHttp request, all called on the main thread. onSuccess gets
 * the reply body (a String, or the File of a download); onFailure gets the error, the HTTP status
 * (0 when there was no reply) and the reply body or error message.
 */
public abstract class AjaxCallBack<T> {
	private boolean progress = false;
	private int rate = 1000;

	/** Turns onLoading reports on or off; rate is the least time between two reports, in ms. */
	public AjaxCallBack<T> progress(boolean progress, int rate) {
		this.progress = progress;
		this.rate = rate;
		return this;
	}

	public boolean isProgress() {
		return progress;
	}

	public int getRate() {
		return rate;
	}

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}

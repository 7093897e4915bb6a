package net.tsz.afinal.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in replacement for the afinal library's AsyncTask, written for this project: doInBackground on a pool thread, then onPostExecute on the main thread. */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "afinal AsyncTask");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean cancelled;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		final Handler main = new Handler(Looper.getMainLooper());
		pool.execute(() -> {
			final Result r = doInBackground(params);
			main.post(() -> onPostExecute(r));
		});
		return this;
	}
}

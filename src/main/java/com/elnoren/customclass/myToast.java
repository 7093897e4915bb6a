package com.elnoren.customclass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short or long toast chosen from a duration in milliseconds; safe from any thread. */
public class myToast {
	public static void showToast(final Context ctx, final String text, final int durationMs) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showToast(ctx, text, durationMs);
				}
			});
			return;
		}
		Toast.makeText(ctx, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String text) {
		showToast(ctx, text, 2000);
	}
}

package net.tsz.afinal.utils;

import android.content.Context;

import java.io.File;

/** Stand-in replacement for the afinal library's Utils, written for this project. */
public class Utils {
	/** The path uniqueName in the app's external cache directory, or its internal one when there is none (not created). */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = context.getExternalCacheDir();
		return new File(dir != null ? dir : context.getCacheDir(), uniqueName);
	}
}

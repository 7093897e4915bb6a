package com.elnoren.customclass;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/** File sizes and the app's disk cache (where downloaded images are kept). */
public class FileHelper {
	// where the images are cached (afinal's Utils.getDiskCacheDir): the external cache, else the internal one
	public static File getDiskCacheDir(Context ctx) {
		File ext = ctx.getExternalCacheDir();
		return ext != null ? ext : ctx.getCacheDir();
	}

	public static long getDirSize(File f) {
		if (f == null || !f.exists())
			return 0;
		if (f.isFile())
			return f.length();
		long size = 0;
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				size += getDirSize(c);
		return size;
	}

	// removes everything inside dir (the dir itself stays)
	public static void deleteDir(File dir) {
		File[] list = dir == null ? null : dir.listFiles();
		if (list == null)
			return;
		for (File c : list) {
			if (c.isDirectory())
				deleteDir(c);
			c.delete();
		}
	}

	public static long getFileSize(String path) {
		File f = new File(path);
		return f.isFile() ? f.length() : 0;
	}

	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return size + "B";
		if (size < 1048576)
			return df.format(size / 1024.0) + "KB";
		if (size < 1073741824)
			return df.format(size / 1048576.0) + "MB";
		return df.format(size / 1073741824.0) + "GB";
	}
}

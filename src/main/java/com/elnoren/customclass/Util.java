package com.elnoren.customclass;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;

import com.elnoren.nikooga.LoginActivity;
import com.elnoren.nikooga.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/** The app's common helpers: URLs, user database name, versions, text, dates and images. */
public class Util {
	private static final int[] CONTACT_RES = { R.drawable.contact01, R.drawable.contact02, R.drawable.contact03,
			R.drawable.contact04, R.drawable.contact05, R.drawable.contact06, R.drawable.contact07, R.drawable.contact08,
			R.drawable.contact09, R.drawable.contact10, R.drawable.contact11, R.drawable.contact12, R.drawable.contact13,
			R.drawable.contact14, R.drawable.contact15, R.drawable.contact16, R.drawable.contact17, R.drawable.contact18,
			R.drawable.contact19, R.drawable.contact20, R.drawable.contact21, R.drawable.contact22, R.drawable.contact23,
			R.drawable.contact24, R.drawable.contact25, R.drawable.contact26, R.drawable.contact27, R.drawable.contact28,
			R.drawable.contact29, R.drawable.contact30 };

	public static String GetApiURL(String path) {
		return Consts.HttpHostName2 + Consts.ApiUrl + path;
	}

	// the main screen writes "isnikooga" on its first start
	public static boolean isFirstRun(Context ctx) {
		return !MySharedPreferences.getInstance(ctx).contains("isnikooga");
	}

	// one database per signed-in user (idStr of the last login)
	public static String getUserDataBase(Context ctx) {
		String id = MySharedPreferences.getInstance(ctx).getString("idStr", "");
		return TextUtils.isEmpty(id) ? "nikooga_user.db" : "nikooga_user_" + id + ".db";
	}

	// distribution channel: application meta-data "channel", "" when absent
	public static String getChannelId(Context ctx) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle md = ai.metaData;
			Object v = md == null ? null : md.get("channel");
			return v == null ? "" : v.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// staff channels are named "hrmy<employee id>"
	public static String getEmployeeId(Context ctx) {
		String ch = getChannelId(ctx);
		return ch.startsWith("hrmy") ? ch.substring(4) : "";
	}

	@SuppressWarnings("deprecation")
	public static String getphoneIMEI(Context ctx) {
		String id = null;
		try {
			id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (RuntimeException e) {
		}
		if (TextUtils.isEmpty(id))
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(id) ? "000000000000000" : id;
	}

	public static void showLoginView(Context ctx, int style) {
		if (style == LoginActivity.LOGOUT) // LOGOUT: forget the saved account
			User.clearUserInfo(ctx);
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.putExtra("style", style);
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public static int getCurAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static int getCurVersion(Context ctx) {
		Consts.curVersionCode = getCurAppVersion(ctx);
		return Consts.curVersionCode;
	}

	public static void UpdateApk(Context ctx, String folder, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(folder, fileName)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	// lets the package installer read the downloaded file
	public static void SetFileExecPermissions(String path) {
		File f = new File(path);
		f.setReadable(true, false);
		f.setExecutable(true, false);
	}

	public static boolean isMobileNO(String no) {
		return no != null && no.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isPassword(String pwd) {
		return pwd != null && pwd.matches("^[A-Za-z0-9]+$");
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("^\\d+$");
	}

	public static String maskMobileNo(String no) {
		if (no == null || no.length() < 7)
			return no;
		return no.substring(0, 3) + "****" + no.substring(no.length() - 4);
	}

	public static boolean hasNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context ctx, float px) {
		return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	// every occurrence of part in text gets the color and the size (dip), bold if asked
	public static CharSequence setStringStyle(String text, String part, boolean bold, String color, float size) {
		if (text == null)
			return "";
		SpannableString ss = new SpannableString(text);
		if (!TextUtils.isEmpty(part))
			for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
				style(ss, i, i + part.length(), bold, Color.parseColor(color), Math.round(size));
		return ss;
	}

	public static CharSequence setStringStyle(String text, int start, int end, boolean bold, String color, float size) {
		return setStringStyle(text, start, end, bold, Color.parseColor(color), Math.round(size));
	}

	public static CharSequence setStringStyle(String text, int start, int end, boolean bold, int color, int size) {
		SpannableString ss = new SpannableString(text);
		style(ss, start, end, bold, color, size);
		return ss;
	}

	private static void style(SpannableString ss, int s, int e, boolean bold, int color, int size) {
		ss.setSpan(new ForegroundColorSpan(color), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(size, true), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (bold)
			ss.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	// a smaller hint than the typed text
	public static void setEditHintfont(EditText edt) {
		CharSequence hint = edt.getHint();
		if (TextUtils.isEmpty(hint))
			return;
		SpannableString ss = new SpannableString(hint);
		ss.setSpan(new AbsoluteSizeSpan(14, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		edt.setHint(new SpannedString(ss));
	}

	// takes the focus so that no EditText gets it (and the keyboard) at start
	public static void setLinearLayoutFocus(View v) {
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
	}

	public static String intArrayToString(int[] a) {
		StringBuilder sb = new StringBuilder();
		if (a != null)
			for (int i = 0; i < a.length; i++)
				sb.append(i > 0 ? "," : "").append(a[i]);
		return sb.toString();
	}

	public static int[] strToIntArray(String s) {
		if (TextUtils.isEmpty(s))
			return new int[0];
		String[] parts = s.split(",");
		int[] a = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			a[i] = Integer.parseInt(parts[i].trim());
		return a;
	}

	public static List<Integer> intArrayToList(int[] a) {
		List<Integer> list = new ArrayList<Integer>();
		if (a != null)
			for (int v : a)
				list.add(v);
		return list;
	}

	public static String int2String(int value, int width) {
		return String.format(Locale.US, "%0" + width + "d", value);
	}

	public static void clearCalendarTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private static Calendar today() {
		Calendar c = Calendar.getInstance();
		clearCalendarTime(c);
		return c;
	}

	// weeks run Monday to Sunday
	public static Date getWeekStart() {
		Calendar c = today();
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return c.getTime();
	}

	public static Date getWeekEnd() {
		Calendar c = today();
		c.setTime(getWeekStart());
		c.add(Calendar.DATE, 6);
		return c.getTime();
	}

	public static Date getMonthStart() {
		Calendar c = today();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	// the month's last day (00:00)
	public static Date getMonthEnd() {
		Calendar c = today();
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	public static String friendly_time(Date d) {
		if (d == null)
			return "";
		long diff = (System.currentTimeMillis() - d.getTime()) / 60000;
		if (diff < 1)
			return "刚刚";
		if (diff < 60)
			return diff + "分钟前";
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		clearCalendarTime(c);
		int days = (int) Math.round((today().getTimeInMillis() - c.getTimeInMillis()) / 86400000.0);
		if (days <= 0)
			return (diff / 60) + "小时前";
		if (days == 1)
			return "昨天";
		if (days == 2)
			return "前天";
		if (days <= 10)
			return days + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(d);
	}

	// "yyyy-MM-dd HH:mm:ss"
	public static String friendly_time(String s) {
		try {
			return friendly_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s));
		} catch (ParseException e) {
			return s;
		}
	}

	// RFC 3339, e.g. 2015-06-01T08:30:00Z, 2015-06-01T08:30:00.123+08:00; null if unreadable
	public static Date parse3339(String s) {
		if (s == null)
			return null;
		String t = s.trim().replaceFirst("\\.\\d+", "");
		if (t.endsWith("Z") || t.endsWith("z"))
			t = t.substring(0, t.length() - 1) + "+00:00";
		t = t.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
		try {
			if (t.length() <= 10)
				return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(t);
			if (!t.matches(".*[+-]\\d\\d:\\d\\d$"))
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(t);
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(t);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String parse3339(String s, String pattern) {
		Date d = parse3339(s);
		return d == null ? s : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
	}

	public static boolean isRunningForeground(Context ctx, String className) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}

	// decodes the file scaled down to fit w x h
	public static Bitmap getPathBitmap(String path, int w, int h) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= w && opt.outHeight / (sample * 2) >= h)
			sample *= 2;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if (bmp == null || (bmp.getWidth() <= w && bmp.getHeight() <= h))
			return bmp;
		float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// the camera writes the photo to DCIM/fileName
	public static void takePhoto(Activity act, int requestCode, String fileName) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, fileName)));
		act.startActivityForResult(intent, requestCode);
	}

	public static void saveBitmap(Bitmap bmp, String path) {
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// keeps a picked contact portrait in the app's files until it is uploaded
	public static String saveImageToFile(Context ctx, Bitmap bmp) {
		String path = new File(ctx.getFilesDir(), "portrait_" + System.currentTimeMillis() + ".jpg").getPath();
		saveBitmap(bmp, path);
		return path;
	}

	public static byte[] compressByteArray(byte[] data) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(data);
			gz.close();
			return bos.toByteArray();
		} catch (IOException e) {
			return data;
		}
	}

	// built-in portraits 0..29
	public static int getContactResId(int idx) {
		return CONTACT_RES[Math.abs(idx) % CONTACT_RES.length];
	}

	// where a friend filled in the birthday (the source of the asking link)
	public static String getBirthdaySource(int source) {
		switch (source) {
		case 1:
			return "微信好友";
		case 2:
			return "朋友圈";
		case 3:
			return "QQ好友";
		case 6:
			return "短信";
		default:
			return "链接";
		}
	}
}

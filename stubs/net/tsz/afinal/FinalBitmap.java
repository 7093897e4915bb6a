/*
 * Reads each image again from the file, the disk cache or the network on every display call and
 * keeps no decoded bitmaps in memory, unlike afinal's FinalBitmap, which also holds a memory cache
 * of bitmaps.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.bitmap.core.BitmapDecoder;
import net.tsz.afinal.utils.Utils;

/**
 * Stand-in replacement for the afinal library's FinalBitmap, written for this project: shows an
 * image from an http(s) URL or a local file path in a view (ImageView bitmap, else background).
 * The loading image shows at once; the image is fetched and decoded on a pool thread and set on
 * the main thread, unless the view was given another URL meanwhile; on failure the failure image
 * shows. Downloaded bytes are kept in a disk cache (Utils.getDiskCacheDir(context, "afinalCache")).
 */
public class FinalBitmap {
	public interface DownloadCallback {
		void downloadCompleted(View imageView, Bitmap bitmap);
	}

	private static final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "FinalBitmap");
		t.setDaemon(true);
		return t;
	});
	/** The URI each view was last asked to show (main thread only). */
	private static final Map<View, String> pending = new WeakHashMap<View, String>();

	private final Context context;
	private final File cacheDir;
	private int loadingRes, failRes;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		cacheDir = Utils.getDiskCacheDir(this.context, "afinalCache");
	}

	/**
	 * Builds a new instance on every call, unlike afinal's create, which hands back one shared
	 * instance.
	 */
	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingRes = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		failRes = resId;
		return this;
	}

	public void display(View imageView, String uri) {
		display(imageView, uri, 0, 0, null, null, null);
	}

	public void display(View imageView, String uri, Bitmap loadingBitmap) {
		display(imageView, uri, 0, 0, loadingBitmap, null, null);
	}

	public void display(View imageView, String uri, Bitmap loadingBitmap, Bitmap loadfailBitmap) {
		display(imageView, uri, 0, 0, loadingBitmap, loadfailBitmap, null);
	}

	public void display(View imageView, String uri, Bitmap loadingBitmap, Bitmap loadfailBitmap, DownloadCallback callback) {
		display(imageView, uri, 0, 0, loadingBitmap, loadfailBitmap, callback);
	}

	public void display(View imageView, String uri, int imageWidth, int imageHeight) {
		display(imageView, uri, imageWidth, imageHeight, null, null, null);
	}

	public void display(View imageView, String uri, int imageWidth, int imageHeight, Bitmap loadingBitmap, Bitmap loadfailBitmap) {
		display(imageView, uri, imageWidth, imageHeight, loadingBitmap, loadfailBitmap, null);
	}

	private void display(final View view, final String uri, int w, int h, Bitmap loading, final Bitmap failed, final DownloadCallback cb) {
		pending.put(view, uri);
		show(view, loading, loadingRes);
		if (uri == null || uri.length() == 0) {
			show(view, failed, failRes);
			return;
		}
		final int width = w > 0 ? w : context.getResources().getDisplayMetrics().widthPixels;
		final int height = h > 0 ? h : context.getResources().getDisplayMetrics().heightPixels;
		final Handler main = new Handler(Looper.getMainLooper());
		pool.execute(() -> {
			Bitmap bmp = null;
			try {
				byte[] data = load(uri);
				bmp = BitmapDecoder.decodeSampledBitmapFromByteArray(data, 0, data.length, width, height);
			} catch (Exception e) {
			}
			final Bitmap b = bmp;
			main.post(() -> {
				if (!uri.equals(pending.get(view)))
					return;
				pending.remove(view);
				if (b == null) {
					show(view, failed, failRes);
					return;
				}
				show(view, b, 0);
				if (cb != null)
					cb.downloadCompleted(view, b);
			});
		});
	}

	private void show(View view, Bitmap bmp, int resId) {
		if (bmp == null && resId != 0)
			bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bmp == null)
			return;
		if (view instanceof ImageView)
			((ImageView) view).setImageBitmap(bmp);
		else
			view.setBackground(new BitmapDrawable(context.getResources(), bmp));
	}

	/** The image's bytes: a local file's, or a URL's from the disk cache or else downloaded into it. */
	private byte[] load(String uri) throws IOException {
		if (!uri.startsWith("http://") && !uri.startsWith("https://"))
			return read(new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri));
		File f = cacheFile(uri);
		if (f.isFile())
			return read(new FileInputStream(f));
		HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (con.getResponseCode() >= 300)
				throw new IOException("HTTP " + con.getResponseCode() + " for " + uri);
			byte[] data = read(con.getInputStream());
			addBitmapToDiskCache(uri, data);
			return data;
		} finally {
			con.disconnect();
		}
	}

	public Bitmap getBitmapFromDiskCache(String url) {
		File f = cacheFile(url);
		try {
			byte[] data = read(new FileInputStream(f));
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		}
	}

	public void addBitmapToDiskCache(String url, byte[] data) {
		cacheDir.mkdirs();
		try {
			OutputStream out = new FileOutputStream(cacheFile(url));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	private File cacheFile(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(cacheDir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

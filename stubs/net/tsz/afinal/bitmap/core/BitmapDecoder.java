package net.tsz.afinal.bitmap.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Stand-in replacement for the afinal library's BitmapDecoder, written for this project: decodes an image scaled down by a power of two to about the requested size. */
public class BitmapDecoder {
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, offset, length, o);
		int sample = 1;
		while (reqWidth > 0 && reqHeight > 0 && o.outWidth / (sample * 2) >= reqWidth && o.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		o.inSampleSize = sample;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, offset, length, o);
	}
}

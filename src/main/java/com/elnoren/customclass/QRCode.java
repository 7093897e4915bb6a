package com.elnoren.customclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** QR code bitmap (zxing) with a logo drawn in its middle. */
public class QRCode {
	// content encoded in a w x h bitmap; the logo is scaled to logoSize x logoSize px in the centre
	public Bitmap cretaeBitmap(String content, Bitmap logo, int w, int h, int logoSize) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		if (logo != null && logoSize > 0) {
			int l = (w - logoSize) / 2, t = (h - logoSize) / 2;
			new Canvas(bmp).drawBitmap(logo, null, new Rect(l, t, l + logoSize, t + logoSize), null);
		}
		return bmp;
	}
}

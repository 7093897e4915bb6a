/*
 * Wraps a Bitmap as an ImageSpan and leaves each subclass to say what a tap on it does; this class
 * never calls onClick.
 */
package com.elnoren.imageparser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;
import android.view.View;

/** An image span that can be tapped. */
public abstract class ClickableImageSpan extends ImageSpan {
	public ClickableImageSpan(Context context, Bitmap b) {
		super(context, b);
	}

	public abstract void onClick(View view);
}

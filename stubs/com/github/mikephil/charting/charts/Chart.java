/*
 * highlightValues keeps the values and redraws, but the bar and pie charts in this stub never read
 * them, so nothing appears highlighted. In MPAndroidChart the highlighted entries are drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's chart base view, written for this project from the app's callers. It keeps the data it is given and
 * subclasses draw it plainly; animation and touch settings are only stored.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
	protected T data;
	protected String description = "";
	protected final Legend legend = new Legend();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Object[] highlighted;
	protected int animationMillis;
	protected Easing.EasingOption easing;
	private final DecimalFormat defaultFormat = new DecimalFormat("#,##0.##");

	public Chart(Context context) {
		super(context);
	}

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(T data) {
		this.data = data;
		invalidate();
	}

	public T getData() {
		return data;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public Legend getLegend() {
		return legend;
	}

	public void highlightValues(Object[] highs) {
		highlighted = highs;
		invalidate();
	}

	public void animateY(int durationMillis, Easing.EasingOption option) {
		animationMillis = durationMillis;
		easing = option;
		invalidate();
	}

	protected float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	protected String format(float v) {
		ValueFormatter f = data.getValueFormatter();
		return f != null ? f.getFormattedValue(v) : defaultFormat.format(v);
	}

	protected void drawDescription(Canvas c) {
		if (description == null || description.length() == 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
		paint.setTextSize(dp(9));
		paint.setTextAlign(Paint.Align.RIGHT);
		c.drawText(description, getWidth() - dp(4), getHeight() - dp(4), paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}
}

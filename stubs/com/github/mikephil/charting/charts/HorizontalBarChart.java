/*
 * MPAndroidChart uses pinch zoom, marker views and the highlight arrow on touch and when drawing.
 * In this stub their setters only store flags that onDraw never reads.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's HorizontalBarChart, written for this project from the app's callers. It draws one row per x label: the
 * label on the left (x axis), a plain bar scaled to the largest value, and the value at the bar's end.
 * The y axes only keep their settings.
 */
public class HorizontalBarChart extends Chart<BarData> {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
	private boolean drawMarkerViews = true, drawBarShadow, drawValueAboveBar = true, pinchZoom, drawGridBackground = true,
			drawHighlightArrow;
	private int maxVisibleValueCount = 100;

	public HorizontalBarChart(Context context) {
		super(context);
	}

	public HorizontalBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() { return xAxis; }
	public YAxis getAxisLeft() { return axisLeft; }
	public YAxis getAxisRight() { return axisRight; }
	public void setDrawMarkerViews(boolean b) { drawMarkerViews = b; }
	public void setDrawBarShadow(boolean b) { drawBarShadow = b; }
	public void setDrawValueAboveBar(boolean b) { drawValueAboveBar = b; }
	public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }
	public void setPinchZoom(boolean b) { pinchZoom = b; }
	public void setDrawGridBackground(boolean b) { drawGridBackground = b; }
	public void setDrawHighlightArrow(boolean b) { drawHighlightArrow = b; }

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		float w = getWidth(), h = getHeight(), pad = dp(6);
		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFF0F0F0);
			c.drawRect(0, 0, w, h, paint);
		}
		if (data == null || data.getXVals().isEmpty()) {
			drawDescription(c);
			return;
		}
		List<String> x = data.getXVals();
		List<BarDataSet> sets = data.getDataSets();
		float labelSize = dp(xAxis.getTextSize()), valueSize = dp(data.getValueTextSize());
		paint.setTextSize(labelSize);
		float left = pad;
		if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
			for (String s : x)
				left = Math.max(left, paint.measureText(s) + 2 * pad);
		}
		float max = 0;
		int count = 0;
		for (BarDataSet s : sets) {
			max = Math.max(max, s.getYMax());
			count += s.getEntryCount();
		}
		paint.setTextSize(valueSize);
		float valueW = drawValueAboveBar ? paint.measureText(format(max)) + 2 * pad : pad;
		float rowH = h / x.size(), barW = Math.max(0, w - left - valueW);
		float thick = rowH * 0.7f / Math.max(1, sets.size());
		for (int i = 0; i < x.size(); i++) {
			float cy = rowH * i + rowH / 2;
			if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
				paint.setTextSize(labelSize);
				paint.setColor(xAxis.getTextColor());
				paint.setTextAlign(Paint.Align.RIGHT);
				c.drawText(x.get(i), left - pad, cy + labelSize / 3, paint);
				paint.setTextAlign(Paint.Align.LEFT);
			}
			if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled() && i > 0) {
				paint.setColor(0xFFCCCCCC);
				paint.setStrokeWidth(dp(xAxis.getGridLineWidth()));
				c.drawLine(left, rowH * i, w, rowH * i, paint);
			}
		}
		for (int k = 0; k < sets.size(); k++) {
			BarDataSet set = sets.get(k);
			List<BarEntry> ys = set.getYVals();
			for (int j = 0; j < ys.size(); j++) {
				BarEntry e = ys.get(j);
				float top = rowH * e.getXIndex() + rowH * 0.15f + thick * k;
				if (drawBarShadow) {
					paint.setColor(0x20000000);
					c.drawRect(left, top, left + barW, top + thick, paint);
				}
				// A negative value gives a zero-length bar in this stub, because it is clamped to
				// 0. MPAndroidChart draws negative bars to the other side of the zero line.
				float len = max > 0 ? Math.max(0, e.getVal()) / max * barW : 0;
				paint.setColor(set.getColor(j));
				c.drawRect(left, top, left + len, top + thick, paint);
				if (count < maxVisibleValueCount) {
					paint.setTextSize(valueSize);
					paint.setColor(data.getValueTextColor());
					String v = format(e.getVal());
					float tx = drawValueAboveBar ? left + len + pad : left + len - pad - paint.measureText(v);
					c.drawText(v, tx, top + thick / 2 + valueSize / 3, paint);
				}
			}
		}
		if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
			paint.setColor(xAxis.getTextColor());
			paint.setStrokeWidth(dp(1));
			c.drawLine(left, 0, left, h, paint);
		}
		drawDescription(c);
	}
}

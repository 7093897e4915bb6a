/*
 * MPAndroidChart lets the user spin the pie by touch, using the rotation and drag-friction
 * settings. In this stub setRotationEnabled and setDragDecelerationFrictionCoef only store values
 * that drawing never reads, so the pie stays at rotationAngle.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart, written for this project from the app's callers. It draws plain slices (a ring when the hole
 * is on), their values (percent when asked), the centre text and the legend.
 */
public class PieChart extends Chart<PieData> {
	private boolean usePercentValues, drawHole = true, holeTransparent, drawCenterText = true, drawSliceText = true,
			rotationEnabled = true;
	private String centerText;
	private int centerTextColor = Color.BLACK, transparentCircleColor = Color.WHITE, transparentCircleAlpha = 100;
	private float holeRadius = 50f, transparentCircleRadius = 55f, rotationAngle = 270f, frictionCoef = 0.9f;

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUsePercentValues(boolean b) { usePercentValues = b; }
	public void setDragDecelerationFrictionCoef(float f) { frictionCoef = f; }
	public void setDrawHoleEnabled(boolean b) { drawHole = b; }
	public void setCenterText(String text) { centerText = text; }
	public void setCenterTextColor(int color) { centerTextColor = color; }
	public void setHoleColorTransparent(boolean b) { holeTransparent = b; }
	public void setTransparentCircleColor(int color) { transparentCircleColor = color; }
	public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
	public void setHoleRadius(float percent) { holeRadius = percent; }
	public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
	public void setDrawCenterText(boolean b) { drawCenterText = b; }
	public void setRotationAngle(float angle) { rotationAngle = angle; }
	public void setRotationEnabled(boolean b) { rotationEnabled = b; }
	public void setDrawSliceText(boolean b) { drawSliceText = b; }

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		float w = getWidth(), h = getHeight(), pad = dp(8);
		float textSize = dp(data != null ? data.getValueTextSize() : 10f);
		paint.setTextSize(textSize);
		List<String> x = data != null ? data.getXVals() : null;
		float legendW = 0;
		if (data != null && legend.isEnabled() && legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
			for (String s : x)
				legendW = Math.max(legendW, paint.measureText(s));
			legendW += textSize + dp(legend.getXEntrySpace()) + pad;
		}
		float legendH = data != null && legend.isEnabled() && legendW == 0 ? textSize * 1.6f : 0;
		float r = Math.max(0, Math.min(w - legendW, h - legendH) / 2 - pad);
		float cx = (w - legendW) / 2, cy = (h - legendH) / 2;
		float ri = drawHole ? r * holeRadius / 100f : 0;
		if (data != null && r > 0) {
			PieDataSet set = data.getDataSet();
			float total = set.getYValueSum(), angle = rotationAngle, gap = set.getSliceSpace();
			RectF oval = new RectF(cx - (r + ri) / 2, cy - (r + ri) / 2, cx + (r + ri) / 2, cy + (r + ri) / 2);
			paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
			paint.setStrokeWidth(r - ri);
			if (!drawHole)
				oval.set(cx - r, cy - r, cx + r, cy + r);
			List<Entry> ys = set.getYVals();
			float[] mids = new float[ys.size()];
			for (int i = 0; i < ys.size(); i++) {
				float sweep = total > 0 ? Math.abs(ys.get(i).getVal()) / total * 360f : 0;
				paint.setColor(set.getColor(i));
				float g = sweep > gap * 2 ? gap : 0;
				if (sweep > 0)
					c.drawArc(oval, angle + g / 2, sweep - g, !drawHole, paint);
				mids[i] = angle + sweep / 2;
				angle += sweep;
			}
			if (drawHole && transparentCircleRadius > holeRadius) {
				float rt = r * transparentCircleRadius / 100f;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(rt - ri);
				paint.setColor(transparentCircleColor);
				paint.setAlpha(transparentCircleAlpha);
				float m = (rt + ri) / 2;
				c.drawCircle(cx, cy, m, paint);
			}
			if (drawHole && !holeTransparent) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				c.drawCircle(cx, cy, ri, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			float tr = drawHole ? (r + ri) / 2 : r * 0.65f;
			for (int i = 0; i < ys.size(); i++) {
				float v = ys.get(i).getVal();
				if (v == 0)
					continue;
				double a = Math.toRadians(mids[i]);
				float tx = cx + (float) (tr * Math.cos(a)), ty = cy + (float) (tr * Math.sin(a));
				paint.setColor(data.getValueTextColor());
				c.drawText(format(usePercentValues && total > 0 ? Math.abs(v) / total * 100f : v), tx, ty + textSize / 3, paint);
				int xi = ys.get(i).getXIndex();
				if (drawSliceText && xi < x.size())
					c.drawText(x.get(xi), tx, ty + textSize * 1.4f, paint);
			}
			drawLegend(c, set, x, w - legendW + pad, h - legendH, textSize);
		}
		if (drawCenterText && centerText != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(centerTextColor);
			paint.setTextSize(dp(12));
			c.drawText(centerText, cx, cy + dp(4), paint);
		}
		paint.setTextAlign(Paint.Align.LEFT);
		drawDescription(c);
	}

	private void drawLegend(Canvas c, PieDataSet set, List<String> x, float left, float top, float ts) {
		if (!legend.isEnabled())
			return;
		paint.setTextAlign(Paint.Align.LEFT);
		boolean right = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART;
		float step = ts * 1.5f + dp(legend.getYEntrySpace());
		float lx = right ? left : dp(8), ly = right ? (getHeight() - step * x.size()) / 2 + dp(legend.getYOffset()) : top;
		for (int i = 0; i < x.size(); i++) {
			paint.setColor(set.getColor(i));
			c.drawRect(lx, ly + ts * 0.2f, lx + ts * 0.8f, ly + ts, paint);
			paint.setColor(legend.getTextColor());
			c.drawText(x.get(i), lx + ts + dp(legend.getXEntrySpace()) / 2, ly + ts, paint);
			if (right)
				ly += step;
			else
				lx += ts * 2 + paint.measureText(x.get(i)) + dp(legend.getXEntrySpace());
		}
	}
}

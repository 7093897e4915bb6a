package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's axis base, written for this project from the app's callers. */
public class AxisBase extends ComponentBase {
	protected boolean drawAxisLine = true, drawLabels = true, drawGridLines = true;
	protected float gridLineWidth = 1f;

	public void setDrawAxisLine(boolean b) {
		drawAxisLine = b;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setDrawLabels(boolean b) {
		drawLabels = b;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	public void setDrawGridLines(boolean b) {
		drawGridLines = b;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	/**
	 * Keeps the width as given, unlike MPAndroidChart, which converts it from dp to pixels.
	 */
	public void setGridLineWidth(float width) {
		gridLineWidth = width;
	}

	public float getGridLineWidth() {
		return gridLineWidth;
	}
}

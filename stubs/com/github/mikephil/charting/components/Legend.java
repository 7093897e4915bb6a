package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's legend, written for this project from the app's callers. */
public class Legend extends ComponentBase {
	public enum LegendPosition {
		RIGHT_OF_CHART, BELOW_CHART_LEFT
	}

	private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
	private float xEntrySpace = 6f, yEntrySpace;

	public void setPosition(LegendPosition pos) {
		position = pos;
	}

	public LegendPosition getPosition() {
		return position;
	}

	/**
	 * Stores the space as given, unlike MPAndroidChart, which converts dp to pixels.
	 */
	public void setXEntrySpace(float space) {
		xEntrySpace = space;
	}

	public float getXEntrySpace() {
		return xEntrySpace;
	}

	public void setYEntrySpace(float space) {
		yEntrySpace = space;
	}

	public float getYEntrySpace() {
		return yEntrySpace;
	}
}

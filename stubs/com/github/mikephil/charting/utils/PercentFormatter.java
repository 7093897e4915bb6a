package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

/** Stand-in for MPAndroidChart's percent formatter ("25.0 %"), written for this project from the app's callers. */
public class PercentFormatter implements ValueFormatter {
	private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

	public String getFormattedValue(float value) {
		return format.format(value) + " %";
	}
}

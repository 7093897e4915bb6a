package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart's value formatter, written for this project from the app's callers. */
public interface ValueFormatter {
	String getFormattedValue(float value);
}

package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's bar entry, written for this project from the app's callers. */
public class BarEntry extends Entry {
	public BarEntry(float val, int xIndex) {
		super(val, xIndex);
	}
}

package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's entry (a value at an x index), written for this project from the app's callers. */
public class Entry {
	private final float val;
	private final int xIndex;

	public Entry(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}

package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's data set (entries, colours; the label is not shown), written for this project from the app's callers. */
public class DataSet<T extends Entry> {
	private final List<T> yVals;
	private List<Integer> colors = new ArrayList<Integer>();

	public DataSet(List<T> yVals, String label) {
		this.yVals = yVals;
		colors.add(0xFF8CEAFF);
	}

	public List<T> getYVals() {
		return yVals;
	}

	public int getEntryCount() {
		return yVals.size();
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	/** Colours repeat from the start when there are more entries than colours. */
	public int getColor(int index) {
		return colors.get(index % colors.size());
	}

	/** Nothing is highlighted here: the charts draw no selection. */
	public void setHighlightEnabled(boolean enabled) {
	}

	public float getYValueSum() {
		float sum = 0;
		for (T e : yVals)
			sum += Math.abs(e.getVal());
		return sum;
	}

	public float getYMax() {
		float max = 0;
		for (T e : yVals)
			max = Math.max(max, e.getVal());
		return max;
	}
}

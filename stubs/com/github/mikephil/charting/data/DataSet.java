package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's data set (entries, label, colours), written for this project from the app's callers. */
public class DataSet<T extends Entry> {
	private final List<T> yVals;
	private final String label;
	private List<Integer> colors = new ArrayList<Integer>();
	private boolean highlightEnabled = true;

	public DataSet(List<T> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
		colors.add(0xFF8CEAFF);
	}

	public List<T> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public int getEntryCount() {
		return yVals.size();
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	public List<Integer> getColors() {
		return colors;
	}

	/** Colours repeat from the start when there are more entries than colours. */
	public int getColor(int index) {
		return colors.get(index % colors.size());
	}

	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public boolean isHighlightEnabled() {
		return highlightEnabled;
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

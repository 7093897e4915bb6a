package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

/** Stand-in for MPAndroidChart's pie data (one data set), written for this project from the app's callers. */
public class PieData extends ChartData<PieDataSet> {
	public PieData(List<String> xVals, PieDataSet dataSet) {
		super(xVals, Collections.singletonList(dataSet));
	}

	public PieDataSet getDataSet() {
		return getDataSets().get(0);
	}
}

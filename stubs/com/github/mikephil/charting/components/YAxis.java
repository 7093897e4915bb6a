package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's y axis, written for this project from the app's callers. */
public class YAxis extends AxisBase {
}

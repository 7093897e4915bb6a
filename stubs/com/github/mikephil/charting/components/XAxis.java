package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's x axis, written for this project from the app's callers. */
public class XAxis extends AxisBase {
	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition pos) {
		position = pos;
	}

	public XAxisPosition getPosition() {
		return position;
	}
}

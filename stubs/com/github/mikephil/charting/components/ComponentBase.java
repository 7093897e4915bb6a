package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Stand-in for MPAndroidChart's component base (enabled, text colour, offset), written for this project from the app's callers. */
public class ComponentBase {
	protected boolean enabled = true;
	protected int textColor = Color.BLACK;
	protected float yOffset, textSize = 10f;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setYOffset(float offset) {
		yOffset = offset;
	}

	public float getYOffset() {
		return yOffset;
	}

	public float getTextSize() {
		return textSize;
	}
}

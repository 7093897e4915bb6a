package com.github.mikephil.charting.animation;

/** Stand-in for MPAndroidChart's easing options, written for this project from the app's callers. */
public class Easing {
	public enum EasingOption {
		EaseInOutQuad
	}
}

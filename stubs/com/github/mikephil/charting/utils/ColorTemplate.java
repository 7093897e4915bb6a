package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Stand-in for MPAndroidChart's colour palettes (colours chosen for this project), written for this project from the app's callers. */
public class ColorTemplate {
	public static final int[] VORDIPLOM_COLORS = { 0xFFB5E3A1, 0xFFFFF0A0, 0xFFFFD59A, 0xFFA9D8F0, 0xFFFFAFA8 };
	public static final int[] JOYFUL_COLORS = { 0xFFE8506A, 0xFFFF9A3C, 0xFFF7D046, 0xFF6CC56F, 0xFF3FA6D9 };
	public static final int[] COLORFUL_COLORS = { 0xFFC0392B, 0xFFF1C40F, 0xFF27AE60, 0xFF2980B9, 0xFF8E44AD };
	public static final int[] LIBERTY_COLORS = { 0xFFD6F0EC, 0xFFA5DDD3, 0xFF74C7B8, 0xFF4AA99A, 0xFF2E8073 };
	public static final int[] PASTEL_COLORS = { 0xFF9C8ACF, 0xFFE5A3C8, 0xFFF5C6A5, 0xFFB0D9B1, 0xFF9DC3E6 };

	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}

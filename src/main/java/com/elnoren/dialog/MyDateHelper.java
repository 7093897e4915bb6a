package com.elnoren.dialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gregorian and Chinese lunar dates (1900-2100). A negative lunar month means the leap month.
 * Table per lunar year: bits 15..4 = months 1..12 with 30 days, bits 3..0 = leap month (0 none),
 * bit 16 = the leap month has 30 days. Lunar 1900-01-01 is 1900-01-31.
 */
public class MyDateHelper {
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
			0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
			0x0d520 // 2100
	};
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	public static boolean isSolarLeapYear(int y) {
		return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
	}

	// the leap month of lunar year y, 0 if none
	public static int getLunarLeapMonth(int y) {
		return LUNAR_INFO[y - 1900] & 0xf;
	}

	// days of the leap month of lunar year y (0 if none)
	public static int countLunarLeapDates(int y) {
		return getLunarLeapMonth(y) == 0 ? 0 : (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	// days of the ordinary month m of lunar year y
	public static int countLunarDates(int m, int y) {
		return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
	}

	private static int lunarYearDays(int y) {
		int sum = countLunarLeapDates(y);
		for (int m = 1; m <= 12; m++)
			sum += countLunarDates(m, y);
		return sum;
	}

	private static long toDays(int y, int m, int d) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis() / 86400000L;
	}

	// {day, month, year, 1 if the month is the leap month else 0}
	public static int[] convertSolar2Lunar(int d, int m, int y) {
		int off = (int) (toDays(y, m, d) - toDays(1900, 1, 31));
		int ly = 1900;
		while (off >= lunarYearDays(ly))
			off -= lunarYearDays(ly++);
		int leap = getLunarLeapMonth(ly);
		for (int lm = 1; lm <= 12; lm++) {
			int n = countLunarDates(lm, ly);
			if (off < n)
				return new int[] { off + 1, lm, ly, 0 };
			off -= n;
			if (lm == leap) {
				n = countLunarLeapDates(ly);
				if (off < n)
					return new int[] { off + 1, lm, ly, 1 };
				off -= n;
			}
		}
		return null;
	}

	// {day, month, year} of the lunar date; leap counts only if year y has its leap month at m
	public static int[] convertLunar2Solar(int d, int m, int y, boolean leap) {
		if (m < 0) {
			m = -m;
			leap = true;
		}
		long off = d - 1;
		for (int i = 1900; i < y; i++)
			off += lunarYearDays(i);
		int lp = getLunarLeapMonth(y);
		for (int i = 1; i < m; i++)
			off += countLunarDates(i, y) + (i == lp ? countLunarLeapDates(y) : 0);
		if (leap && lp == m)
			off += countLunarDates(m, y);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis((toDays(1900, 1, 31) + off) * 86400000L);
		return new int[] { c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) };
	}

	// 正月 .. 十月, 冬月, 腊月
	public static String getChinaMonth(int m) {
		return MONTHS[(Math.abs(m) - 1) % 12] + "月";
	}

	public static String getChinaLeapMonth(int m) {
		return "闰" + getChinaMonth(m);
	}

	// 初一 .. 初十, 十一 .. 二十, 廿一 .. 廿九, 三十
	public static String getChinaDay(int d) {
		if (d == 20 || d == 30)
			return d == 20 ? "二十" : "三十";
		return (d <= 10 ? "初" : d < 20 ? "十" : "廿") + DIGITS[(d - 1) % 10];
	}

	// e.g. 1990年闰五月初三; the year is left out when <= 0
	public static String getLunarChinaDate(int y, int m, int d, boolean leap) {
		return (y > 0 ? y + "年" : "") + (leap || m < 0 ? getChinaLeapMonth(m) : getChinaMonth(m)) + getChinaDay(d);
	}

	public static String getSolarChinaDate(int y, int m, int d) {
		return (y > 0 ? y + "年" : "") + m + "月" + d + "日";
	}

	// a phone-book birthday ("yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd" or "--MM-dd") as {year(-1 if none), month, day};
	// {-1, 0, 0} when unreadable
	public static int[] parserDate(String s) {
		if (s != null) {
			Matcher mt = Pattern.compile("^--(\\d{1,2})-?(\\d{1,2})").matcher(s.trim());
			if (mt.find())
				return new int[] { -1, Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2)) };
			mt = Pattern.compile("^(\\d{4})[-/.]?(\\d{1,2})[-/.]?(\\d{1,2})").matcher(s.trim());
			if (mt.find())
				return new int[] { Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2)), Integer.parseInt(mt.group(3)) };
		}
		return new int[] { -1, 0, 0 };
	}

	// {year, month, day} of the date text in the pattern; today when empty or unreadable
	public static int[] parserSolarDate(String s, String pattern) {
		Calendar c = Calendar.getInstance();
		if (s != null && s.length() > 0) {
			try {
				c.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(s));
			} catch (ParseException e) {
			}
		}
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) };
	}
}

/*
 * Shows a year, month and day picker that works in Gregorian or Chinese lunar terms and reports
 * the choice through a callback. showCategoryDialog stores the inputs on a new instance before
 * show(), and onCreate normalises them into the year, month, leap and day fields, then calls
 * refresh. refresh rebuilds every wheel's labels from that state, and onValueChange writes wheel
 * moves back into it. The today button and the calendar switch go through setSolar, which converts
 * a Gregorian date to lunar with MyDateHelper when the dialog is in lunar mode.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnoren.nikooga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Date picker with Gregorian and lunar calendars. The input is {year, month (negative for a
 * lunar leap month), day}; a year of 0 or less means "no year" when no-year is allowed. The result
 * is {1 if lunar else 0, year (0 for none), month, day, 1 if leap month else 0}.
 */
public class DatePickerDialog extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener
{
	/**
	 * Holds the most recently shown instance; each call to showCategoryDialog replaces it.
	 */
	private static DatePickerDialog mDialog;
	private int[] date;
	private boolean isLunar, canSwitch, canIgnoreYear;
	private int maxYear, minYear;
	private DatePickerDialogCallback callback;
	private NumberPicker npYear, npMonth, npDay;
	private ImageView ivSwitch;
	private TextView tvSwitch;
	/**
	 * The current selection; a year of 0 means no year was chosen.
	 */
	private int year, month, day;
	private boolean leap;
	/**
	 * One entry per month wheel position, as {month, 1 if leap month}, so a wheel index maps back
	 * to a month and a leap flag.
	 */
	private final List<int[]> months = new ArrayList<int[]>();

	public DatePickerDialog(Context context)
	{
		super(context, R.style.CanlendarDialogStyle);
	}

	public static void showCategoryDialog(Context context, int[] date, boolean isLunar, boolean canSwitch, boolean canIgnoreYear,
			int maxYear, int minYear, DatePickerDialogCallback callback)
	{
		mDialog = new DatePickerDialog(context);
		mDialog.date = date;
		mDialog.isLunar = isLunar;
		mDialog.canSwitch = canSwitch;
		mDialog.canIgnoreYear = canIgnoreYear;
		mDialog.maxYear = maxYear;
		mDialog.minYear = minYear;
		mDialog.callback = callback;
		mDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datepick);
		npYear = picker(R.id.numpicker_year);
		npMonth = picker(R.id.numpicker_month);
		npDay = picker(R.id.numpicker_date);
		ivSwitch = (ImageView) findViewById(R.id.datepicker_ivswitch);
		tvSwitch = (TextView) findViewById(R.id.datepicker_tvswitch);
		for (int id : new int[] { R.id.datapicker_btnok, R.id.datapicker_btncancel, R.id.datepicker_tvToday, R.id.datepicker_ivswitch,
				R.id.datepicker_tvswitch })
			findViewById(id).setOnClickListener(this);
		ivSwitch.setVisibility(canSwitch ? View.VISIBLE : View.GONE);
		tvSwitch.setVisibility(canSwitch ? View.VISIBLE : View.GONE);

		// Missing or short input falls back to no year, month 1 and day 1.
		int y = date != null && date.length > 0 ? date[0] : 0;
		int m = date != null && date.length > 1 ? date[1] : 1;
		int d = date != null && date.length > 2 ? date[2] : 1;
		// A year of 0 or less stays 0 when no-year is allowed, otherwise it becomes the current
		// year clamped to the range; a real year is clamped as well.
		year = y > 0 ? clampYear(y) : (canIgnoreYear ? 0 : clampYear(Calendar.getInstance().get(Calendar.YEAR)));
		// abs drops the leap sign, so -5 becomes 5, and the result is then held between 1 and 12.
		month = Math.max(1, Math.min(12, Math.abs(m)));
		// The leap flag survives only for a lunar, negative month with a known year whose leap
		// month is this month.
		leap = isLunar && m < 0 && year > 0 && MyDateHelper.getLunarLeapMonth(year) == month;
		// Only a lower bound here; refresh caps the day at the month's length.
		day = Math.max(1, d);
		refresh();
	}

	private NumberPicker picker(int id)
	{
		NumberPicker np = (NumberPicker) findViewById(id);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setOnValueChangedListener(this);
		return np;
	}

	// the lunar table of MyDateHelper covers 1900-2100
	private int lo() { return isLunar ? Math.max(minYear, 1901) : minYear; }

	/**
	 * Upper year bound, capped at 2100 in lunar mode for the same table.
	 */
	private int hi() { return isLunar ? Math.min(maxYear, 2100) : maxYear; }

	/**
	 * Clamps to the bounds for the current mode, which differ between lunar and Gregorian.
	 */
	private int clampYear(int y) { return Math.max(lo(), Math.min(hi(), y)); }

	private int daysOf()
	{
		// A lunar month without a year has no known length, so 30 days are offered.
		if (isLunar)
			return year <= 0 ? 30 : (leap ? MyDateHelper.countLunarLeapDates(year) : MyDateHelper.countLunarDates(month, year));
		Calendar c = Calendar.getInstance();
		c.clear();
		// With no year, 2000 is used; it is a leap year, so February offers 29 days.
		c.set(year > 0 ? year : 2000, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static void setPicker(NumberPicker np, String[] labels, int index)
	{
		// Clearing the labels first lets the min and max change without the old, possibly shorter
		// label array being checked against the new range.
		np.setDisplayedValues(null);
		np.setMinValue(0);
		np.setMaxValue(labels.length - 1);
		np.setDisplayedValues(labels);
		// Clamps the index so a stale value can never point past the new labels.
		np.setValue(Math.max(0, Math.min(labels.length - 1, index)));
	}

	/** Rebuilds the three pickers from year, month, leap and day. */
	private void refresh()
	{
		// Re-clamps a known year because switching to lunar narrows the range to 1901-2100.
		if (year > 0) year = clampYear(year);
		// With no-year allowed, an extra "----" slot sits before lo(). For example, with a range
		// of 1901-2100 the wheel gets 201 labels, and the year 2000 sits at index 100.
		int first = canIgnoreYear ? lo() - 1 : lo();
		String[] ys = new String[hi() - first + 1];
		for (int i = 0; i < ys.length; i++)
			ys[i] = first + i < lo() ? "----" : (first + i) + "年";
		setPicker(npYear, ys, year <= 0 ? 0 : year - first);

		months.clear();
		int leapMonth = isLunar && year > 0 ? MyDateHelper.getLunarLeapMonth(year) : 0;
		// The leap flag is cleared when the new year's leap month differs from the chosen month.
		if (leapMonth != month) leap = false;
		int sel = 0;
		// Each leap month is inserted right after its ordinary month. With leap month 4, the list
		// runs 1, 2, 3, 4, leap 4, 5 to 12, and month 5 lands at index 5.
		for (int m = 1; m <= 12; m++)
		{
			if (m == month && !leap) sel = months.size();
			months.add(new int[] { m, 0 });
			if (m == leapMonth)
			{
				if (m == month && leap) sel = months.size();
				months.add(new int[] { m, 1 });
			}
		}
		String[] ms = new String[months.size()];
		for (int i = 0; i < ms.length; i++)
		{
			int[] e = months.get(i);
			ms[i] = !isLunar ? e[0] + "月" : e[1] == 1 ? MyDateHelper.getChinaLeapMonth(e[0]) : MyDateHelper.getChinaMonth(e[0]);
		}
		setPicker(npMonth, ms, sel);

		int days = daysOf();
		// Caps the day at the new month's length, so day 31 becomes 30 in a 30-day month.
		day = Math.max(1, Math.min(days, day));
		String[] ds = new String[days];
		for (int i = 0; i < days; i++)
			ds[i] = isLunar ? MyDateHelper.getChinaDay(i + 1) : (i + 1) + "日";
		setPicker(npDay, ds, day - 1);

		if (ivSwitch != null) ivSwitch.setImageResource(isLunar ? R.drawable.switch_lunar : R.drawable.switch_solar);
		if (tvSwitch != null) tvSwitch.setText(isLunar ? "农历" : "公历");
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		if (picker == npYear)
			year = canIgnoreYear && newVal == 0 ? 0 : (canIgnoreYear ? lo() - 1 : lo()) + newVal;
		else if (picker == npMonth)
		{
			month = months.get(newVal)[0];
			leap = months.get(newVal)[1] == 1;
		}
		else
		{
			day = newVal + 1;
			// A day change alters no other wheel, so the rebuild is skipped.
			return;
		}
		// A year or month change can alter the leap month list and the day count, so every wheel
		// is rebuilt.
		refresh();
	}

	private void setSolar(int y, int m, int d)
	{
		if (isLunar && y > 0)
		{
			// The year is clamped to the lunar table's range before converting, while the month
			// and day are kept as given.
			y = Math.max(1901, Math.min(2100, y));
			int[] l = MyDateHelper.convertSolar2Lunar(d, m, y);
			d = l[0];
			m = l[1];
			y = l[2];
			// l[3] is the leap flag returned by convertSolar2Lunar; the length check guards a
			// shorter result.
			leap = l.length > 3 && l[3] != 0;
		}
		else
			leap = false;
		year = y > 0 ? clampYear(y) : 0;
		month = m;
		day = d;
		refresh();
	}

	private void switchCalendar()
	{
		if (isLunar && year > 0)
		{
			int[] s = MyDateHelper.convertLunar2Solar(day, month, year, leap);
			isLunar = false;
			// convertLunar2Solar returns {day, month, year}, so the values are passed in reverse
			// order.
			setSolar(s[2], s[1], s[0]);
		}
		else if (!isLunar && year > 0)
		{
			// isLunar is set first so that setSolar converts the current Gregorian values into
			// lunar ones.
			isLunar = true;
			setSolar(year, month, day);
		}
		else
		{
			// Without a year nothing can be converted, so only the mode flips; the month and day
			// numbers stay as they are and the leap flag is dropped.
			isLunar = !isLunar;
			leap = false;
			refresh();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Built from the state before any action, so OK and cancel both report the current
		// selection.
		int[] result = { isLunar ? 1 : 0, year, month, day, leap ? 1 : 0 };
		switch (v.getId())
		{
		case R.id.datapicker_btnok:
		case R.id.datapicker_btncancel:
			dismiss();
			if (callback != null) callback.onResult(v.getId() == R.id.datapicker_btncancel, result);
			break;
		case R.id.datepicker_tvToday:
			Calendar c = Calendar.getInstance();
			setSolar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			// Reached from both the switch icon and the switch text.
			switchCalendar();
			break;
		}
	}

	public interface DatePickerDialogCallback
	{
		/**
		 * @param cancel true when cancelled
		 * @param date {1 if lunar else 0, year (0 for none), month, day, 1 if leap month else 0}
		 */
		void onResult(boolean cancel, int[] date);
	}
}

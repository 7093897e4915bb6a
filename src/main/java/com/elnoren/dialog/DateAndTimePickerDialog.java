/*
 * Shows a five-wheel year, month, day, hour and minute picker for a Gregorian date and time, and
 * reports the choice through a callback. showCategoryDialog sets the inputs on a new instance
 * before show(), so onCreate can read them when it builds the wheels. Changes to the year or month
 * re-limit the day wheel, the today button jumps to the current time, and OK or cancel dismisses
 * the dialog and hands back the wheel values.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.elnoren.nikooga.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Gregorian date and time picker. The input is {year, month, day, hour, minute}; the result is
 * {0, year, month, day, hour, minute}.
 */
public class DateAndTimePickerDialog extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener
{
	/**
	 * Holds the most recently shown instance; each call to showCategoryDialog replaces it.
	 */
	private static DateAndTimePickerDialog mDialog;
	private int[] date;
	private int maxYear, minYear;
	private DateAndTimePickerDialogCallback callback;
	private NumberPicker npYear, npMonth, npDay, npHour, npMinute;

	public DateAndTimePickerDialog(Context context)
	{
		super(context, R.style.CanlendarDialogStyle);
	}

	public static void showCategoryDialog(Context context, int[] date, int maxYear, int minYear, DateAndTimePickerDialogCallback callback)
	{
		mDialog = new DateAndTimePickerDialog(context);
		mDialog.date = date;
		mDialog.maxYear = maxYear;
		mDialog.minYear = minYear;
		mDialog.callback = callback;
		// The fields must be set before this call, because onCreate runs during the first show()
		// and reads date, minYear and maxYear.
		mDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dateandtimepick);
		NumberPicker.Formatter two = new NumberPicker.Formatter()
		{
			public String format(int value) { return String.format(Locale.US, "%02d", value); }
		};
		npYear = picker(R.id.numtimepicker_year, minYear, maxYear, null);
		npMonth = picker(R.id.numtimepicker_month, 1, 12, two);
		npDay = picker(R.id.numtimepicker_date, 1, 31, two);
		npHour = picker(R.id.numpicker_hour, 0, 23, two);
		npMinute = picker(R.id.numpicker_mimute, 0, 59, two);
		for (int id : new int[] { R.id.datatimepicker_btnok, R.id.datatimepicker_btncancel, R.id.datetimepicker_tvToday })
			findViewById(id).setOnClickListener(this);
		// Reads date[0] to date[4] without a length check, so the input array needs at least five
		// elements.
		setDate(date[0], date[1], date[2], date[3], date[4]);
	}

	private NumberPicker picker(int id, int min, int max, NumberPicker.Formatter formatter)
	{
		NumberPicker np = (NumberPicker) findViewById(id);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setMinValue(min);
		np.setMaxValue(max);
		if (formatter != null) np.setFormatter(formatter);
		np.setOnValueChangedListener(this);
		return np;
	}

	private void setDate(int y, int m, int d, int h, int min)
	{
		// Only the year is clamped here, to the range between minYear and maxYear; the other
		// values go to the wheels as given.
		npYear.setValue(Math.max(minYear, Math.min(maxYear, y)));
		npMonth.setValue(m);
		npDay.setValue(d);
		// Runs after the month is set so the day wheel fits that month. For example, a day of 31
		// in February 2023 ends up as 28.
		updateDays();
		npHour.setValue(h);
		npMinute.setValue(min);
	}

	/** Limits the day picker to the length of the chosen month. */
	private void updateDays()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() and day 1 stop the current time fields from affecting the result. Calendar
		// months are zero-based, so the wheel's month has 1 taken off: year 2024 with month 2
		// gives a maximum of 29.
		c.set(npYear.getValue(), npMonth.getValue() - 1, 1);
		int day = npDay.getValue();
		npDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Keeps the chosen day if it still fits, otherwise drops it to the last day of the month.
		npDay.setValue(Math.min(day, npDay.getMaxValue()));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// Hour and minute changes never change the month length, so only the year and month wheels
		// trigger a recount.
		if (picker == npYear || picker == npMonth) updateDays();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.datetimepicker_tvToday:
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so 1 is added to match the wheel's 1 to 12 range.
			setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE));
			break;
		// Covers both OK and cancel; the cancel flag comes from the view id, and the wheel values
		// are sent in either case.
		default:
			dismiss();
			if (callback != null)
				callback.onResult(v.getId() == R.id.datatimepicker_btncancel, new int[] { 0, npYear.getValue(), npMonth.getValue(),
						npDay.getValue(), npHour.getValue(), npMinute.getValue() });
			break;
		}
	}

	public interface DateAndTimePickerDialogCallback
	{
		/**
		 * @param cancel true when cancelled
		 * @param date {0, year, month, day, hour, minute}
		 */
		void onResult(boolean cancel, int[] date);
	}
}

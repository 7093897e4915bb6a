/*
 * Shows a numeric keypad as a full-width popup at the bottom of a view, building an amount in
 * digitNum and mirroring it in an EditText. Digit input is limited to two decimals and to values
 * below maxValue. OK formats the amount with two decimals, passes it to the KeyPadCallback, resets
 * to "0" and dismisses.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.elnoren.nikooga.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class KeyPadPopupWindows extends PopupWindow implements OnClickListener
{
	private EditText showNum;
	private String digitNum = "0";
	/**
	 * Upper bound checked before each digit is appended.
	 */
	private double maxValue = 9999999999.99D;
	private View conentView;
	private final String POINT = ".";
	private KeyPadCallback callback;
	
	public KeyPadPopupWindows(Context context)
	{
		super();
		setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		conentView = View.inflate(context, R.layout.activity_digit_input_number, null);
		setContentView(conentView);
		setAnimationStyle(R.style.popupAnimation);
		setBackgroundDrawable(new BitmapDrawable());
		// The buttons field initializer runs before this constructor body, so the array is already
		// filled here.
		for (int id : buttons)
		{
			conentView.findViewById(id).setOnClickListener(this);
		}
		showNum = (EditText) conentView.findViewById(R.id.accountShowNum);
	}

	public void setCallback(KeyPadCallback callback)
	{
		this.callback = callback;
	}

	public void autoShowAndDismiss(View owner)
	{
		if(!isShowing())
		{
			showAtLocation(owner, Gravity.BOTTOM, 0, 0);
		} else
		{
			dismiss();
		}
	}

	/**
	 * Shows the previous value without trailing zeros: 12.5 gives "12.5", 3.0 gives "3".
	 */
	public void autoShow(View owner, double lastValue)
	{
		if(!isShowing())
		{
			// A point and Latin digits in any locale, as Double.parseDouble reads digitNum.
			digitNum = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(lastValue);
			showNum.setText(digitNum);
			showAtLocation(owner, Gravity.BOTTOM, 0, 0);
		} else
		{
			dismiss();
		}
	}

	/**
	 * Decides whether one more digit may be appended. "12.3" has the point at 2 and length 4, 2 >=
	 * 2, allowed; "12.34" needs 2 >= 3, refused. Without a point, n must stay below maxValue / 10,
	 * allowing ten integer digits.
	 */
	private boolean checkLength()
	{
		double n = Double.parseDouble(digitNum);
		int p = digitNum.indexOf(POINT);
		if(p > 0)
		{
			if((n < maxValue) && (p >= digitNum.length() - 2))
				return true;
		} else
		{
			if(n < maxValue / 10)
				return true;
		}

		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// "7." parses to 7 and is sent as "7.00". The callback must be set before OK is
			// pressed. This case has no break, so it continues into close and dismisses.
			case R.id.digitkeypad_ok:
				// The callers parse the result with Double.parseDouble, so it keeps the point too.
				DecimalFormat f = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
				double data = Double.parseDouble(digitNum);
				String result = f.format(data);
				callback.onResult(result);
				digitNum = "0";
				showNum.setText(digitNum);
			case R.id.digitkeypad_close:
				dismiss();
				break;
			case R.id.digitkeypad_point:
				if(!digitNum.contains(POINT))
				{
					digitNum = digitNum + POINT;
					showNum.setText(digitNum);
				}
				break;
			case R.id.digitkeypad_c:
				digitNum = "0";
				showNum.setText(digitNum);
				break;
			// Deletes the last character; a single character becomes "0", so "5" gives "0" and
			// "12" gives "1".
			case R.id.digitkeypad_back:
				if(digitNum.length() > 1)
					digitNum = digitNum.substring(0, digitNum.length() - 1);
				else
					digitNum = "0";
				showNum.setText(digitNum);
				break;
			default:
				// Digit buttons carry their digit as the view tag. A lone "0" is replaced, so "0"
				// then 5 gives "5", while "0." then 5 gives "0.5".
				String num = (String) v.getTag();
				if(checkLength())
				{
					if(digitNum.equals("0"))
						digitNum = num;
					else
						digitNum = digitNum + num;
					showNum.setText(digitNum);
				}
				break;
		}
	}

	private int[] buttons =
			new int[]
					{ R.id.digitkeypad_1, R.id.digitkeypad_2,
							R.id.digitkeypad_3, R.id.digitkeypad_4,
							R.id.digitkeypad_5, R.id.digitkeypad_6,
							R.id.digitkeypad_7, R.id.digitkeypad_8,
							R.id.digitkeypad_9, R.id.digitkeypad_0,
							R.id.digitkeypad_c, R.id.digitkeypad_ok,
							R.id.digitkeypad_point, R.id.digitkeypad_close,
							R.id.digitkeypad_back };

	public interface KeyPadCallback
	{
		void onResult(String value);
	}
}

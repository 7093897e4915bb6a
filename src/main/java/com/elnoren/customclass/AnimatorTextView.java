/*
 * Shows a number counting up from zero with a ValueAnimator. withNumber and setDuration configure
 * it, start runs it, and cancel jumps to the final value.
 */
package com.elnoren.customclass;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * TextView that counts up from 0 to a number (shown with two decimals).
 */
public class AnimatorTextView extends TextView
{
	private float number;
	private int duration = 1000;
	private ValueAnimator animator;

	public AnimatorTextView(Context context) { super(context); }

	public AnimatorTextView(Context context, AttributeSet attrs) { super(context, attrs); }

	public AnimatorTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public AnimatorTextView withNumber(float number)
	{
		this.number = number;
		return this;
	}

	public AnimatorTextView setDuration(int duration)
	{
		this.duration = duration;
		return this;
	}

	public void start()
	{
		// Stops any running count first, so two animators never write to the same text.
		cancel();
		animator = ValueAnimator.ofFloat(0f, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			public void onAnimationUpdate(ValueAnimator a)
			{
				show((Float) a.getAnimatedValue());
			}
		});
		// Shows 0 at once, before the first animator update arrives.
		show(0f);
		animator.start();
	}

	public void cancel()
	{
		if (animator != null)
		{
			animator.cancel();
			animator = null;
			show(number);
		}
	}

	private void show(float value)
	{
		// Locale.US keeps the decimal separator a dot, so 3.14159 shows as 3.14 on every device.
		setText(String.format(Locale.US, "%.2f", value));
	}
}

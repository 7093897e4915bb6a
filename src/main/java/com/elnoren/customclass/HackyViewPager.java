package com.elnoren.customclass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, and which ignores the IllegalArgumentException
 * ("pointerIndex out of range") that multi-touch zooming in PhotoView pages can cause.
 */
public class HackyViewPager extends ViewPager
{
	private boolean canScroll = true;

	public HackyViewPager(Context context) { super(context); }

	public HackyViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setCanScroll(boolean canScroll) { this.canScroll = canScroll; }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!canScroll) return false;
		try
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!canScroll) return false;
		try
		{
			return super.onTouchEvent(ev);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}

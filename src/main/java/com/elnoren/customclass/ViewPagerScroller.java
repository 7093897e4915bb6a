package com.elnoren.customclass;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A Scroller with a fixed duration, put into a ViewPager (field mScroller) so that page changes
 * take that long.
 */
public class ViewPagerScroller extends Scroller
{
	private int mScrollDuration = 250;

	public ViewPagerScroller(Context context)
	{
		super(context, new Interpolator()
		{
			public float getInterpolation(float t)
			{
				t -= 1.0f;
				return t * t * t * t * t + 1.0f;
			}
		});
	}

	public void setScrollDuration(int duration) { mScrollDuration = duration; }

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	public void initViewPagerScroll(ViewPager viewPager)
	{
		try
		{
			Field f = ViewPager.class.getDeclaredField("mScroller");
			f.setAccessible(true);
			f.set(viewPager, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

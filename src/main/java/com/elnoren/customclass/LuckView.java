/*
 * Draws a wheel split into equal pie slices, one per LuckItem, each filled with its color, with
 * its text along the outer arc and an optional icon, over an optional background bitmap. Items are
 * added through addItem or getItems. show(true) with at least one item creates the paints and arc
 * bounds that onDraw needs, and onDraw draws nothing while isShow is false. onMeasure makes the
 * view square and sets the size values that the draw helpers share.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LuckView extends View
{

	private Paint mArcPaint;// 扇形画笔
	private Paint mTextPaint;//文本画笔

	private RectF mRange = new RectF();// 圆弧的大小
	/**
	 * Set to the square side minus horizontal padding and used as the side of the arc bounds.
	 */
	private int mRadius;// 圆的直径

	private volatile float mStartAngle = 0;// 起始角度
	private boolean isShow = false;//是否处于可以展示的状态
	private List<LuckItem> items;
	private Bitmap mBgBitmap;//背景图
	/**
	 * mPadding is the left padding; mCenter is half the full square side.
	 */
	private int mPadding,mCenter;
	private float mTextSize;
	public List<LuckItem> getItems()
	{
		if(items == null)
			items = new ArrayList<LuckView.LuckItem>();
		return items;
	}

	/**
	 * Redraws at once only while the wheel is shown.
	 */
	public void setBg(Bitmap bg)
	{
		mBgBitmap = bg;
		if(isShow)
			invalidate();
	}

	public LuckItem addItem(String id, String text, Bitmap icon, int color, int textColor, float textSize, float angle)
	{
		if(items == null)
			items = new ArrayList<LuckItem>();
		LuckItem item = new LuckItem();
		item.id = id;
		item.text = text;
		item.icon = icon;
		item.color = color;
		item.textColor = textColor;
		item.textSize = textSize;
		item.angle = angle;
		items.add(item);
		return item;
	}

	public LuckView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public LuckView(Context context)
	{
		super(context);
	}

	public LuckView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * 设置并开始展示
	 * @param show
	 */
	public void show(boolean show)
	{
		isShow = show;
		// Paints and arc bounds exist only when shown with items; otherwise they are cleared.
		if(isShow && (items != null && items.size() > 0))
		{
			mArcPaint = new Paint();
			mArcPaint.setAntiAlias(true);
			mArcPaint.setDither(true);
			mTextPaint = new Paint();
			mTextPaint.setColor(0xffffffff);
			mRange = new RectF();
		}
		else
		{
			mArcPaint = null;
			mTextPaint = null;
			mRange = null;
		}
		invalidate();
	}

	private void drawBg(Canvas canvas)
	{
		// Draws the background into the square inset by half the padding on each side, using width
		// for both sides since the view is square.
		if(mBgBitmap != null)
			canvas.drawBitmap(mBgBitmap, null, new Rect(mPadding / 2, mPadding / 2, getMeasuredWidth() - mPadding / 2, getMeasuredWidth() - mPadding / 2), null);
	}

	/**
	 * 绘制文字
	 * @param canvas
	 * @param startAngle 起始角度
	 * @param sweepAngle 圆心角
	 * @param string 文字
	 * @param textSize 文字大小
	 */
	private void drawText(Canvas canvas, float startAngle, float sweepAngle, String string, float textSize)
	{
		Path path = new Path();
		path.addArc(mRange, startAngle, sweepAngle);
		mTextPaint.setTextSize(textSize);
		float textWidth = mTextPaint.measureText(string);
		Log.e(string, ""+textWidth);
		// Centers the text on its slice's arc, whose length is π·d/n: d = 600 and 6 items give
		// about 314.2, so the offset is 157.1 minus half the text width. vOffset uses integer
		// division, so 600 / 2 / 6 gives 50, moving the text inward.
		float hOffset =(float) (mRadius * Math.PI / items.size() /2 - textWidth / 2);
		float vOffset = mRadius / 2/ 6 ;
		canvas.drawTextOnPath(string, path, hOffset, vOffset, mTextPaint);
	}

	private void drawIcon(Canvas canvas, float startAngle, float sweepAngle, int index)
	{
		Bitmap icon = items.get(index).icon;
		if(icon != null)
		{
			int imgWidth = mRadius / 8;
			// Places the icon on the slice bisector, a quarter of the diameter from the center;
			// slice 0 to 60 degrees gives 30 degrees, and the icon side is d / 8.
			float angle = (float)((startAngle + (sweepAngle / 2)) * (Math.PI / 180));
			int x = (int) (mCenter + mRadius/2 /2 * Math.cos(angle));
			int y = (int) (mCenter + mRadius/2 /2 * Math.sin(angle));
			Rect rect = new Rect(x - imgWidth / 2, y - imgWidth / 2, x + imgWidth / 2, y + imgWidth / 2);
			canvas.drawBitmap(icon, null, rect, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(isShow)
		{
			try
			{
				// Slices start at mStartAngle and each takes 360/n degrees, so 4 items start at 0,
				// 90, 180 and 270.
				float tmpAngle = mStartAngle;
				float padding = getPaddingLeft();
				mRange.set(padding, padding, mRadius + padding, mRadius + padding);
				
				//绘制背景
				drawBg(canvas);
				
				float sweepAngle = 360f / items.size();
				
				for (int i = 0; i < items.size(); i++)
				{
					LuckItem item = items.get(i);
					
					mArcPaint.setColor(item.color);
					//绘制块区
					canvas.drawArc(mRange, tmpAngle, sweepAngle, true, mArcPaint);
					//绘制文字
					mTextPaint.setColor(item.textColor);
					drawText(canvas, tmpAngle, sweepAngle, item.text, item.textSize);
					//绘图片
					drawIcon(canvas,tmpAngle,sweepAngle, i);
					tmpAngle += sweepAngle;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The square side is the smaller measured dimension; mCenter includes the padding while
		// mRadius excludes it.
		int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
		mRadius = width - getPaddingLeft() - getPaddingRight();
		mPadding = getPaddingLeft();
		mCenter = width / 2;
		setMeasuredDimension(width, width);
	}

	/**
	 * One slice's drawing data; an inner class, so each instance is tied to a LuckView.
	 */
	public class LuckItem
	{
		/**
		 * 块区编号
		 */
		public String id;
		/**
		 * 块区颜色
		 */
		public int color;
		/**
		 * 文字
		 */
		public String text;
		/**
		 * 文字颜色
		 */
		public int textColor;
		/**
		 * 文字大小
		 */
		public float textSize;
		/**
		 * 图标
		 */
		public Bitmap icon;
		/**
		 * 开始角度
		 */
		public float angle;
	}
}

package com.elnoren.customclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A-Z index bar: "★" (all), A-Z and "#". Touching reports the letter under the finger.
 */
public class SlideBar extends View
{
	private static final String[] LETTERS = { "★", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int choose = -1;
	private boolean touched;
	private OnTouchLetterChangeListenner listener;

	public SlideBar(Context context) { this(context, null); }

	public SlideBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public SlideBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) { this.listener = listener; }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (touched) canvas.drawColor(0x40000000);
		float cell = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(i == choose ? Color.WHITE : 0xFF808080);
			paint.setFakeBoldText(i == choose);
			float y = cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!touched || index != choose)
			{
				touched = true;
				choose = index;
				if (listener != null) listener.onTouchLetterChange(true, LETTERS[index]);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touched = false;
			if (listener != null && choose >= 0) listener.onTouchLetterChange(false, LETTERS[choose]);
			choose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	public interface OnTouchLetterChangeListenner
	{
		void onTouchLetterChange(boolean isTouched, String s);
	}
}

/*
 * Plays a GIF drawable resource frame by frame with android.graphics.Movie, while other images
 * draw the usual ImageView way. setImageResource decodes a movie only when the resource's file
 * name ends in .gif, and setImageDrawable drops any movie. onDraw optionally clips the canvas,
 * then draws the current frame scaled to fit and centred. It invalidates itself after each movie
 * frame, so drawing repeats for as long as a movie is set.
 */
package com.elnoren.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that plays a GIF resource (android.graphics.Movie) and can clip its picture:
 * type 0 a circle, type 1 rounded corners, any other value (the default) no clipping.
 */
@SuppressWarnings("deprecation")
public class MyGifImageView extends ImageView
{
	public static final int TYPE_CIRCLE = 0, TYPE_ROUND = 1;
	/**
	 * -1 matches neither type, so nothing is clipped until setType picks one.
	 */
	private int type = -1;
	private Movie movie;
	/**
	 * 0 means the movie has not started; the first onDraw with a movie records the current uptime
	 * here.
	 */
	private long movieStart;
	private final Path clip = new Path();
	private final RectF rect = new RectF();

	public MyGifImageView(Context context) { super(context); }

	public MyGifImageView(Context context, AttributeSet attrs) { super(context, attrs); }

	public MyGifImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public void setType(int type)
	{
		this.type = type;
		invalidate();
	}

	@Override
	public void setImageResource(int resId)
	{
		movie = null;
		TypedValue value = new TypedValue();
		// Resolving references gives a file-based resource its path in value.string, and the
		// extension of that path chooses GIF decoding.
		getResources().getValue(resId, value, true);
		if (value.string != null && value.string.toString().toLowerCase().endsWith(".gif"))
		{
			try
			{
				InputStream in = getResources().openRawResource(resId);
				movie = Movie.decodeStream(in);
				in.close();
			}
			catch (Exception e)
			{
				movie = null;
			}
			// A movie with no duration and no width is treated as a failed decode, and the view
			// falls back to the normal drawable.
			if (movie != null && movie.duration() <= 0 && movie.width() <= 0) movie = null;
			// Reset so a newly set GIF starts from its first frame.
			movieStart = 0;
		}
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(android.graphics.drawable.Drawable drawable)
	{
		movie = null;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = getHeight();
		// Skipped while the view has no size, since the clip shape would be empty.
		boolean clipped = (type == TYPE_CIRCLE || type == TYPE_ROUND) && w > 0 && h > 0;
		if (clipped)
		{
			canvas.save();
			clip.reset();
			rect.set(0, 0, w, h);
			if (type == TYPE_CIRCLE)
				clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
			else
			{
				// 8 dp corner radius, e.g. 24 px at density 3.
				float r = 8 * getResources().getDisplayMetrics().density;
				clip.addRoundRect(rect, r, r, Path.Direction.CW);
			}
			canvas.clipPath(clip);
		}
		if (movie != null && movie.width() > 0 && movie.height() > 0)
		{
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) movieStart = now;
			// A single-frame GIF reports 0 ms and gets 1000 ms, which keeps the modulo from
			// dividing by zero; 2500 ms elapsed with a 1000 ms duration gives frame time 500.
			int dur = movie.duration() > 0 ? movie.duration() : 1000;
			movie.setTime((int) ((now - movieStart) % dur));
			// Fits the movie inside the view: a 200x100 view with a 50x50 movie gives scale min(4,
			// 2) = 2, a 100x100 picture, translated by (50, 0).
			float scale = Math.min((float) w / movie.width(), (float) h / movie.height());
			canvas.save();
			canvas.translate((w - movie.width() * scale) / 2, (h - movie.height() * scale) / 2);
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			canvas.restore();
			// Schedules the next frame.
			invalidate();
		}
		else
			super.onDraw(canvas);
		// Pairs with the save made before clipping.
		if (clipped) canvas.restore();
	}
}

/*
 * A pull-to-refresh header for a list. Its outer container starts at zero height, and
 * setVisiableHeight grows it as the list is pulled. setState switches the arrow, spinner and hint
 * between normal, ready and refreshing. getContentHeight gives the full height of the inner
 * content, measuring it when no fixed height is set, so the caller can compare a pull distance
 * against it.
 */
package com.elnoren.pullrefresh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.nikooga.R;

/**
 * The pull-to-refresh header of XListView: arrow, hint text, last refresh time and a spinner.
 */
public class XListViewHeader extends LinearLayout
{
	public static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_REFRESHING = 2;
	/**
	 * container is the outer wrapper whose height follows the pull. content is the inner part
	 * whose natural height a full pull must reach.
	 */
	private final View container, content, arrow, progress;
	private final TextView hint, time;
	private final Animation rotateUp, rotateDown;
	private int state = STATE_NORMAL;

	public XListViewHeader(Context context)
	{
		super(context);
		container = View.inflate(context, R.layout.xlistview_header, null);
		// Zero height hides the header until a pull sets one.
		addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		content = container.findViewById(R.id.xlistview_header_content);
		arrow = container.findViewById(R.id.xlistview_header_arrow);
		progress = container.findViewById(R.id.xlistview_header_progressbar);
		hint = (TextView) container.findViewById(R.id.xlistview_header_hint_textview);
		time = (TextView) container.findViewById(R.id.xlistview_header_time);
		rotateUp = rotate(0f, -180f);
		rotateDown = rotate(-180f, 0f);
	}

	private static Animation rotate(float from, float to)
	{
		// The rotation is about the arrow's own centre. Fill-after keeps the final angle, so the
		// arrow stays turned once the 180 ms run ends.
		Animation a = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(180);
		a.setFillAfter(true);
		return a;
	}

	/** Height of the header content, for the list to know how far a pull must go. */
	public int getContentHeight()
	{
		// A fixed positive height is used as is. WRAP_CONTENT and MATCH_PARENT are negative, and 0
		// means unset, so all of these fall through to a measurement.
		int h = content.getLayoutParams().height;
		if (h > 0) return h;
		// UNSPECIFIED in both directions lets the content take its natural size, whatever the
		// current container height.
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return content.getMeasuredHeight();
	}

	public void setState(int newState)
	{
		// Repeating the current state returns early, so the arrow animation does not restart on
		// each repeated call.
		if (newState == state) return;
		if (newState == STATE_REFRESHING)
		{
			// Clearing drops the fill-after rotation, so the arrow is upright when it is shown
			// again.
			arrow.clearAnimation();
			arrow.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
			hint.setText("正在加载...");
		}
		else
		{
			arrow.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			if (newState == STATE_READY)
			{
				arrow.startAnimation(rotateUp);
				hint.setText("松开刷新数据");
			}
			else
			{
				// Only a change from ready to normal animates the arrow back down. Coming from
				// refreshing, the arrow's animation was already cleared, so it is simply upright.
				if (state == STATE_READY) arrow.startAnimation(rotateDown);
				else arrow.clearAnimation();
				hint.setText("下拉刷新");
			}
		}
		state = newState;
	}

	public void setTime(String text) { time.setText(text); }

	public void setVisiableHeight(int height)
	{
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		// Negative heights clamp to 0, the same rule as the footer's margin.
		lp.height = Math.max(0, height);
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() { return container.getLayoutParams().height; }
}

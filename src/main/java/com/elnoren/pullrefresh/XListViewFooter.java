/*
 * A footer view that shows either a hint text or a progress spinner under a list, switched by
 * setState. hide collapses its content to zero height and show restores it. setBottomMargin
 * stretches the space under the content, never below zero, and getBottomMargin reads that stretch
 * back.
 */
package com.elnoren.pullrefresh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.nikooga.R;

/**
 * The load-more footer of XListView: a hint text and a spinner.
 */
public class XListViewFooter extends LinearLayout
{
	/**
	 * Only STATE_LOADING shows the spinner instead of the hint, and only STATE_READY replaces the
	 * hint with its fixed release text.
	 */
	public static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_LOADING = 2;
	private final View content, progress;
	private final TextView hint;
	/**
	 * The hint in every state except STATE_READY. setNormalText replaces it.
	 */
	private String normalText = "查看更多";
	private int state = STATE_NORMAL;

	public XListViewFooter(Context context)
	{
		super(context);
		View v = View.inflate(context, R.layout.xlistview_footer, null);
		addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = v.findViewById(R.id.xlistview_footer_content);
		progress = v.findViewById(R.id.xlistview_footer_progressbar);
		hint = (TextView) v.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int newState)
	{
		state = newState;
		progress.setVisibility(newState == STATE_LOADING ? View.VISIBLE : View.GONE);
		hint.setVisibility(newState == STATE_LOADING ? View.GONE : View.VISIBLE);
		// Loading hides the hint but still sets it to normalText, so the text is already right
		// when the state goes back to normal.
		hint.setText(newState == STATE_READY ? "松开载入更多" : normalText);
	}

	public int getState() { return state; }

	public void setNormalText(String text)
	{
		normalText = text;
		// Only normal shows normalText at once: ready keeps its own text and loading hides the
		// hint. Those states take the new text on their next setState.
		if (state == STATE_NORMAL) hint.setText(text);
	}

	public void setBottomMargin(int height)
	{
		// The cast needs content's parent in the inflated layout to be a LinearLayout. The margin
		// sits on content, not on this view.
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		// A negative height clamps to 0, so -12 gives a margin of 0.
		lp.bottomMargin = Math.max(0, height);
		content.setLayoutParams(lp);
	}

	public int getBottomMargin() { return ((LayoutParams) content.getLayoutParams()).bottomMargin; }

	public void hide()
	{
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		// Zero height as well as GONE keeps the footer from taking any room. show puts
		// WRAP_CONTENT back.
		lp.height = 0;
		content.setLayoutParams(lp);
		content.setVisibility(View.GONE);
	}

	public void show()
	{
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		content.setLayoutParams(lp);
		content.setVisibility(View.VISIBLE);
	}
}

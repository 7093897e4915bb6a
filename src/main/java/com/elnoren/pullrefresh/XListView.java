/*
 * Adds a header that grows as the user drags down at the top of the list, and a footer whose
 * bottom margin grows as they drag up at the bottom. onTouchEvent turns each move into a damped
 * size change, and on release decides whether to start a refresh or a load. A Scroller then
 * animates the header or footer back, with computeScroll applying each step. pullRefreshing and
 * pullLoading stay set until the caller calls stopRefresh or stopLoadMore, which blocks repeated
 * callbacks meanwhile. The view keeps itself as its own scroll listener to track the item count,
 * and forwards events to the listener the caller sets.
 */
package com.elnoren.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with a pull-to-refresh header (row 0) and a load-more footer (last row). Pulling the
 * header past its height, or the footer up, or tapping the footer, calls the listener.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener
{
	private static final int SCROLL_DURATION = 400, PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Finger movement is divided by 1.8, so a 90 px drag changes the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * -1 means no drag is being tracked; it is reset on release.
	 */
	private float lastY = -1;
	private final Scroller scroller;
	/**
	 * Tells computeScroll whether the Scroller's values resize the header or the footer margin.
	 */
	private boolean scrollBackHeader;
	private OnScrollListener scrollListener;
	private IXListViewListener listener;
	private final XListViewHeader header;
	/**
	 * The header height a release must exceed to start a refresh, and the height the header keeps
	 * while refreshing.
	 */
	private int headerHeight;
	private boolean enablePullRefresh = true, pullRefreshing;
	private final XListViewFooter footer;
	private boolean enablePullLoad, pullLoading, footerAdded;
	private int totalItemCount;

	public XListView(Context context) { this(context, null); }

	public XListView(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.listViewStyle); }

	public XListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		// Goes to super because the override below only stores the caller's listener.
		super.setOnScrollListener(this);
		header = new XListViewHeader(context);
		headerHeight = header.getContentHeight();
		addHeaderView(header);
		footer = new XListViewFooter(context);
		// Hidden until setPullLoadEnable(true).
		footer.hide();
		footer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { startLoadMore(); }
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// The footer is added only on the first setAdapter call, so later adapters don't add it
		// again.
		if (!footerAdded)
		{
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable)
	{
		enablePullRefresh = enable;
		if (!enable) header.setVisiableHeight(0);
	}

	public void setPullLoadEnable(boolean enable)
	{
		enablePullLoad = enable;
		if (!enable)
		{
			footer.hide();
			footer.setOnClickListener(null);
		}
		else
		{
			// Clears a load left pending, so the footer is ready to be tapped or pulled again.
			pullLoading = false;
			footer.show();
			footer.setState(XListViewFooter.STATE_NORMAL);
			footer.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) { startLoadMore(); }
			});
		}
	}

	public void setPullLoadText(String text) { footer.setNormalText(text); }

	public void stopRefresh()
	{
		if (pullRefreshing)
		{
			pullRefreshing = false;
			// With the flag cleared first, the reset scrolls the header all the way to 0.
			resetHeaderHeight();
			header.setState(XListViewHeader.STATE_NORMAL);
		}
	}

	public void stopLoadMore()
	{
		if (pullLoading)
		{
			pullLoading = false;
			footer.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) { header.setTime(time); }

	public void setXListViewListener(IXListViewListener l) { listener = l; }

	@Override
	public void setOnScrollListener(OnScrollListener l) { scrollListener = l; }

	private void updateHeaderHeight(float delta)
	{
		// The delta can be negative, so dragging back up shrinks the header.
		header.setVisiableHeight((int) delta + header.getVisiableHeight());
		if (enablePullRefresh && !pullRefreshing)
			header.setState(header.getVisiableHeight() > headerHeight ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		// Keeps the list pinned to the top while the header changes size.
		setSelection(0);
	}

	private void resetHeaderHeight()
	{
		int height = header.getVisiableHeight();
		// Nothing to animate when the header is hidden, or when it is refreshing and already no
		// taller than headerHeight; refreshing at 150 px with headerHeight 60 animates from 150 to
		// 60.
		if (height == 0 || (pullRefreshing && height <= headerHeight)) return;
		int finalHeight = pullRefreshing ? headerHeight : 0;
		scrollBackHeader = true;
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta)
	{
		int height = footer.getBottomMargin() + (int) delta;
		if (enablePullLoad && !pullLoading)
			footer.setState(height > PULL_LOAD_MORE_DELTA ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		footer.setBottomMargin(height);
	}

	private void resetFooterHeight()
	{
		int bottomMargin = footer.getBottomMargin();
		if (bottomMargin > 0)
		{
			scrollBackHeader = false;
			// Animates the margin from its current value down to 0.
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore()
	{
		// Guards against a second onLoadMore while one is still pending.
		if (!enablePullLoad || pullLoading) return;
		pullLoading = true;
		footer.setState(XListViewFooter.STATE_LOADING);
		if (listener != null) listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The first event after a reset need not be ACTION_DOWN, so the position is seeded here.
		if (lastY == -1) lastY = ev.getRawY();
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header only follows the finger when the top row is visible and the header is
			// already open or the drag is downward; otherwise the footer is tried when the last
			// row is visible.
			if (enablePullRefresh && getFirstVisiblePosition() == 0 && (header.getVisiableHeight() > 0 || deltaY > 0))
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1 && (footer.getBottomMargin() > 0 || deltaY < 0))
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			break;
		// Any other action, such as up or cancel, ends the drag and settles the header and footer.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0)
			{
				if (enablePullRefresh && !pullRefreshing && header.getVisiableHeight() > headerHeight)
				{
					pullRefreshing = true;
					header.setState(XListViewHeader.STATE_REFRESHING);
					if (listener != null) listener.onRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == totalItemCount - 1)
			{
				// A load starts only when the footer was pulled past 50 px.
				if (enablePullLoad && footer.getBottomMargin() > PULL_LOAD_MORE_DELTA) startLoadMore();
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			if (scrollBackHeader) header.setVisiableHeight(scroller.getCurrY());
			else footer.setBottomMargin(scroller.getCurrY());
			// Keeps asking for frames until the Scroller finishes.
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The count includes the header and footer rows, and the last-row checks in onTouchEvent
		// compare against it.
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	public interface IXListViewListener
	{
		void onRefresh();

		void onLoadMore();
	}
}

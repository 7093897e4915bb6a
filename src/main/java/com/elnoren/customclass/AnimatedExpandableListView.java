/*
 * Animates the opening and closing of expandable-list groups. While a group animates, it shows one
 * placeholder row that holds the real child views and whose height a ValueAnimator drives. The
 * list registers the animation in the adapter's map, then expands the group, or for a collapse
 * only refreshes it, after which the adapter reports one child and builds the placeholder. When
 * the animator ends, the adapter removes the entry, finishes a collapse through its link to the
 * list, and refreshes so the real rows return.
 */
package com.elnoren.customclass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that can open and close a group with a height animation. While a group
 * animates, its adapter shows one stand-in row that draws the real children in a growing or
 * shrinking box.
 */
public class AnimatedExpandableListView extends ExpandableListView
{
	private static final int DURATION = 300;
	private AnimatedExpandableListAdapter adapter;

	public AnimatedExpandableListView(Context context) { super(context); }

	public AnimatedExpandableListView(Context context, AttributeSet attrs) { super(context, attrs); }

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	public void setAdapter(ExpandableListAdapter a)
	{
		super.setAdapter(a);
		if (a instanceof AnimatedExpandableListAdapter)
		{
			adapter = (AnimatedExpandableListAdapter) a;
			adapter.parent = this;
		}
	}

	public boolean expandGroupWithAnimation(int groupPos)
	{
		// A group whose header is off screen expands at once, with no animation.
		if (adapter == null || !isGroupVisible(groupPos)) return expandGroup(groupPos);
		// Registered before expandGroup so that the list's next query of this group's children
		// gets the single placeholder row.
		adapter.startAnimation(groupPos, true);
		return expandGroup(groupPos);
	}

	public boolean collapseGroupWithAnimation(int groupPos)
	{
		if (adapter == null || !isGroupVisible(groupPos) || !isGroupExpanded(groupPos)) return collapseGroup(groupPos);
		adapter.startAnimation(groupPos, false);
		// The group stays expanded for now: the refresh swaps in the placeholder, and
		// collapseGroup runs only when the animator ends, so true is returned before the group is
		// closed.
		adapter.notifyDataSetChanged();
		return true;
	}

	private boolean isGroupVisible(int groupPos)
	{
		int flat = getFlatListPosition(getPackedPositionForGroup(groupPos));
		return flat >= getFirstVisiblePosition() && flat <= getLastVisiblePosition();
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Keyed by group position; an entry exists only while that group animates.
		 */
		private final SparseArray<GroupAnim> anims = new SparseArray<GroupAnim>();
		private AnimatedExpandableListView parent;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		public boolean isAnimating(int groupPosition) { return anims.get(groupPosition) != null; }

		void startAnimation(int groupPosition, boolean expanding)
		{
			GroupAnim a = new GroupAnim();
			a.group = groupPosition;
			a.expanding = expanding;
			anims.put(groupPosition, a);
		}

		@Override
		public final int getChildrenCount(int groupPosition)
		{
			return isAnimating(groupPosition) ? 1 : getRealChildrenCount(groupPosition);
		}

		@Override
		public int getChildTypeCount() { return 2; }

		/**
		 * Type 1 keeps placeholders and real child views from being recycled into each other.
		 */
		@Override
		public int getChildType(int groupPosition, int childPosition) { return isAnimating(groupPosition) ? 1 : 0; }

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup list)
		{
			final GroupAnim a = anims.get(groupPosition);
			if (a == null) return getRealChildView(groupPosition, childPosition, isLastChild, convertView, list);
			DummyView dummy = new DummyView(list.getContext(), a);
			int wSpec = MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY);
			int total = 0, n = getRealChildrenCount(groupPosition);
			// Measuring stops once the heights reach the list height: an 800 px list with 300 px
			// children measures three of them, for a total of 900.
			for (int i = 0; i < n && total < list.getHeight(); i++)
			{
				View v = getRealChildView(groupPosition, i, i == n - 1, null, dummy);
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				int hSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				v.measure(wSpec, hSpec);
				total += v.getMeasuredHeight();
				dummy.add(v);
			}
			// Later calls during the same animation rebuild the box but reuse the first animator.
			if (a.animator == null)
			{
				a.height = a.expanding ? 0 : total;
				// Expanding runs from 0 to total and collapsing from total to 0; a total of 450
				// expands from 0 to 450 px over 300 ms.
				a.animator = ValueAnimator.ofInt(a.height, a.expanding ? total : 0).setDuration(DURATION);
				a.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					public void onAnimationUpdate(ValueAnimator va)
					{
						a.height = (Integer) va.getAnimatedValue();
						if (a.view != null) a.view.requestLayout();
					}
				});
				a.animator.addListener(new AnimatorListenerAdapter()
				{
					public void onAnimationEnd(Animator animation)
					{
						// Removed first so that getChildrenCount gives the real count on the
						// refresh below.
						anims.remove(a.group);
						if (!a.expanding && parent != null) parent.collapseGroup(a.group);
						notifyDataSetChanged();
					}
				});
				a.animator.start();
			}
			// Lets the update listener resize the box the list is showing now.
			a.view = dummy;
			return dummy;
		}
	}

	private static class GroupAnim
	{
		int group, height;
		boolean expanding;
		ValueAnimator animator;
		View view;
	}

	private static class DummyView extends ViewGroup
	{
		private final GroupAnim anim;

		DummyView(Context context, GroupAnim anim)
		{
			super(context);
			this.anim = anim;
		}

		void add(View v)
		{
			addViewInLayout(v, -1, new LayoutParams(LayoutParams.MATCH_PARENT, v.getMeasuredHeight()), true);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The height spec is ignored, so the box is as tall as the current animated value
			// while its children keep their full heights.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), anim.height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int top = 0;
			for (int i = 0; i < getChildCount(); i++)
			{
				View v = getChildAt(i);
				v.layout(0, top, v.getMeasuredWidth(), top + v.getMeasuredHeight());
				top += v.getMeasuredHeight();
			}
		}
	}
}

/*
 * Shows the tags of one category in an expandable list, grouped by tag category, and opens a
 * search screen when a tag is tapped. onCreate reads the category and title from the intent. If
 * the intent asks for a sync, syncTagsTask refreshes the local tag tables in the background and
 * then calls initTags; otherwise initTags runs at once. initTags builds TagGroup objects from the
 * user database and hands them to TagAdapter. TagAdapter gives each group a single child view that
 * lays out its tags three per row. Group taps play an arrow rotation, and the load state blocks
 * further taps until that animation ends.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.AnimatedExpandableListView;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;
import com.elnoren.db.TagCategory;
import com.elnoren.db.Tags;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class TagsActivity extends HRActivity
{
	/**
	 * Decimal string form of category, used in the database where clauses and passed on to the
	 * search screen.
	 */
	private String categoryId = "";
	private String title = "";
	private List<TagGroup> mList;
	private AnimatedExpandableListView mListView;
	private TagAdapter mTagAdapter;
	private List<Tags> tagList;
	private RotateAnimation animation;
	/**
	 * Pixel sizes set in initObject and read by TagAdapter when it builds tag rows.
	 */
	private int tagPadding;
	private int tagWidth;
	private int space;
	/**
	 * The category extra, or -1 when the intent has none; onResume also compares it with 4.
	 */
	private int category;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tags);

		getIntentValue();
		initObject();

		if (getIntent().getBooleanExtra("sync", false))
		{
			// Removed so that later reads of this intent no longer request a sync.
			getIntent().removeExtra("sync");
			showWait("正在加载...");
			new syncTagsTask().execute();
		} else
			initTags();

	}

	private void getIntentValue()
	{
		Intent intent = getIntent();
		category = intent.getIntExtra("category", -1);
		title = intent.getStringExtra("title");
		// For example, category 3 gives "3", and a missing extra gives "-1".
		categoryId = "" + category;
	}

	@Override
	protected void onDestroy()
	{
		mListView = null;
		mList = null;
		tagList = null;
		mTagAdapter = null;
		animation = null;
		categoryId = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	// 从数据库读取分类和标签并显示
	private void initTags()
	{
		// Categories come back ordered by ordIdx, which sets the group order; tags come back
		// ordered by tagCategoryId and then by name, which sets the order inside each group.
		FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
		List<TagCategory> tagCategoryList = db
				.findAllByWhere(
						TagCategory.class,
						String.format("categoryId='%1$s'",
								TextUtils.isEmpty(categoryId) ? "" : categoryId),
						"ordIdx");
		tagList = db.findAllByWhere(
				Tags.class,
				String.format("categoryId='%1$s'",
						TextUtils.isEmpty(categoryId) ? "" : categoryId),
				"tagCategoryId,name");
		int i = 0;
		for (TagCategory tagCategory : tagCategoryList)
		{
			TagGroup taggroup = new TagGroup();
			taggroup.groupName = tagCategory.getName();
			taggroup.idStr = tagCategory.getIdStr();
			// Each category scans the whole tag list and matches ids ignoring case. A tag whose
			// category id matches no category is never shown.
			for (Tags tag : tagList)
			{
				if (tag.getTagCategoryId().equalsIgnoreCase(taggroup.idStr))
				{
					taggroup.tags.add(tag);
				}
			}
			mList.add(taggroup);
		}
		mTagAdapter.setData(mList);
		mListView.setAdapter(mTagAdapter);
		// Every group starts expanded with no animation; the animated calls are used only for user
		// taps.
		for(i = 0;i<mList.size();i++){
			mListView.expandGroup(i);// 设置默认展开
		}
	}

	@Override
	protected void onResume()
	{
		TextView tvattention = (TextView) findViewById(R.id.tags_tvattention);
		// Set in onResume so the link updates after returning from CategoryActivity. It is hidden
		// when the user already follows this category or when category is above 4.
		tvattention.setVisibility(getCurrentUser().categoryIsAttentioned(category)||category>4?View.GONE:View.VISIBLE);
		tvattention.setOnClickListener(this);
		super.onResume();
	}

	private void initObject()
	{
		findViewById(R.id.tags_btnback).setOnClickListener(this);
		TextView tvtitle = (TextView) findViewById(R.id.tags_tvtitle);
		tvtitle.setText(title);
		mList = new ArrayList<TagGroup>();
		mTagAdapter = new TagAdapter(this);
		mListView = (AnimatedExpandableListView) findViewById(R.id.tags_lv);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置点击列表后背景透明
		
		mListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
				{
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id)
					{
						boolean ret = false;
						// Only one toggle can run at a time: the load state changes here, and
						// initAnimation's end listener sets it back to STYLE_NONE. Returning true
						// consumes the click, because the animated expand or collapse call has
						// already toggled the group.
						if (getLoadState() == STYLE_NONE)
						{
							setLoadState(6);
							GroupHolder holder = (GroupHolder) v.getTag();
							// Half the width is used for both pivot coordinates, which is the
							// centre of a square arrow image.
							float w = holder.ivArrow.getWidth() / 2;
							initAnimation(holder.ivArrow, w, w);
							if (mListView.isGroupExpanded(groupPosition))
								mListView.collapseGroupWithAnimation(groupPosition);
							else
								mListView.expandGroupWithAnimation(groupPosition);
							holder.ivArrow
									.startAnimation(TagsActivity.this.animation);
							ret = true;
						}
						return ret;
					}
				});
		// With space 36, tagPadding 24 and a 6dp margin of 18 px, a 1080 px screen gives 1080 - 36
		// - 72 - 48 = 924 px for the three tags of a row.
		space = Util.dip2px(this, 12);
		tagPadding = Util.dip2px(this, 8);
		tagWidth = Util.getScreenWidth(this) - Util.dip2px(this, 6) * 2 - space
				* 2 - tagPadding * 2;
	}

	/**
	 * Each tap builds a fresh 0 to 180 degree rotation lasting 300 ms. fillAfter is false, so the
	 * arrow springs back when the animation ends. getGroupView then swaps in the flipped or
	 * unflipped bitmap to show the final direction.
	 */
	private void initAnimation(final View v, float pivotX, float pivotY)
	{
		animation = new RotateAnimation(0f, 180f, pivotX, pivotY);
		animation.setDuration(300L);
		animation.setFillAfter(false);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Releases the group-click guard set in onGroupClick.
				setLoadState(STYLE_NONE);
				if (v != null)
					v.clearAnimation();
			}
		});
	}

	private void showForumView(Tags tag)
	{
		if (tag != null)
		{
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("tagName", tag.getName());
			intent.putExtra("tagId", tag.getIdStr());
			// Sent as the string form, whereas showCategoryView sends the int.
			intent.putExtra("category", categoryId);
			intent.putExtra("categoryName", title);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private void showCategoryView()
	{
		Intent intent = new Intent(this, CategoryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("category", category);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tags_btnback:
			finish();
			break;
		case R.id.tags_tvattention:
			showCategoryView();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only when the launching intent asks for a sync; onPostExecute then builds the list from
	 * the refreshed database.
	 */
	private class syncTagsTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Always reports success. The last-update time is stored under a per-user key only
			// when the tag sync succeeded and the server returns a non-empty time.
			if (!Tags.syncTags(TagsActivity.this, getUserDb()))
				return true;
			String date = Contact.getServerTime();
			if (!TextUtils.isEmpty(date))
			{
				MySharedPreferences
						.getInstance(TagsActivity.this)
						.edit()
						.putString("lastUpdateTime_tags"
								+ getCurrentUser().IDStr, date).commit();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Closes the wait dialog that onCreate opened before starting this task.
			waitClose();
			// The screen may be gone by now: onDestroy nulled the list.
			if (mList == null)
				return;
			initTags();
			super.onPostExecute(result);
		}
	}

	/**
	 * Each group reports exactly one child, and that child view holds all the tags of the group.
	 * As a result, a group's height does not depend on how many rows its tags fill.
	 */
	private class TagAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
	{
		private List<TagGroup> items;
		private int[] colors = new int[]
		{ Color.RED, Color.GRAY, Color.BLUE, Color.YELLOW, Color.LTGRAY,
				Color.MAGENTA, Color.GREEN };// 分组标题色块按顺序循环使用的颜色

		private LayoutInflater inflater;
		private Context context;
		/**
		 * arraow2 is arraow1 rotated 180 degrees through the matrix; getGroupView shows it for
		 * expanded groups.
		 */
		private Bitmap arraow1, arraow2;
		private int textColor;

		public TagAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			arraow1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.arrow);
			Matrix matrix = new Matrix();
			matrix.postRotate(180);
			arraow2 = Bitmap.createBitmap(arraow1, 0, 0, arraow1.getWidth(),
					arraow1.getHeight(), matrix, true);
			textColor = getResources().getColor(R.color.c_808080);
		}

		public void setData(List<TagGroup> items)
		{
			this.items = items;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			TagGroup tagGroup = items.get(groupPosition);
			LinearLayout linearLayout;
			if (convertView == null)
			{
				linearLayout = new LinearLayout(context);
				convertView = linearLayout;
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else
			{
				linearLayout = (LinearLayout) convertView;
			}
			int h = Util.dip2px(context, 70);
			// Three tags share tagWidth, less 10 px each; for example, 924 / 3 - 10 = 298 px.
			int w = (tagWidth / 3) - 10;
			
			// A recycled view may still hold rows from another group, so it is emptied before the
			// rows are rebuilt.
			linearLayout.removeAllViews();
			int i = 0;
			LinearLayout row = null;
			ViewGroup.LayoutParams lp;
			// 每行放三个标签，标签之间插入间隔视图
			for (Tags tag : tagGroup.tags)
			{
				// Repeats the category match that initTags already applied when it filled the
				// group.
				if (tagGroup.idStr.equalsIgnoreCase(tag.getTagCategoryId()))
				{
					// A new row starts at tags 0, 3, 6 and so on, so five tags fill one full row
					// and a second row of two.
					if (i % 3 == 0)
					{
						row = new LinearLayout(context);
						row.setOrientation(LinearLayout.HORIZONTAL);
						row.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, h));
						row.setPadding(tagPadding, tagPadding, tagPadding,
								tagPadding);
						linearLayout.addView(row);
					}
					TextView tv = new TextView(context);
					tv.setHeight(h);
					tv.setWidth(w);
					tv.setTextColor(textColor);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundResource(R.drawable.selector_topic);
					tv.setText(tag.getName());
					// The Tags object rides on the view so the shared click code can read it back.
					tv.setTag(tag);
					tv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Tags tag = (Tags) v.getTag();
							showForumView(tag);
						}
					});
					row.addView(tv);
					// Spacers follow only the first and second tags of a row, giving the pattern
					// tag, gap, tag, gap, tag.
					if (i % 3 < 2)
					{
						View v = new View(context);
						lp = new ViewGroup.LayoutParams(space,
								ViewGroup.LayoutParams.MATCH_PARENT);
						v.setLayoutParams(lp);
						row.addView(v);
					}
					i++;
				}
			}

			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition)
		{
			return 1;
		}

		@Override
		public TagGroup getGroup(int groupPosition)
		{
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			TagGroup item = getGroup(groupPosition);
			GroupHolder holder;
			if (convertView == null)
			{
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.taggroup, parent, false);
				holder.ivArrow = (ImageView) convertView
						.findViewById(R.id.taggroup_ivarrow);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.taggroup_tvtitle);
				holder.shape = convertView.findViewById(R.id.taggroup_shape);
				convertView.setTag(holder);
			} else
			{
				holder = (GroupHolder) convertView.getTag();
			}
			// While the group animates, the current bitmap is left alone so the rotation shows;
			// the final bitmap is set on a later redraw.
			if (!isAnimating(groupPosition))
				holder.ivArrow.setImageBitmap(isExpanded ? arraow2 : arraow1);
			holder.tvTitle.setText(item.groupName);
			// Colours cycle through the array by position; for example, group 9 with 7 colours
			// uses index 2, blue.
			int colorIndex = groupPosition;
			if (groupPosition > colors.length - 1)
			{
				colorIndex = groupPosition % colors.length;
			}
			// The shape view's background must be a GradientDrawable for this cast to succeed.
			GradientDrawable myGrad = (GradientDrawable) holder.shape
					.getBackground();
			myGrad.setColor(colors[colorIndex]);

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}

	}

	/**
	 * Stored as the tag of each group view; onGroupClick reads it back to find the arrow to
	 * animate.
	 */
	private class GroupHolder
	{
		ImageView ivArrow;
		TextView tvTitle;
		View shape;
	}

	/**
	 * One tag category together with the tags whose category id matched it in initTags.
	 */
	private class TagGroup
	{
		String groupName;
		String idStr;
		List<Tags> tags = new ArrayList<Tags>();
	}
}

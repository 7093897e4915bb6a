/*
 * Shows a pull-to-refresh list of forum posts for one category and topic, fetched from the server
 * through loader 0. onCreate registers a broadcast receiver, fills the category radio buttons,
 * sizes the thumbnail row and starts the first load. Refresh and load-more restart the same loader
 * with a sinceId or maxId. onLoadFinished merges the response according to the load state set just
 * before the restart. mList holds the essence posts first and the normal posts after them, and
 * mList_Essence marks how many leading entries are essence. The receiver flags the list as stale,
 * and onResume reloads it when that flag is set.
 */
package com.elnoren.nikooga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DropdownGrid;
import com.elnoren.customclass.User;
import com.elnoren.customclass.User.CategoryPost;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.Category;
import com.elnoren.db.Topic;
import com.elnoren.imageparser.PostParser;
import com.elnoren.imageparser.PostParser.PostContent;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.loader.HRLoader.HRHttpRequest;
import com.elnoren.pullrefresh.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

public class PostListActivity extends HRActivity
{
	/**
	 * Sent with every request: defaultCount as the count parameter and EssencePostCount as ir.
	 */
	private int defaultCount = 8;
	private int EssencePostCount = 2;
	private int category_id = 0;
	private int topic_id = 0;
	/**
	 * Maximum thumbnails shown per row; initConfig recomputes it from the screen width and caps it
	 * at 3.
	 */
	private int imageCount = 3;
	private List<Category> categorys;
	private List<Topic> topics;
	private PostListAdapter mAdapter;
	private XListView mListView;
	/**
	 * Ids of the categories the user follows; their order decides the radio button order through
	 * SortComparator.
	 */
	private List<Integer> followCategory;
	/**
	 * mList is what the adapter shows; its first mList_Essence.size() entries are the essence
	 * posts.
	 */
	private List<PostContent> mList, mList_Essence;
	/**
	 * Set by PostReceiver and consumed in onResume, so a change made in another screen is reloaded
	 * when this one returns.
	 */
	private boolean needRefresh = false;
	private PostReceiver postReceiver;
	/**
	 * Decoded once in the PostListAdapter constructor and recycled in onDestroy.
	 */
	private Bitmap bmpError, bmpImageNo, bmpDefault, bmpRecommend;
	private RadioGroup rg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_list);

		// Order matters: initCategory sets category_id and topic_id, which onCreateLoader reads,
		// and initViewList creates mList before any load result arrives.
		initReceiver();
		initConfig();
		initCategory();
		initViewList();
		initOnClickListener();
		showWait("正在加载...", this);
		initPostList();
	}

	private void initReceiver()
	{
		postReceiver = new PostReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elnoren.nikooga.POSTRECEIVER");
		registerReceiver(postReceiver, intentFilter);
	}

	@Override
	protected void onResume()
	{
		// When normal posts exist, only newer posts are fetched, using the first normal post
		// (index mList_Essence.size()) as sinceId; otherwise the whole list is reloaded.
		if (needRefresh)
		{
			needRefresh = false;
			if (mList.size() > mList_Essence.size())
				refresh(mList.get(mList_Essence.size()).actionIdStr);
			else
				initPostList();
		}
		super.onResume();
	}

	private void initCategory()
	{
		rg = (RadioGroup) findViewById(R.id.post_list_rg);

		// This local list shadows the categorys field, which stays null here.
		List<Category> categorys = FinalDb.create(this, Consts.databaseName).findAll(Category.class, "ord");
		followCategory = Util.intArrayToList(getCurrentUser().followCategory);
		// Sorting must come before get(0), so the default category is the first one after sorting.
		Collections.sort(categorys, new SortComparator());

		category_id = getIntent().getIntExtra("category", categorys.get(0).getId());
		// Each radio button takes the category at the same index, so the table needs at least as
		// many rows as rg has children.
		for (int i = 0; i < rg.getChildCount(); i++)
		{
			final Category category = categorys.get(i);
			if (category != null)
			{
				RadioButton rb = (RadioButton) rg.getChildAt(i);
				// Button labels use the first two characters of the name, so each name must be at
				// least two characters long.
				rb.setText(category.getName().substring(0, 2));
				rb.setTag(category.getId());
				rb.setChecked(category.getId() == category_id);
				rb.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int new_category_id = (Integer) v.getTag();
						// Tapping only opens the topic menu; category_id changes in the dismiss
						// listener once an item is picked.
						showDropdownMenu(new_category_id, v);
					}
				});
			}
		}

		// Restores the topic last used in this category from the user's saved postList; the first
		// matching entry wins.
		if (category_id > 0)
		{
			for (CategoryPost cp : getCurrentUser().postList)
			{
				if (cp.category == category_id)
				{
					topic_id = cp.topic;
					break;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void showMoreMenu()
	{
	}

	private void showDropdownMenu(final int new_category_id, View v)
	{
		// Stored in the field because the dismiss listener maps the selected index back through
		// topics.
		topics = FinalDb.create(this, Consts.databaseName).findAllByWhere(Topic.class, "category_id=" + new_category_id);
		// Item 0 is "all" (topic 0); item i+1 is topics.get(i).
		String[] menuItem = new String[topics.size() + 1];
		menuItem[0] = "全部";
		for (int i = 0; i < topics.size(); i++)
			menuItem[i + 1] = topics.get(i).getName();
		final DropdownGrid menu = new DropdownGrid(this, Util.getScreenWidth(this), new_category_id == 6 ? 5 : 0);
		menu.addItems(menuItem);
		menu.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				int selected = menu.getSelected();
				// nothing selected: restore the check on the current category
				if (selected == -1)
				{
					for (int i = 0; i < rg.getChildCount(); i++)
					{
						RadioButton rb = (RadioButton) rg.getChildAt(i);
						if ((Integer) rb.getTag() == category_id)
						{
							rb.setChecked(true);
							return;
						}
					}
					return;
				}
				boolean categoryChanged = (new_category_id != category_id);
				category_id = new_category_id;
				// For example, selected 2 gives topics.get(1).getId(), and selected 0 gives topic
				// 0.
				int new_topic_id = selected == 0 ? 0 : topics.get(selected - 1).getId();
				boolean topicChanged = (topic_id != new_topic_id);
				topic_id = new_topic_id;
				// Picking the same category and topic again triggers no reload.
				if (categoryChanged || topicChanged)
				{
					showWait("正在加载...", PostListActivity.this);
					initPostList();
				}
			}
		});
		menu.showAsDropDown(v);
	}

	private void initConfig()
	{
		// title
		findViewById(R.id.post_list_tvtitle).setOnClickListener(this);

		// imageView count
		imageCount = (Util.getScreenWidth(this) - Util.dip2px(this, 26 + 34 + 40)) / 190;
		// Example: a 1080 px wide screen at density 3 gives dip2px(100) = 300, so (1080-300)/190 =
		// 4, which is capped to 3; a 720 px screen at density 2 gives 520/190 = 2.
		if (imageCount > 3)
			imageCount = 3;
	}

	private void initOnClickListener()
	{
		findViewById(R.id.post_list_btnNewPost).setOnClickListener(this);
		findViewById(R.id.post_list_btnback).setOnClickListener(this);
	}

	private void initPostList()
	{
		// The state must be set before the loader starts, because onLoadFinished branches on it.
		// restartLoader is used once a loader exists, so the new category and topic are sent
		// instead of reusing the old result.
		setLoadState(STYLE_INIT);
		Loader<Object> loader = getLoaderManager().getLoader(0);
		if (loader == null)
			getLoaderManager().initLoader(0, null, this);
		else
			getLoaderManager().restartLoader(0, null, this);
	}

	private void openPost(int position)
	{
		// position is already an index into mList; the list click handler subtracts the header
		// row.
		PostContent post = mList.get(position);
		Intent intent = new Intent(this, PostDetailActivity.class);
		intent.putExtra("postId", post.postIdStr);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void newPost()
	{
		Intent intent = new Intent(this, PostActivity.class);
		intent.putExtra("category_id", category_id);
		intent.putExtra("topic_id", topic_id);
		intent.putExtra("style", PostParser.STYLE_POST);
		intent.putExtra("title", "发表帖子");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void afterRefresh()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(Util.friendly_time(new Date(System.currentTimeMillis())));

		// An empty result shows the empty text and turns off load-more, which keeps onLoadMore
		// from reading mList.get(-1).
		if (mList.size() == 0)
		{
			mListView.setPullLoadEnable(false);
			findViewById(R.id.post_list_tvempty).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.post_list_tvempty).setVisibility(View.GONE);
			mListView.setPullLoadEnable(true);
		}
	}

	private void initViewList()
	{
		mList = new ArrayList<PostContent>();
		mList_Essence = new ArrayList<PostContent>();
		mListView = (XListView) findViewById(R.id.post_list_listview);
		mListView.setPullLoadEnable(true);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new PostListAdapter(this);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// XListView puts a header at position 0, so list index = position - 1; positions
				// past mList, such as the footer, are ignored.
				if (position < mList.size() + 1 && position > 0)
					openPost(position - 1);
			}
		});

		mListView.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
				// A refresh needs an idle loader and at least one normal post to take sinceId
				// from; otherwise it just stops the pull indicators.
				if (mList.size() > mList_Essence.size() && getLoadState() == STYLE_NONE)
					refresh(mList.get(mList_Essence.size()).actionIdStr);
				else
					afterRefresh();
			}

			@Override
			public void onLoadMore()
			{
				// The last post's actionIdStr becomes maxId, so older posts are fetched and
				// appended.
				if (getLoadState() == STYLE_NONE)
					loadMore(mList.get(mList.size() - 1).actionIdStr);
				else
					afterRefresh();
			}
		});
	}

	/**
	 * sinceId asks for posts newer than the given one; onLoadFinished inserts them ahead of the
	 * existing normal posts.
	 */
	private void refresh(String sinceId)
	{
		setLoadState(STYLE_REFRESH);
		Bundle bundle = new Bundle();
		bundle.putString("sinceId", sinceId);
		getLoaderManager().restartLoader(0, bundle, this);
	}

	private void loadMore(String maxId)
	{
		setLoadState(STYLE_LOADMORE);
		Bundle bundle = new Bundle();
		bundle.putString("maxId", maxId);
		getLoaderManager().restartLoader(0, bundle, this);
	}

	private void showSearch()
	{
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.post_list_btnback:
				finish();
				break;
			case R.id.post_list_tvtitle:
				showSearch();
				break;
			case R.id.post_list_btnNewPost:
				// A logged-out user is sent to the login view instead of the new-post screen.
				if (User.getInstance(this).checkUser())
					newPost();
				else
					Util.showLoginView(this, 0);
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.d("iori", "postlist.onDestroy");
		mListView = null;
		if (mList != null)
		{
			mList.clear();
			mList = null;
		}

		if (mList_Essence != null)
		{
			mList_Essence.clear();
			mList_Essence = null;
		}

		mAdapter = null;
		if (categorys != null)
		{
			categorys.clear();
			categorys = null;
		}
		if (topics != null)
		{
			topics.clear();
			topics = null;
		}
		rg = null;
		// Pairs with the registration in initReceiver.
		unregisterReceiver(postReceiver);
		if (bmpDefault != null)
		{
			bmpDefault.recycle();
			bmpDefault = null;
		}
		if (bmpImageNo != null)
		{
			bmpImageNo.recycle();
			bmpImageNo = null;
		}
		if (bmpError != null)
		{
			bmpError.recycle();
			bmpError = null;
		}
		if (bmpRecommend != null)
		{
			bmpRecommend.recycle();
			bmpRecommend = null;
		}

		// Swaps in an empty layout before the activity is torn down.
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	@Override
	public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle args)
	{
		AjaxParams params = new AjaxParams();
		// Category 0 sends no category or topic filter.
		if (category_id > 0)
		{
			params.put("category", "" + category_id);
			params.put("topic", "" + topic_id);
		}
		params.put("ir", "" + EssencePostCount);
		params.put("count", "" + defaultCount);
		// Only refresh and loadMore pass args, each setting one key; the missing key is sent as an
		// empty string.
		if (args != null)
		{
			params.put("maxId", args.getString("maxId", ""));
			params.put("sinceId", args.getString("sinceId", ""));
		}
		return new HRLoader(this, new HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(Consts.PostListURL), params));
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data)
	{
		if (data != null && data.size() > 0)
		{
			// HRLoader returns the response keyed by request URL, so the body is looked up by the
			// URL of its first request.
			String jsonValue = data.get(((HRLoader) loader).request.get(0).url);
			List<PostContent> tempList;
			switch (getLoadState())
			{
				// A full load replaces both lists. mList_Essence is replaced by the parser's
				// result, so the null checks guard what the parser returns.
				case STYLE_INIT:
					mList.clear();
					mList_Essence.clear();
					mList_Essence = PostParser.getParser(this).parserEssencePostList(jsonValue);
					if (mList_Essence != null)
						mList.addAll(mList_Essence);
					tempList = PostParser.getParser(this).parserNormalPostList(jsonValue);
					if (tempList != null)
						mList.addAll(tempList);
					break;
				// Older posts go at the end.
				case STYLE_LOADMORE:
					tempList = PostParser.getParser(this).parserNormalPostList(jsonValue);
					if (tempList != null)
						mList.addAll(tempList);
					break;
				case STYLE_REFRESH:
					// Newer normal posts go right after the essence block: with 2 essence posts
					// they are inserted at index 2.
					int index = 0;
					if (mList_Essence != null && mList_Essence.size() > 0)
						index += mList_Essence.size();

					tempList = PostParser.getParser(this).parserNormalPostList(jsonValue);
					if (tempList != null)
						mList.addAll(index, tempList);
					break;
			}
			// 更新adapter
			mAdapter.notifyDataSetChanged();
			// Only a full reload jumps back to the top; refresh and load-more keep the scroll
			// position.
			if (getLoadState() == STYLE_INIT)
				mListView.setSelection(0);
		}
		else
			myToast.showToast(this, "网络不给力哦", 1500);
		// Runs on failure as well, so the pull indicators always stop and the empty view is
		// updated.
		afterRefresh();
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the wait dialog closes the activity.
		finish();
	}

	private class PostListAdapter extends BaseAdapter
	{
		private Context context;

		public PostListAdapter(Context context)
		{
			this.context = context;
			bmpError = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
			bmpImageNo = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no);
			bmpDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_portrait);
			bmpRecommend = BitmapFactory.decodeResource(context.getResources(), R.drawable.isrecommend);
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * end is inclusive. Each thumbnail is followed by a 10 px spacer, and tapping a thumbnail
		 * opens the same post as tapping its row.
		 */
		private void addImages(LinearLayout parent, List<String> images, int start, int end, final int position)
		{
			for (int i = start; i <= end; i++)
			{
				ImageView iv = new ImageView(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(180, 210);
				lp.setMargins(2, 2, 2, 2);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
				iv.setTag(images.get(i));
				iv.setBackgroundResource(R.layout.image_bg);
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openPost(position);
					}
				});
				parent.addView(iv);
				// Clears the image before FinalBitmap loads the ":thumb" variant, showing
				// bmpImageNo while loading and bmpError on failure.
				iv.setImageDrawable(null);
				FinalBitmap.create(context).display(iv, images.get(i) + ":thumb", bmpImageNo, bmpError);
				View v = new View(context);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.MATCH_PARENT);
				v.setLayoutParams(lp2);
				parent.addView(v);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			PostContent post = mList.get(position);
			if (convertView == null)
			{
				convertView = View.inflate(context, R.layout.postitem, null);
				holder = new Holder();
				holder.tvNickName = (TextView) convertView.findViewById(R.id.post_list_tvnickname);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.post_list_ivuser);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.birthday_tvtitle);
				holder.tvDescription = (TextView) convertView.findViewById(R.id.post_list_tvdescription);

				holder.tvBrowseCount = (TextView) convertView.findViewById(R.id.post_list_tvBrowseCount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.post_list_tvReplyCount);
				holder.tvLikeCount = (TextView) convertView.findViewById(R.id.post_list_tvLikeCount);
				holder.llimages = (LinearLayout) convertView.findViewById(R.id.post_list_llimages);
				holder.ivrecommend = (ImageView) convertView.findViewById(R.id.post_list_ivrecommend);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			holder.tvNickName.setText(post.userNickName);
			holder.tvBrowseCount.setText("浏览 " + post.browse);
			holder.tvReplyCount.setText("回复 " + post.reply);
			holder.tvLikeCount.setText("点赞 " + post.praise);
			holder.tvTitle.setText(post.title);
			holder.tvDescription.setText(post.post_abstract);
			// Rows are recycled, so the old thumbnails are removed before new ones are added.
			holder.llimages.removeAllViews();
			if (post.images.size() > 0)
			{
				// Example: 5 images with imageCount 3 add indices 0 to 2; 2 images add indices 0
				// to 1.
				int i = post.images.size() > imageCount ? imageCount : post.images.size();
				LinearLayout ll = new LinearLayout(context);
				ll.setPadding(0, 0, 0, 5);
				holder.llimages.addView(ll);
				addImages(ll, post.images, 0, i - 1, position);
			}
			holder.ivImage.setImageDrawable(null);
			// The badge shows only for recommended posts that are also in the essence list.
			if (post.isRecommend && mList_Essence.contains(post))
				holder.ivrecommend.setImageResource(R.drawable.isrecommend);
			else
				holder.ivrecommend.setImageBitmap(null);
			// An empty userImage falls back to the default portrait; it is also the placeholder
			// and error image while loading.
			if (post.userImage.length() > 0)
				FinalBitmap.create(context).display(holder.ivImage, post.userImage, bmpDefault, bmpDefault);
			else
				holder.ivImage.setImageBitmap(bmpDefault);
			return convertView;
		}
	}

	private class Holder
	{
		public TextView tvNickName, tvTitle, tvDescription, tvReplyCount, tvBrowseCount, tvLikeCount;
		public ImageView ivImage, ivrecommend;
		public LinearLayout llimages;
	}

	/**
	 * Followed categories come first, in follow order, and unfollowed ones follow in ascending id
	 * order. Example: if only id 5 is followed, x = 0 and y = -1 give y - x = -1, so 5 sorts
	 * before the other category.
	 */
	private class SortComparator implements Comparator<Category>
	{
		@Override
		public int compare(Category first, Category second)
		{
			int x = followCategory.indexOf(first.getId());
			int y = followCategory.indexOf(second.getId());
			if (x <= -1 && y <= -1)
				return first.getId() - second.getId();
			if (x > -1 && y > -1)
				return x - y;
			else
				return y - x;
		}
	}

	public class PostReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Action 3 with a postId removes the matching post from the screen and still flags a
			// reload. Any other action, or action 3 without an id, falls through to only set
			// needRefresh.
			int action = intent.getIntExtra("action", -1);
			switch (action)
			{
				case 3:
					String postid = intent.getStringExtra("postId");
					if (!TextUtils.isEmpty(postid))
					{
						for (PostContent post : mList)
						{
							if (postid.equalsIgnoreCase(post.postIdStr))
							{
								mList.remove(post);
								mAdapter.notifyDataSetChanged();
								// Leaving the loop right after remove keeps the iterator from
								// running over the changed list.
								break;
							}
						}
						needRefresh = true;
						return;
					}
			}
			needRefresh = true;
		}
	}
}

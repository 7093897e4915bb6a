/*
 * Builds one category card inside a parent layout and fills it with that category's notices and
 * posts. setIsAttentioned adds or removes the card; until it has been called with true,
 * contentView is null and addPostAndNotice does nothing. The config icon opens
 * CategoryEditorDialog with the stored id, title and callback, and each post row opens
 * PostDetailActivity for its post id.
 */
package com.elnoren.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.User;
import com.elnoren.dialog.CategoryEditorDialog;
import com.elnoren.nikooga.PostDetailActivity;
import com.elnoren.nikooga.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class CategoryView {
	private Context context;
	public View categoryItem;

	private ImageView ivSetting, ivConfig;
	private TextView tvCategory, tvTopic;
	public int categoryId;
	private String categoryText;
	private CategoryEditorDialog.CategoryEditorCallback callback;
	private ViewGroup contentView;
	private ViewGroup parent;
	/**
	 * Null until the first setIsAttentioned call, so that first call always adds or removes the
	 * card whatever its value.
	 */
	public Boolean isAttentioned = null;
	private FinalBitmap fb;

	private void removeBodyView() {
		if (parent == null || categoryItem == null) {
			return;
		}
		parent.removeView(categoryItem);
	}

	/**
	 * Inflates a new card each time and looks up its child views again, so the fields refer to the
	 * newest card.
	 */
	private void initBodyView() {
		if (parent == null) {
			return;
		}

		if (ivSetting != null)
			parent.removeView(ivSetting);
		categoryItem = View.inflate(context, R.layout.category_item, null);

		parent.addView(categoryItem);
		ivConfig = (ImageView) categoryItem.findViewById(R.id.category_item_ivconfig);
		ivConfig.setOnClickListener(onClickListener);
		tvCategory = (TextView) categoryItem.findViewById(R.id.category_item_title);
		tvCategory.setText(categoryText);
		tvTopic = (TextView) categoryItem.findViewById(R.id.category_item_tvtile);
		contentView = (ViewGroup) categoryItem.findViewById(R.id.category_item_llcontent);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CategoryEditorDialog.showCategoryDialog(context, categoryId, categoryText, callback);
		}
	};

	public CategoryView(Context context, ViewGroup parent, int categoryId, String categoryText, CategoryEditorDialog.CategoryEditorCallback callback) {
		this.context = context;
		this.categoryId = categoryId;
		this.categoryText = categoryText;
		this.callback = callback;
		this.parent = parent;
		this.fb = FinalBitmap.create(context);
		fb.configLoadfailImage(R.drawable.images_no);
	}

	public void setIsAttentioned(boolean attentioned) {
		// Acts only on a real change, so repeated true calls do not add duplicate cards.
		if (isAttentioned == null || isAttentioned.booleanValue() != attentioned) {
			isAttentioned = attentioned;
			if (!isAttentioned) {
				removeBodyView();
			} else {
				initBodyView();
			}
		}
	}

	public void addPostAndNotice(List<User.CategoryPost> postList, List<User.CategoryNotice> noticeList) {
		if (contentView != null) {
			contentView.removeAllViews();
			if (noticeList != null && noticeList.size() > 0) {
				for (User.CategoryNotice item : noticeList) {
					if (item.category == categoryId) {
						View convertView = View.inflate(context, R.layout.main_noticeitem, null);
						contentView.addView(convertView);
						TextView tvContent = (TextView) convertView.findViewById(R.id.notice_item_content);
						tvContent.setText(item.content);
						if (categoryId != 3) {
							// Each matching notice overwrites the topic line, so the last matching
							// notice's intro is the one shown. Category 3 keeps its topic text
							// unchanged.
							tvTopic.setText(item.intro);
						}
					}
				}
			}
			if (postList != null && postList.size() > 0) {
				// The passed postList only decides whether this loop runs; the posts themselves
				// come from the User singleton's postList, filtered by this categoryId.
				for (final User.CategoryPost item : User.getInstance(context).postList) {
					if (item.category == categoryId) {
						addPostItem(item);
					}
				}
			}
		}
	}

	private void addPostItem(final User.CategoryPost post) {
		View convertView = View.inflate(context, R.layout.main_postitem, null);
		// Adds a divider only after an existing child, so notices and posts in the content area
		// are separated but nothing comes before the first item.
		if (contentView.getChildCount() > 0) {
			View divider = new View(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			divider.setLayoutParams(lp);
			divider.setBackgroundResource(R.drawable.line);
			contentView.addView(divider);
		}
		contentView.addView(convertView);
		ImageView ivUser = (ImageView) convertView.findViewById(R.id.main_post_ivuser);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.main_post_tvtitle);
		TextView tvTime = (TextView) convertView.findViewById(R.id.main_post_tvtime);
		TextView tvUser = (TextView) convertView.findViewById(R.id.main_post_tvuser);
		TextView tvDescription = (TextView) convertView.findViewById(R.id.main_post_tvdescription);
		TextView tvBrowse = (TextView) convertView.findViewById(R.id.main_post_tvbrowse);
		tvTitle.setText(post.title);
		tvTime.setText(post.time);
		tvDescription.setText(post.description);
		tvUser.setText(post.userNickName);
		tvBrowse.setText(post.browseCount);
		// Passes a placeholder bitmap decoded for every row, in addition to the load-fail image
		// set in the constructor.
		fb.display(ivUser, post.imageUrl, BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no));

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPost(post.id);
			}
		});
	}

	private void openPost(String postId) {
		Intent intent = new Intent(context, PostDetailActivity.class);
		intent.putExtra("postId", postId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}

/*
 * Lets the user pick up to 6 images from the list passed in as "data", keeping the picks in a
 * SelectImageList. The picks are mirrored as a strip of thumbnails in a horizontal scroll view.
 * Grid taps toggle an image in or out of the list; tapping a thumbnail removes it. After each
 * change the grid adapter, which shares the same list, is invalidated so it redraws the selection
 * state. The count label is also refreshed. OK saves the list and returns RESULT_OK; back returns
 * without saving.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.FileHelper;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.image.ImageItem;
import com.elnoren.image.ImgsAdapter;
import com.elnoren.image.SelectImageList;
import com.elnoren.loader.HRActivity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ImageSelectActivity extends HRActivity implements View.OnClickListener {
	private FinalBitmap fb;
	private Bitmap failbmp;

	private SelectImageList selImageList;
	private ImgsAdapter imageAdapter;
	private List<ImageItem> dataList;
	private ViewGroup imageViewParent;
	private HorizontalScrollView hsv;
	private GridView imgGridView;
	private TextView tvCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_select);

		initObject();
		initImageViews();
		initGridView();
	}

	private void initObject() {
		fb = FinalBitmap.create(this);
		failbmp = BitmapFactory.decodeResource(getResources(), R.drawable.images_no);

		selImageList = new SelectImageList(this);

		hsv = (HorizontalScrollView) findViewById(R.id.image_select_hsv);
		tvCount = (TextView) findViewById(R.id.image_select_tvcount);

		// Unchecked cast of the list ImageFloderActivity put under "data"; the grid's positions
		// index into this list.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra("data");

		findViewById(R.id.image_select_btnback).setOnClickListener(this);
		findViewById(R.id.image_select_tvok).setOnClickListener(this);

		setCountText();
	}

	private void initImageViews() {
		imageViewParent = (ViewGroup) findViewById(R.id.image_select_llimage);
		// Rebuilds a thumbnail for each path the list holds when constructed, so the strip matches
		// the selection from the start.
		for (String img : selImageList) {
			insertImage(img);
		}
	}

	private void setCountText() {
		tvCount.setText(String.format("已选择\n(%1$d/%2$d)", selImageList.size(), 6));
	}

	private void initGridView() {
		imgGridView = (GridView) findViewById(R.id.image_select_gridview);
		imageAdapter = new ImgsAdapter(this, dataList, selImageList);
		imgGridView.setAdapter(imageAdapter);
		imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = dataList.get(position);
				// Selection is keyed by image path, so the same file cannot be added twice.
				if (selImageList.contains(item.imagePath)) {
					selImageList.remove(item.imagePath);
					removeImage(item.imagePath);
				} else {
					// The cap of 6 is checked only when adding, and the same number appears in the
					// count label and the toast, so all three must change together.
					if (selImageList.size() >= 6) {
						myToast.showToast(ImageSelectActivity.this, String.format("最多只能选择张%1$d图片", 6), 1500);
						return;
					}
					// Files of size zero or less are refused so an unreadable entry is never added
					// to the list.
					if (FileHelper.getFileSize(item.imagePath) <= 0) {
						myToast.showToast(ImageSelectActivity.this, "错误的图片文件", 1500);
						return;
					}
					selImageList.add(item.imagePath);
					insertImage(item.imagePath);
				}
				// Invalidated rather than merely changed so every visible cell redraws with the
				// new selection state.
				imageAdapter.notifyDataSetInvalidated();
				setCountText();
			}
		});
	}

	/**
	 * Finds the thumbnail by the path stored as its tag, matching case-insensitively, and removes
	 * only the first match.
	 */
	private void removeImage(String path) {
		for (int i = 0; i < imageViewParent.getChildCount(); i++) {
			String tag = (String) imageViewParent.getChildAt(i).getTag();
			if (path.equalsIgnoreCase(tag)) {
				imageViewParent.removeViewAt(i);
				break;
			}
		}
	}

	private void insertImage(String path) {
		final ImageView iv = new ImageView(this);
		// Each thumbnail is 50dp square; the margins and padding are raw pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dip2px(this, 50), Util.dip2px(this, 50));
		lp.setMargins(2, 2, 2, 2);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(2, 2, 2, 2);
		// The tag carries the path that removeImage and the click handler use to identify this
		// thumbnail.
		iv.setTag(path);
		iv.setBackgroundResource(R.layout.image_bg);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selImageList.remove(iv.getTag());
				imageViewParent.removeView(iv);
				imageAdapter.notifyDataSetInvalidated();
				setCountText();
			}
		});
		// FinalBitmap loads the image into iv at the given size, with failbmp passed as its
		// fallback bitmaps.
		fb.display(iv, path, 180, 200, failbmp, failbmp);

		imageViewParent.addView(iv);

		// Scrolling is posted so it runs after the new child is laid out; otherwise the strip's
		// width would not yet include it and the last thumbnail could stay out of view.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_select_btnback:
			finish();
			break;
		case R.id.image_select_tvok:
			// The selection is saved only on OK; back leaves without saving.
			selImageList.saveList();
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		}
	}
}

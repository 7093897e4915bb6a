/*
 * Shows a list of image addresses as a swipeable, zoomable full-screen pager, opened through
 * browseImages with the address array, the address to start on and a delete flag. onCreate copies
 * the array into images, which the adapter, the page counter text and the delete button all read
 * and change. When deleting is allowed, each removal rewrites the stored selection in shared
 * preferences and rebuilds the pages, and removing the last image closes the screen. onDestroy
 * recycles the shared fallback bitmap and drops the list and views.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.HackyViewPager;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.core.Arrays;

import uk.co.senab.photoview.PhotoView;

/**
 * 大图浏览
 */
public class BrowseImageActivity extends Activity {

	/**需要显示的图片资源*/
	private ArrayList<String> images;
	private MyPagerAdapter mAdapter;
	private HackyViewPager vp;
	private int defaultIndex = -1;
	private TextView tv_progress;
	private Bitmap errorbmp;
	
	/**可以删除被选中的图片*/
	private boolean canDelete = false;

	@Override
	protected void onDestroy() {
		// errorbmp is handed to every page, so it is recycled only here, after no more pages are
		// built.
		if (errorbmp != null) {
			errorbmp.recycle();
			errorbmp = null;
		}
		
		if (images != null) {
			images.clear();
			images = null;
		}
		vp = null;
		tv_progress = null;

		mAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browseimg);
		errorbmp = BitmapFactory.decodeResource(getResources(), R.drawable.images_no);
		
		mAdapter = new MyPagerAdapter();
		vp = (HackyViewPager) findViewById(R.id.browseimg_viewpager);
		tv_progress = (TextView) findViewById(R.id.browseimg_tv_progress);

		/**
		 * 获取intent传递过来的数据
		 */
		Intent intent = getIntent();
		/**传递过来的可以删除参数*/
		canDelete = intent.getBooleanExtra("canDelete", false);
		/** 当前图片id */
		String curImg = intent.getStringExtra("curImg");
		/** 图片源id数组 */
		String[] imgsSrc = intent.getStringArrayExtra("imgsSrc");

		// 处理传递过来的参数数据
		images = new ArrayList<String>();
		images.addAll(Arrays.asList(imgsSrc));
		// indexOf gives -1 when curImg is not in the list, so the pager then opens on the first
		// image. For example, an unknown curImg with 5 images shows "1 / 5".
		defaultIndex = Math.max(images.indexOf(curImg), 0);
		
		if(canDelete) {
			View ivDelete = findViewById(R.id.browseimg_ivdelete);
			ivDelete.setVisibility(View.VISIBLE);
			
			ivDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(images.size() > 0) {
						int index = vp.getCurrentItem();
						// getCurrentItem is the index of the visible page, which is also its index
						// in images, so the image removed is the one on screen.
						images.remove(index);
						SharedPreferences sp = getSharedPreferences(Consts.SharedPreferencesName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Only img0 up to img(count-1) are rewritten, so keys from an earlier,
						// longer list stay in the file and readers must stop at selimageCount.
						editor.putInt("selimageCount", images.size());
						for(int i=0; i<images.size(); i++) {
							editor.putString("img"+i, images.get(i));
						}
						editor.commit();
						
						if(images.size() > 0) {
							mAdapter.notifyDataSetChanged();
							tv_progress.setText((vp.getCurrentItem() + 1) + " / " + images.size());
						}else {
							finish();
						}
					}
					
				}
			});
		}
		
		tv_progress.setText((defaultIndex + 1) + " / " + images.size());

		// The adapter is set before setCurrentItem so the pager has pages to move to.
		vp.setAdapter(mAdapter);
		vp.setCurrentItem(defaultIndex);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				tv_progress.setText((position + 1) + " / " + images.size());
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	public static void browseImages(Context context, String[] imgs, String curImg, boolean canDelete) {
		Intent intent = new Intent(context, BrowseImageActivity.class);
		intent.putExtra("curImg", curImg);
		intent.putExtra("imgsSrc", imgs);
		intent.putExtra("canDelete", canDelete);
		context.startActivity(intent);
	}

	private class MyPagerAdapter extends PagerAdapter {

		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so a removed
			// image is not left on screen at its old position.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView pv = new PhotoView(BrowseImageActivity.this);
			FinalBitmap fb = FinalBitmap.create(BrowseImageActivity.this);
			// Each page gets a new FinalBitmap and loads the image address asynchronously, with
			// errorbmp passed for both of the fallback bitmap arguments.
			fb.display(pv, images.get(position), errorbmp, errorbmp);
			container.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return pv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}

/*
 * Feeds a grid with one cell per ImageBucket and recycles cells through a Holder stored as the
 * view's tag. The preview of a bucket's first image is loaded through FinalBitmap at a fixed
 * square size. The thumbnail file is used when it exists on disk, and the full image path
 * otherwise. A single decoded placeholder is passed as both the loading and the failure bitmap,
 * and it is also shown directly for buckets without images.
 */
package com.elnoren.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.nikooga.R;

import java.io.File;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Grid cells of the image folders: the first image, the folder name and its image count.
 */
public class ImageBucketAdapter extends BaseAdapter
{
	private final Activity act;
	private final List<ImageBucket> dataList;
	private final FinalBitmap fb;
	private final Bitmap failbmp;
	private final int size;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list)
	{
		this.act = act;
		this.dataList = list;
		this.fb = FinalBitmap.create(act);
		this.failbmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.images_no);
		// 100 dp in pixels: at density 2.0 this gives 200, used as both the width and the height
		// of the preview.
		this.size = (int) (100 * act.getResources().getDisplayMetrics().density);
	}

	/**
	 * A null list is shown as an empty grid.
	 */
	public int getCount() { return dataList != null ? dataList.size() : 0; }

	public Object getItem(int position) { return dataList.get(position); }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder h;
		if (convertView == null)
		{
			convertView = View.inflate(act, R.layout.grid_group_item, null);
			h = new Holder();
			h.iv = (ImageView) convertView.findViewById(R.id.group_image);
			h.title = (TextView) convertView.findViewById(R.id.group_title);
			h.count = (TextView) convertView.findViewById(R.id.group_count);
			convertView.setTag(h);
		}
		else
			h = (Holder) convertView.getTag();
		ImageBucket bucket = dataList.get(position);
		h.title.setText(bucket.bucketName);
		// Concatenated to a String so that setText does not read the int as a resource id.
		h.count.setText("" + bucket.count);
		if (bucket.imageList != null && bucket.imageList.size() > 0)
		{
			ImageItem item = bucket.imageList.get(0);
			// The thumbnail row can point at a file that is gone, so existence is checked before
			// the full image is used instead.
			String path = !TextUtils.isEmpty(item.thumbnailPath) && new File(item.thumbnailPath).exists() ? item.thumbnailPath : item.imagePath;
			fb.display(h.iv, path, size, size, failbmp, failbmp);
		}
		else
			h.iv.setImageBitmap(failbmp);
		return convertView;
	}

	private static class Holder
	{
		ImageView iv;
		TextView title, count;
	}
}

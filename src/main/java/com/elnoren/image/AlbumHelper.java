/*
 * Loads every image row MediaStore lists on external storage, groups the rows into ImageBucket
 * objects keyed by bucket id, and caches the result in one shared instance. init must run before
 * the first getImagesBucketList, because both queries use the ContentResolver it stores. A build
 * reads the thumbnail table into a map, then walks the images newest first and attaches each
 * image's thumbnail path by image id. Callers get a new list each time, but the bucket objects
 * inside it are shared with the cache.
 */
package com.elnoren.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the gallery's images from MediaStore and groups them by bucket (folder).
 */
public class AlbumHelper
{
	/**
	 * Created on the first getHelper call and returned from then on.
	 */
	private static AlbumHelper instance;
	private ContentResolver cr;
	/**
	 * Buckets keep the order in which each was first seen, so with images read newest first they
	 * come out ordered by their newest image.
	 */
	private final LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
	/**
	 * Lets later calls without refresh reuse the cached buckets.
	 */
	private boolean built;

	private AlbumHelper() {}

	public static AlbumHelper getHelper()
	{
		if (instance == null) instance = new AlbumHelper();
		return instance;
	}

	public void init(Context context)
	{
		cr = context.getContentResolver();
	}

	@SuppressWarnings("deprecation")
	private HashMap<String, String> getThumbnails()
	{
		HashMap<String, String> thumbs = new HashMap<String, String>();
		Cursor c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null, null);
		// With no cursor the map is empty, so every item gets a null thumbnail path.
		if (c == null) return thumbs;
		try
		{
			while (c.moveToNext()) thumbs.put(c.getString(0), c.getString(1));
		}
		finally
		{
			c.close();
		}
		return thumbs;
	}

	@SuppressWarnings("deprecation")
	private void buildImagesBucketList()
	{
		// Cleared first so a refresh replaces the old buckets instead of appending to them.
		buckets.clear();
		HashMap<String, String> thumbs = getThumbnails();
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					String id = c.getString(0), path = c.getString(1), bucketId = c.getString(2);
					// Rows without a file path are skipped, so each bucket holds at least one
					// image that has a path.
					if (path == null) continue;
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null)
					{
						bucket = new ImageBucket();
						bucket.bucketName = c.getString(3);
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = id;
					item.imagePath = path;
					// Null when the thumbnail table has no row for this image id.
					item.thumbnailPath = thumbs.get(id);
					bucket.imageList.add(item);
					bucket.count++;
				}
			}
			finally
			{
				c.close();
			}
		}
		// Set even when the image query returned no cursor, so an empty result stays cached until
		// a refresh.
		built = true;
	}

	public List<ImageBucket> getImagesBucketList(boolean refresh)
	{
		if (refresh || !built) buildImagesBucketList();
		return new ArrayList<ImageBucket>(buckets.values());
	}
}

/*
 * Shows the device's image albums as a grid; tapping one passes that album's image list to
 * ImageSelectActivity under request code 3. The helper is initialised with the application context
 * before the bucket list is read, and the list backs both the adapter and the click handler. When
 * the picker comes back with any result other than RESULT_CANCELED, this screen finishes too, so
 * the caller lands back directly.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elnoren.image.AlbumHelper;
import com.elnoren.image.ImageBucket;
import com.elnoren.image.ImageBucketAdapter;

import java.io.Serializable;
import java.util.List;

public class ImageFloderActivity extends Activity {
	private AlbumHelper helper;
	private List<ImageBucket> dataList;
	private GridView image_gview;
	private ImageBucketAdapter image_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_floder);

		init();
		initGridView();
	}

	private void init() {
		findViewById(R.id.imagefolder_btnback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		image_gview = (GridView) findViewById(R.id.imagefolder_gridview);

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		dataList = helper.getImagesBucketList(false);
	}

	private void initGridView() {
		image_Adapter = new ImageBucketAdapter(this, dataList);
		image_gview.setAdapter(image_Adapter);
		image_gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageFloderActivity.this, ImageSelectActivity.class);
				// The list is sent as a Serializable extra; ImageSelectActivity reads it back
				// under the same "data" key.
				intent.putExtra("data", (Serializable) dataList.get(position).imageList);
				startActivityForResult(intent, 3);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's back button finishes without setting a result, which Android reports as
		// RESULT_CANCELED, so this screen stays open for another album.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 3:
				finish();
				break;
			default:
				break;
			}
		}
	}
}

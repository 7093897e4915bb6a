/*
 * Shows one image from a url in a zoomable PhotoView inside a dialog, with a back button that
 * closes it. FinalBitmap loads the image, showing one drawable while loading and another on
 * failure. BrowseImage builds and shows the dialog in one call.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.elnoren.nikooga.R;

import net.tsz.afinal.FinalBitmap;

import uk.co.senab.photoview.PhotoView;

public class BrowseImageDialog extends Dialog {
	
	private Context context;
	private String url ;
	private FinalBitmap fb;
	public BrowseImageDialog(Context context,String url) {
		super(context,R.style.DialogStyleBottom);
		this.context = context;
		this.url = url;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browseimage_dialog);
		PhotoView pv = (PhotoView)findViewById(R.id.browseimage_pv);
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.images_no);
		Bitmap bmploading = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no);
		Bitmap bmperr = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
		// When the download completes, the view is stretched to fill its parent both ways so the
		// photo uses the whole dialog.
		fb.display(pv, url, bmploading, bmperr,new FinalBitmap.DownloadCallback() {
			
			@Override
			public void downloadCompleted(View imageView, Bitmap bitmap) {
				ImageView v = (ImageView)imageView;
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.FILL_PARENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				v.setLayoutParams(lp);
			}
		});
		Button btnback = (Button)findViewById(R.id.browseimage_btnback);
		btnback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Creates and shows a fresh dialog on each call; nothing is kept for reuse.
	 */
	public static void BrowseImage(Context context,String url){
		new BrowseImageDialog(context, url).show();
	}

}

/*
 * Lets the user take or pick a photo, previews it with the centred square highlighted, and on
 * confirm returns that square. The flow runs from onClick through startActivityForResult to
 * onActivityResult, then showPreview, which builds the preview overlay once and reuses it for
 * later pictures. confirm then cuts the square, shrinks it and finishes. Gallery images are
 * decoded with a power-of-two sample size to bound memory, while camera results use the bitmap the
 * camera app returns in its "data" extra.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Picks a picture (camera or gallery), shows it with the centred square marked, and on confirm
 * returns that square as the Bitmap extra "imgData" (RESULT_OK).
 */
public class CropPictureActivity extends Activity implements View.OnClickListener
{
	/**
	 * MAX_SOURCE caps the longer edge of a decoded gallery image, and MAX_RESULT caps the edge of
	 * the returned square.
	 */
	private static final int REQ_CAMERA = 1, REQ_PICK = 2, MAX_SOURCE = 1280, MAX_RESULT = 300;
	private View llAnim;
	private FrameLayout preview;
	/**
	 * The picture now shown; confirm reads it, and its button exists only after showPreview has
	 * set it.
	 */
	private Bitmap picture;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		llAnim = findViewById(R.id.ll_anim);
		for (int id : new int[] { R.id.btn_take_photo, R.id.btn_pick_photo, R.id.btn_cancel })
			findViewById(id).setOnClickListener(this);
		// Slides the chooser panel up from one own height below into place over 250 ms.
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		in.setDuration(250);
		llAnim.startAnimation(in);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		int req = 0;
		switch (v.getId())
		{
		case R.id.btn_take_photo:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			req = REQ_CAMERA;
			break;
		case R.id.btn_pick_photo:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			req = REQ_PICK;
			break;
		// Reached by the cancel button, so it finishes without a result.
		default:
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try
		{
			startActivityForResult(intent, req);
		}
		catch (ActivityNotFoundException e)
		{
			// Shown when no installed app handles the intent.
			Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result changes nothing, so the chooser stays usable.
		if (resultCode != RESULT_OK || data == null) return;
		Bitmap bmp = null;
		if (requestCode == REQ_CAMERA && data.getExtras() != null)
			bmp = (Bitmap) data.getExtras().get("data");
		else if (requestCode == REQ_PICK && data.getData() != null)
			bmp = decode(data.getData());
		if (bmp == null)
		{
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			return;
		}
		showPreview(bmp);
	}

	private Bitmap decode(Uri uri)
	{
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the size; the stream is consumed by it, so the second pass
			// opens it again.
			o.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			o.inSampleSize = 1;
			// Doubles until the longer edge fits: 4000x3000 goes 4000, 2000, 1000, stopping at
			// sample size 4 with about 1000x750 decoded.
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_SOURCE)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, o);
			in.close();
			return bmp;
		}
		catch (Exception e)
		{
			// Any read or decode failure gives null, which the caller reports with a toast.
			return null;
		}
	}

	private void showPreview(Bitmap bmp)
	{
		picture = bmp;
		// Hides the chooser panel so the preview covers the screen.
		llAnim.setVisibility(View.GONE);
		// Built only on the first picture; later calls only swap the bitmap.
		if (preview == null)
		{
			preview = new FrameLayout(this);
			preview.setBackgroundColor(Color.BLACK);
			// Added first, so getChildAt(0) below finds the CropView.
			preview.addView(new CropView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Button ok = new Button(this);
			ok.setText("确定");
			ok.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) { confirm(); }
			});
			preview.addView(ok, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM));
			((ViewGroup) findViewById(android.R.id.content)).addView(preview);
		}
		((ImageView) preview.getChildAt(0)).setImageBitmap(bmp);
	}

	private void confirm()
	{
		int w = picture.getWidth(), h = picture.getHeight(), s = Math.min(w, h);
		// Centre square of the shorter side: 800x600 gives s = 600, taken from x 100, y 0.
		Bitmap square = Bitmap.createBitmap(picture, (w - s) / 2, (h - s) / 2, s, s);
		// Squares larger than 300 px are scaled down to 300; smaller ones are returned at their
		// own size.
		if (s > MAX_RESULT) square = Bitmap.createScaledBitmap(square, MAX_RESULT, MAX_RESULT, true);
		Intent intent = new Intent();
		intent.putExtra("imgData", square);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** Shows the picture fitted to the screen, darkening all but its centred square. */
	private static class CropView extends ImageView
	{
		private final Paint dim = new Paint(), frame = new Paint();
		private final RectF r = new RectF();

		CropView(Context context)
		{
			super(context);
			setScaleType(ScaleType.FIT_CENTER);
			dim.setColor(0x99000000);
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if (getDrawable() == null) return;
			// Mapping the intrinsic size through the FIT_CENTER image matrix gives where the
			// picture lies on screen; the padding offset is added because the matrix does not
			// include it.
			r.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			getImageMatrix().mapRect(r);
			r.offset(getPaddingLeft(), getPaddingTop());
			// The square's side is the shorter on-screen side of the picture, the same square
			// confirm cuts.
			float s = Math.min(r.width(), r.height()), l = r.centerX() - s / 2, t = r.centerY() - s / 2;
			// The four bands above, below, left and right of the square dim everything around it
			// without overlapping.
			canvas.drawRect(r.left, r.top, r.right, t, dim);
			canvas.drawRect(r.left, t + s, r.right, r.bottom, dim);
			canvas.drawRect(r.left, t, l, t + s, dim);
			canvas.drawRect(l + s, t, r.right, t + s, dim);
			// White outline around the kept square.
			canvas.drawRect(l, t, l + s, t + s, frame);
		}
	}
}

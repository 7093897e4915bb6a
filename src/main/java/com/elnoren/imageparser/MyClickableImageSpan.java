/*
 * Image span that passes clicks to a listener with the span's image URI set as the view's tag. It
 * draws its drawable centred across the canvas width and centred vertically between the line's top
 * and bottom.
 */
package com.elnoren.imageparser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

public class MyClickableImageSpan extends ClickableImageSpan {  

  public String imageUri;
  private View.OnClickListener onClickListener = null;
  private Bitmap bitmap;
  
  public MyClickableImageSpan(Context context, Bitmap b, String imageUri) {
    super(context, b);
    this.imageUri = imageUri;
    this.bitmap = b;
  }
  @Override
  protected void finalize() throws Throwable {
    if (bitmap != null) {
      bitmap.recycle();
    }
    bitmap = null;
    super.finalize();
  }
  @Override  
  public void onClick(View view) {
    // Without a listener the click is ignored; the tag lets one shared listener tell which image
    // was tapped.
    if (onClickListener != null) {
      view.setTag(this.imageUri);
      onClickListener.onClick(view);
    }
  }
  public void setOnClickListener(View.OnClickListener onClickListener) {
    this.onClickListener = onClickListener;
  }
  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    Drawable d = getDrawable();
    canvas.save();
    // Integer division happens before the float conversion, so a canvas width of 1080 with a right
    // bound of 301 gives 389, not 389.5.
    float translateX = (canvas.getWidth() - d.getBounds().right) / 2;
    // For a line from top 10 to bottom 110 and a drawable bottom of 60, this gives (100 - 60) / 2
    // + 10 = 30.
    float translateY = ((bottom - top) - d.getBounds().bottom) / 2 + top;
    canvas.translate(translateX, translateY);
    d.draw(canvas);
    canvas.restore();
  }
}

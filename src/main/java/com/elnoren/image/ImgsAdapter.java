/*
 * Grid adapter that shows each image item as a thumbnail cell and puts a check mark on it when its
 * path is in the shared SelectImageList. Thumbnails load through FinalBitmap as squares of 100 dp
 * converted to pixels. One decoded fallback bitmap serves as both the loading image and the error
 * image. The check marks come from the SelectImageList, not from the items' own isSelected flags;
 * only getSelectCount reads those flags.
 */
package com.elnoren.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class ImgsAdapter extends BaseAdapter {
  private Context context;
  private List<ImageItem> datalist;
  private SelectImageList selList;
  private FinalBitmap fb;
  private Bitmap failbmp;
  private int imageWidth = 200;

  public ImgsAdapter(Context context, List<ImageItem> datalist, SelectImageList selList) {
    this.context = context;
    this.datalist = datalist;
    this.selList = selList;
    // Replaces the 200 default before any cell is drawn, so thumbnails follow the screen density.
    this.imageWidth = Util.dip2px(context, 100);

    this.fb = FinalBitmap.create(context);
    this.failbmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no);
  }

  public int getCount() {
    return datalist != null ? datalist.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Counts the items whose isSelected flag is set; it iterates datalist directly, without the null
   * guard getCount uses.
   */
  public int getSelectCount() {
    int c = 0;
    for (ImageItem item : datalist) {
      if (item.isSelected) {
        c++;
      }
    }
    return c;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageItem item = datalist.get(position);
    ViewHolder holder;

    // Reuses a recycled cell's holder, so the child views are looked up only once per inflated
    // cell.
    if (convertView != null) {
      holder = (ViewHolder) convertView.getTag();
    } else {
      convertView = View.inflate(context, R.layout.grid_child_item, null);
      holder = new ViewHolder();
      holder.iv = (ImageView) convertView.findViewById(R.id.child_image);
      holder.iv_check = (ImageView) convertView.findViewById(R.id.child_image_checked);
      convertView.setTag(holder);
    }

    if (selList.contains(item.imagePath)) {
      holder.iv_check.setImageResource(R.drawable.images_selected);
    } else {
      // The mark is cleared explicitly because a recycled cell may still show the check mark of
      // the item it displayed before.
      holder.iv_check.setImageBitmap(null);
    }

    // Requests a square of imageWidth on each side and passes failbmp as both the loading bitmap
    // and the failure bitmap.
    fb.display(holder.iv, item.imagePath, imageWidth, imageWidth, failbmp, failbmp);

    return convertView;
  }

  private class ViewHolder {
    public ImageView iv;
    public ImageView iv_check;
  }
}

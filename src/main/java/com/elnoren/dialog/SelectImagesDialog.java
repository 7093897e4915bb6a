/*
 * Lets the user pick one image from a horizontal strip of image paths. showDialog sets the images,
 * the preselected index and the callback before show(), because onCreate uses them to build the
 * grid. onCreate makes the grid as wide as all the cells together and gives it one column per
 * image, so every image sits in a single row. Tapping a cell moves index and redraws the check
 * marks. OK returns images[index] to the callback; cancel returns null.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;

import net.tsz.afinal.FinalBitmap;

public class SelectImagesDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds the most recently created dialog; each showDialog call replaces it.
     */
    private static SelectImagesDialog mDialog;
    private String[] images;
    private SelectImagesDialogCallback callBack;
    private GridView mGridView;
    private gvPagerAdapter mAdapter;
    /**
     * Starts as the index passed to showDialog and changes when a cell is tapped. OK reads
     * images[index], so the index must lie within the array.
     */
    private int index;
    private Context context;

    public static void showDialog(Context context,String[] images,int index, SelectImagesDialogCallback callBack) {
        mDialog = new SelectImagesDialog(context);
        mDialog.images = images;
        mDialog.index = index;
        mDialog.callBack = callBack;
        mDialog.show();
    }

    public SelectImagesDialog(Context context) {
        super(context, R.style.CustomerDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_images_dialog);
        mAdapter = new gvPagerAdapter(context,images);
        mGridView = (GridView) findViewById(R.id.selectimagedlg_gridView);
        int itemWidth = Util.dip2px(context,100);
        // Each cell gets its column width plus the 10-pixel spacing. With 200-pixel columns and 3
        // images, the grid is 3*(200+10)=630 pixels wide.
        int gridviewWidth = images.length * (itemWidth + 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, ViewGroup.LayoutParams.FILL_PARENT);
        mGridView.setLayoutParams(params);
        mGridView.setColumnWidth(itemWidth);
        mGridView.setHorizontalSpacing(10);
        // NO_STRETCH keeps columns at itemWidth, so the computed grid width is not spread out over
        // the cells.
        mGridView.setStretchMode(GridView.NO_STRETCH);
        // One column per image forces all cells into a single row, which scrolls sideways if the
        // grid is wider than its parent.
        mGridView.setNumColumns(images.length);
        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                index = position;
                // Invalidating rebinds every cell, so only the newly tapped position shows the
                // selected mark.
                mAdapter.notifyDataSetInvalidated();
            }
        });

        findViewById(R.id.selectimagedlg_btnok).setOnClickListener(this);
        findViewById(R.id.selectimagedlg_btncancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectimagedlg_btnok: // 确定
                this.dismiss();
                if (callBack != null)
                    callBack.onResult(images[index]);
                break;
            case R.id.selectimagedlg_btncancel:// 取消
                this.dismiss();
                if (callBack != null)
                    callBack.onResult(null);
                break;
        }
    }

    /**
     * Binds one grid cell per image string. Views are reused through a Holder stored as the view's
     * tag, and images are loaded through FinalBitmap.
     */
    private class gvPagerAdapter extends BaseAdapter {
        private String[] images;
        private FinalBitmap fb;
        private Bitmap bmp;
        public gvPagerAdapter(Context context,String[] images) {
            this.images = images;
            fb = FinalBitmap.create(context);
            // Decoded once per adapter and passed to FinalBitmap for both bitmap arguments, so
            // every cell shares one placeholder bitmap.
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_no);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_child_item, null);
                holder = new Holder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.child_image);
                holder.ivCheck = (ImageView) convertView.findViewById(R.id.child_image_checked);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A non-selected cell clears its check image with null, so a reused view does not
            // carry the mark from another position.
            if(position == index){
                holder.ivCheck.setImageResource(R.drawable.images_selected);
            }else{
                holder.ivCheck.setImageBitmap(null);
            }

            // Loading is handed to FinalBitmap, which fills ivImage from images[position] using
            // the shared bitmap.
            fb.display(holder.ivImage, images[position],bmp,bmp);
            return convertView;
        }
    }

    private class Holder {
        public ImageView ivCheck;
        public ImageView ivImage;
    }

    public interface SelectImagesDialogCallback {
        void onResult(String image);
    }
}

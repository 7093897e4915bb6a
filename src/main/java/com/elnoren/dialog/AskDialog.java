/*
 * Shows a single-choice list dialog with an optional title and an optional highlighted row.
 * Callers set the title, gravity, highlighted index and item listener through setters, then show
 * the dialog. onCreate reads the title once, and the adapter reads gravity and index each time a
 * row is drawn. Row taps go on to the registered listener.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;

import java.util.List;

public class AskDialog extends Dialog {
	public static int ALGIN_LEFT = 0;
	private AskListAdapter mAdapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private List<AskDlgItem> mList;
	private ListView mListView;
	private int mLayout = 0;
	private int gravity = Gravity.LEFT;
	private int index = -1;
	private String title = "";

	public AskDialog(Context context, List<AskDlgItem> items, int layout) {
		super(context, R.style.CustomerDialogStyle);
		mList = items;
		if (layout > 0) {
			mLayout = layout;
		} else {
			mLayout = R.layout.askdialog;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
		TextView tvtitle = (TextView) findViewById(R.id.askdlg_tvtitle);
		// The title is read only here, so setTitle must be called before the dialog is first
		// shown; an empty or null title hides the title view.
		if(TextUtils.isEmpty(this.title)){
			tvtitle.setVisibility(View.GONE);
		}else{
			tvtitle.setText(this.title);
		}
		initList();
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	/**
	 * A String argument resolves to this overload rather than Dialog's CharSequence one, so the
	 * text goes to the custom title view.
	 */
	public void setTitle(String title){
		this.title = title;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * Position of the row to highlight; for example, 2 colours the third row, and -1 highlights
	 * none.
	 */
	public void setItemIndex(int position) {
		index = position;
	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.askdlg_lv);
		mAdapter = new AskListAdapter(getContext(), mList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored while no listener is set.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);

				}
			}

		});

	}
	
	private class AskListAdapter extends BaseAdapter{
		private List<AskDlgItem> mList;
		private LayoutInflater mInflater;
		private Context context;
		public AskListAdapter(Context context, List<AskDlgItem> list) {
			mList = list;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AskDlgItem item = mList.get(position);
			DlgHolder dlgHolder;
			// Holder pattern: new rows are inflated and their TextView is stored in a DlgHolder
			// tag, and recycled rows reuse it.
			if(null == convertView){
				dlgHolder = new DlgHolder();
				convertView = mInflater.inflate(R.layout.askdialog_item, null);
				dlgHolder.tvText  = (TextView) convertView.findViewById(R.id.askdlg_item_tvdisplayname);
				convertView.setTag(dlgHolder);
			}else{
				dlgHolder = (DlgHolder)convertView.getTag();
			}
			
			dlgHolder.tvText.setText(item.displayName);
			if(index > -1 && index == position) {
				dlgHolder.tvText.setTextColor(context.getResources().getColor(R.color.regtitle));
			}else{
				dlgHolder.tvText.setTextColor(Color.BLACK);
			}
			if (convertView instanceof LinearLayout) {
				((LinearLayout) convertView).setGravity(gravity);
			}
			// The drawable and padding are set on every bind, to null and 0 when resId is not
			// positive, so a recycled row never keeps the previous row's icon.
			Drawable drawable = item.resId > 0 ? context.getResources().getDrawable(item.resId) : null;
			dlgHolder.tvText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);			
			dlgHolder.tvText.setCompoundDrawablePadding(item.resId > 0 ? Util.dip2px(context, 10.f):0);
			return convertView;
		}
		
	}
	
	private class DlgHolder{
		TextView tvText;
	}
}

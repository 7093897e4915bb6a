/*
 * Shows a dialog with a list of report reasons, an optional title and a free-text comment box. The
 * constructor takes the reason list, a layout id and the callback. The title is read only in
 * onCreate, so setTitle must come before the first show. Tapping a row stores its position in
 * selectedItem and invalidates the list so the adapter redraws the check marks. OK passes true,
 * the typed text and the chosen position to the callback. Cancel dismisses the dialog and passes
 * false with a null comment.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;

import java.util.List;

public class ReportDialog extends Dialog implements
		View.OnClickListener {
	/**
	 * Shared by every getView call; it points at the holder of whichever row was last bound.
	 */
	private ViewHolder holder;
	private ReportDialogCallback callback;
	private AskListAdapter mAdapter;
	private List<AskDlgItem> mList;
	private ListView mListView;
	private String title = "";
	/**
	 * Applied to each row's root view, but only when that root is a LinearLayout.
	 */
	private int gravity = Gravity.LEFT;
	/**
	 * Position whose label is drawn in the regtitle colour; -1, the default, highlights no row.
	 */
	private int index = -1;
	/**
	 * Stays -1 until a row is tapped, and this -1 is passed to the callback if nothing was chosen.
	 */
	private int selectedItem = -1;
	private String tvreport;
	private EditText reportEdit;
	private int mLayout;

	/**
	 * @param item
	 * @param layout 自定义Dialog的layout，没有的时候传入-1即可
	 * @param callback
	 */
	public ReportDialog(Context context, List<AskDlgItem> item, int layout, ReportDialogCallback callback) {
		super(context, R.style.CustomerDialogStyle);
		this.mList = item;
		// Any id of 0 or below, such as the -1 the constructor's note suggests, falls back to
		// report_dialog.
		if (layout > 0) {
			mLayout = layout;
		} else {
			mLayout = R.layout.report_dialog;
		}
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
		TextView tvtitle = (TextView) findViewById(R.id.report_tvtitle);
		// A null or empty title hides the title view entirely instead of showing blank text.
		if (TextUtils.isEmpty(title)) {
			tvtitle.setVisibility(View.GONE);
		} else {
			tvtitle.setText(title);
		}
		initList();
	}

	private void initList() {
		reportEdit = (EditText) findViewById(R.id.report_edtcontent);
		Button btnok = (Button) findViewById(R.id.reportdialog_btnok);
		btnok.setOnClickListener(this);
		Button btncancel = (Button) findViewById(R.id.reportdialog_btncancel);
		btncancel.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.reportdlg_lv);
		mAdapter = new AskListAdapter(getContext(), mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				selectedItem = position;
				// Invalidating makes the list rebind every row, so the check mark moves from the
				// old position to the new one.
				mAdapter.notifyDataSetInvalidated();
			}
		});
	}

	public void setTitle(String title) {
		this.title = title;

	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setItemIndex(int index) {
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reportdialog_btnok:
			// With a row chosen, the dialog closes and then reports. With none chosen, it stays
			// open but still calls back with the text and position -1.
			if(selectedItem >= 0){
				this.dismiss();
				tvreport = reportEdit.getText().toString();
				if (callback != null)
					callback.onResult(true, tvreport, selectedItem);
			}else{
				tvreport = reportEdit.getText().toString();
				if (callback != null)
					callback.onResult(true, tvreport, selectedItem);
			}
			break;
		case R.id.reportdialog_btncancel:
			this.dismiss();
			if (callback != null)
				callback.onResult(false, null, selectedItem);
			break;
		}
	}

	/**
	 * Binds each reason row. Views are reused through a ViewHolder stored as the view's tag. Each
	 * row's label colour, gravity, left icon and check mark are taken from the dialog's fields.
	 */
	private class AskListAdapter extends BaseAdapter {
		private List<AskDlgItem> mList;
		private Context context;
		private LayoutInflater mInflater;

		public AskListAdapter(Context context, List<AskDlgItem> list) {
			this.mList = list;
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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reportdialog_item,
						null);
				holder = new ViewHolder();
				holder.tv_displayname = (TextView) convertView
						.findViewById(R.id.report_item_tvdisplayname);
				holder.report_ivchecked = (ImageView) convertView
						.findViewById(R.id.report_ivchecked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_displayname.setText(item.displayName);
			// Each rebind resets the colour to black when the row is not the index row, so reused
			// views do not keep the highlight.
			if (index > -1 && index == position)
				holder.tv_displayname
						.setTextColor(context.getResources().getColor(
								R.color.regtitle));
			else
				holder.tv_displayname.setTextColor(Color.BLACK);
			if (convertView instanceof LinearLayout)
				((LinearLayout) convertView).setGravity(gravity);
			// A positive resId puts that drawable to the left of the label, 10 dp from the text.
			// Otherwise the padding is set to 0.
			if (item.resId > 0) {
				holder.tv_displayname.setCompoundDrawablesWithIntrinsicBounds(
						context.getResources().getDrawable(item.resId), null,
						null, null);
				holder.tv_displayname.setCompoundDrawablePadding(Util.dip2px(
						context, 10));
			} else {
				holder.tv_displayname.setCompoundDrawablePadding(0);
			}


			// Only the row at selectedItem shows the check image; all other rows hide it with
			// GONE.
			if(position == selectedItem){
				holder.report_ivchecked.setVisibility(android.view.View.VISIBLE);
			}else{
				holder.report_ivchecked.setVisibility(android.view.View.GONE);
			}

			return convertView;
		}
	}


	class ViewHolder {
		TextView tv_displayname;
		ImageView report_ivchecked;
	}

	public interface ReportDialogCallback {
		/**
		 * operation is true for OK and false for cancel. position is the tapped row, or -1 if none
		 * was tapped.
		 */
		void onResult(boolean operation, String comment, int position);
	}
}

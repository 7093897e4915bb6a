/*
 * Shows a member list dialog with two actions: one opens the add-member screen for the given book,
 * the other opens the edit-member screen, and either one closes the dialog. The constructor only
 * stores the items, book id and layout. onCreate inflates the layout, wires the two action views
 * to onClick and builds the list through the inner adapter. Row taps go on to whatever listener
 * was registered with setOnItemClickListener.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.elnoren.nikooga.AddMemberActivity;
import com.elnoren.nikooga.EditMemberActivity;
import com.elnoren.nikooga.R;

import java.util.List;

public class AddMeMberDialog extends Dialog implements View.OnClickListener {
	public static int ALGIN_LEFT = 0;
	private MeberListAdapter mAdapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private List<AskDlgItem> mList;
	private ListView mListView;
	private int mLayout = 0;
	private int gravity = Gravity.LEFT;
	private int index = -1;
	private TextView tvaddmember;
	private TextView tveditmember;
	private Context context;
	private String bookId;

	public AddMeMberDialog(Context context, List<AskDlgItem> item, int layout, String bookid) {
		super(context, R.style.CustomerDialogStyle);
		mList = item;
		bookId = bookid;
		this.context = context;
		// A layout id of 0 or less falls back to the default member layout, which must contain the
		// edit_member, add_member and addmemberdlg_lv views that onCreate looks up.
		if (layout > 0) {
			mLayout = layout;
		} else {
			mLayout = R.layout.add_member_dialog;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
		tveditmember=(TextView) findViewById(R.id.edit_member);
		tveditmember.setOnClickListener(this);
		tvaddmember=(TextView) findViewById(R.id.add_member);
		tvaddmember.setOnClickListener(this);
		
		initList();
	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.addmemberdlg_lv);
		mAdapter = new MeberListAdapter(getContext(), mList);
		mListView.setAdapter(mAdapter);
		mListView.setVerticalScrollBarEnabled(true);

		// The listener field is read at tap time, so it can be set before or after show; with none
		// set, taps do nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);

				}
			}

		});

	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Read in getView for every row, so it affects rows bound after the call, and only when the
	 * row root is a LinearLayout.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	private class MeberListAdapter extends BaseAdapter {
		private List<AskDlgItem> mList;
		private LayoutInflater mInflater;
		private Context context;

		public MeberListAdapter(Context context, List<AskDlgItem> list) {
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

		/**
		 * Recycled rows carry their TextView in the view tag, so only new rows are inflated and
		 * searched.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AskDlgItem item = mList.get(position);
			TextView tvDisplayName = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.askdialog_item, null);
				tvDisplayName = (TextView) convertView
						.findViewById(R.id.askdlg_item_tvdisplayname);
				convertView.setTag(tvDisplayName);
			} else {
				tvDisplayName = (TextView) convertView.getTag();
			}

			tvDisplayName.setText(item.displayName);
			// The row at position index is drawn in the regtitle colour and every other row in
			// black; with index at -1 no row is highlighted.
			if (index > -1 && index == position) {
				tvDisplayName.setTextColor(context.getResources().getColor(
						R.color.regtitle));
			} else {
				tvDisplayName.setTextColor(Color.BLACK);
			}
			if (convertView instanceof LinearLayout) {
				((LinearLayout) convertView).setGravity(gravity);
			}
			// A positive resId puts that drawable left of the text with 10dp of padding converted
			// to pixels; otherwise the padding is reset to 0.
			if (item.resId > 0) {
				tvDisplayName.setCompoundDrawablesWithIntrinsicBounds(
						context.getResources().getDrawable(item.resId), null,
						null, null);
				tvDisplayName.setCompoundDrawablePadding(Util.dip2px(context,
						10.f));
			} else {
				tvDisplayName.setCompoundDrawablePadding(0);
			}

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_member:
			Intent addintent=new Intent(context,AddMemberActivity.class);
			addintent.putExtra("book_id", bookId);
			// NEW_TASK lets the activity start from a context that may not be an Activity.
			addintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(addintent);
			dismiss();
			break;
		case R.id.edit_member:
			Intent editintent=new Intent(context,EditMemberActivity.class);
			editintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(editintent);
			dismiss();
			break;

		}
		
	}

}

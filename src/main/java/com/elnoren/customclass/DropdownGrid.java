/*
 * Shows a grid of tappable text items in a focusable popup and records which one was tapped. Items
 * are appended to a list that backs an ArrayAdapter. A tap on an item stores its position and
 * dismisses the popup, while a tap on the surrounding dropdown_view dismisses it without storing
 * anything.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.nikooga.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop-down grid of text items. getSelected() gives the tapped item's index, -1 if none was
 * tapped. columns: the number of grid columns, 0 for the default of 4.
 */
public class DropdownGrid extends PopupWindow
{
	private final List<String> items = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	/**
	 * Nothing resets it, so after a later showing that ends without a tap it still holds the
	 * previous choice.
	 */
	private int selected = -1;

	public DropdownGrid(Context context, int width, int columns)
	{
		super(View.inflate(context, R.layout.dropdown_grid, null), width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 10 dp in pixels: at a density of 2.0 this pads 20 px above and below each item.
		final int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		GridView grid = (GridView) getContentView().findViewById(R.id.dropdown_grid);
		grid.setNumColumns(columns > 0 ? columns : 4);
		// Resource id 0 is passed because getView builds or reuses a plain TextView itself.
		adapter = new ArrayAdapter<String>(context, 0, items)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView tv = convertView != null ? (TextView) convertView : new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundColor(Color.WHITE);
				tv.setPadding(0, pad, 0, pad);
				tv.setSingleLine();
				tv.setText(getItem(position));
				return tv;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stored before dismiss so that a dismiss listener can read it through
				// getSelected.
				selected = position;
				dismiss();
			}
		});
		getContentView().findViewById(R.id.dropdown_view).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) { dismiss(); }
		});
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addItems(String[] texts)
	{
		// Appends, so positions continue after any earlier items, and duplicates are kept.
		items.addAll(Arrays.asList(texts));
		adapter.notifyDataSetChanged();
	}

	public int getSelected() { return selected; }
}

/*
 * Shows text items in a ListView inside a focusable popup of the given width; the caller appends
 * the items and attaches the click listener.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elnoren.nikooga.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop-down menu: a list of text items in a popup of the given width.
 */
public class PopMenu extends PopupWindow
{
	private final List<String> items = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private final ListView listView;

	public PopMenu(Context context, int width)
	{
		super(View.inflate(context, R.layout.popmenu, null), width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		listView = (ListView) getContentView().findViewById(R.id.menu_lv);
		// Each row inflates pomenu_item and shows its text in the menu_item_tv view.
		adapter = new ArrayAdapter<String>(context, R.layout.pomenu_item, R.id.menu_item_tv, items);
		listView.setAdapter(adapter);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addItems(String[] texts)
	{
		// Appends while earlier items stay, so positions passed to the listener count from the
		// first item ever added.
		items.addAll(Arrays.asList(texts));
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		// The listener goes straight to the list; PopMenu itself does not dismiss the popup on a
		// click.
		listView.setOnItemClickListener(listener);
	}
}

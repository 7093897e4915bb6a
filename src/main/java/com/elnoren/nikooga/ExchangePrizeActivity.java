/*
 * Shows a grid of prizes with the points each one costs. initObject builds two hard-coded entries
 * in mList and hands that same list to ExchangeAdapter. The adapter inflates an
 * exchange_prize_item for each entry and fills in its name, a fixed image and a points label. Rows
 * are recycled through an ExchangeHolder kept in each view's tag.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

public class ExchangePrizeActivity extends HRActivity implements View.OnClickListener{

	private GridView exchangegv;
	private ExchangeAdapter exchangeAdapter;
	/**
	 * Prize entries in display order; the adapter keeps this same list instance.
	 */
	private List<ExchangePrize> mList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_prize);
		initObject();
	}
	private void initObject(){
		mList=new ArrayList<ExchangePrize>();
		ExchangePrize exchangePrize=new ExchangePrize();
		exchangePrize.exchangePoint="200";
		exchangePrize.exchangeImageURL=getCurrentUser().avatarUrl;
		exchangePrize.idStr="0";
		exchangePrize.exchangeName="单反相机";
		mList.add(exchangePrize);
		
		ExchangePrize exchangePrize1=new ExchangePrize();
		exchangePrize1.exchangePoint="3200";
		exchangePrize1.exchangeImageURL=getCurrentUser().avatarUrl;
		exchangePrize1.idStr="0";
		exchangePrize1.exchangeName="ipad";
		mList.add(exchangePrize1);
		findViewById(R.id.exchange_prize_btnback).setOnClickListener(this);
		exchangegv = (GridView)findViewById(R.id.exchange_gv);
		exchangeAdapter=new ExchangeAdapter(this,mList);
		/**去掉网格的点击选中效果*/
		exchangegv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		exchangegv.setAdapter(exchangeAdapter);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.exchange_prize_btnback:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Grid adapter over ExchangePrize entries; its size and order follow the list it was given.
	 */
	class ExchangeAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private List<ExchangePrize> mList;
		private Context context;
		public ExchangeAdapter(Context context, List<ExchangePrize> mList) {
			super();
			this.context = context;
			this.mList = mList;
			mInflater=LayoutInflater.from(context);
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
			// Entries have no numeric id, so the position serves as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExchangePrize exchangePrize=mList.get(position);
			final ExchangeHolder holder;
			// The child views are looked up only when a cell is first inflated; recycled cells
			// take them from the tag.
			if (convertView==null){
				convertView=mInflater.inflate(R.layout.exchange_prize_item,null);
				holder=new ExchangeHolder();
				holder.exchangeIV=(ImageView)convertView.findViewById(R.id.exchage_item_image);
				holder.exchangePointTV=(TextView)convertView.findViewById(R.id.exchagepoint_item_tv);
				holder.exchangebtn=(Button)convertView.findViewById(R.id.exchage_item_btn);
				holder.exchangeNameTV=(TextView)convertView.findViewById(R.id.exchagename_item_tv);
				convertView.setTag(holder);
			}else{
				holder=(ExchangeHolder) convertView.getTag();
			}
			holder.exchangeNameTV.setText(exchangePrize.exchangeName);
			// Every cell shows the same drawable, whatever exchangeImageURL holds.
			holder.exchangeIV.setImageResource(R.drawable.contact01);
			// The points text is prefixed with a label; for example, "200" is shown as 积分：200.
			holder.exchangePointTV.setText("积分："+exchangePrize.exchangePoint);
			holder.exchangebtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Holds one grid cell's child views so rebinding skips findViewById.
	 */
	class ExchangeHolder{
		private ImageView exchangeIV;
		private TextView exchangePointTV;
		private Button exchangebtn;
		private TextView exchangeNameTV;
	}
	/**
	 * One prize entry; points are kept as text and shown exactly as stored.
	 */
	class ExchangePrize{
		public String idStr;
		public String exchangePoint;
		public String exchangeImageURL;
		public String exchangeName;
		
	}
}

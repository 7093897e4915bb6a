/*
 * Lets the user pick an account category for a book and hands its id back to the caller as the
 * activity result. At start it loads two lists from the user's local database, type 1 and type 2
 * categories that are either shared (book_id '0') or belong to the given book, and builds one
 * five-column grid per list. The grids are the pages of a ViewPager. Tapping a header tab or
 * swiping keeps the index field in step and restyles the headers. Tapping a grid item returns its
 * id under "categoryId" with RESULT_OK and closes the screen, while the categoryId from the
 * launching intent is highlighted and picks the opening page.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.Util;
import com.elnoren.db.AccountCategory;
import com.elnoren.loader.HRActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class SelectAccountCategoryActivity extends HRActivity implements View.OnClickListener{
	
	/**
	 * Position of the current page: 0 for the debit grid, 1 for the credit grid. Tab clicks, the
	 * page-change listener and setButtonStyle all share it.
	 */
	private int index = 0;
	private List<GridView> mGridViewList;
	private CategoryPagerAdapter mPageViewAdapter;
	private ViewPager viewPager;
	private FinalDb db;
	private LinearLayout group;
	private List<AccountCategory> mDebitCategoryList;
	private List<AccountCategory> mCreditCategoryList;
	/**
	 * Both come from the launching intent. categoryId is overwritten by the user's pick, and the
	 * grid adapters read it to choose the highlight colour.
	 */
	private String bookId, categoryId;
	private TextView debittv,credittv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_category);
		bookId = getIntent().getStringExtra("bookId");	
		categoryId = getIntent().getStringExtra("categoryId");	
		// initObject must run first: initCategoryViews reads the lists and views it fills, and
		// setButtonClick needs group.
		initObject();
		initCategoryViews();
		setButtonClick();
		setButtonStyle();
	}

	
	private void initObject(){
		viewPager = (ViewPager)findViewById(R.id.select_category_viewpager);
		mPageViewAdapter=new CategoryPagerAdapter();
	    findViewById(R.id.select_category_btnback).setOnClickListener(this);
		group=(LinearLayout)findViewById(R.id.select_categoryviewGroup);
        mGridViewList = new ArrayList<GridView>();
        db=FinalDb.create(this, Util.getUserDataBase(this));
		// Loads shared rows plus this book's rows. Because type is fixed in each query, the order
		// is effectively by id. For example, bookId a'b is written into the SQL as 'a''b'.
		mDebitCategoryList=db.findAllByWhere(AccountCategory.class, 
					String.format("book_id in ('0', '%1$s') and type=1", quoteLiteral(bookId)), " type desc, id");
	    mCreditCategoryList = db.findAllByWhere(AccountCategory.class, 
				    String.format("book_id in ('0', '%1$s') and type=2", quoteLiteral(bookId)), " type desc, id");
	    debittv=(TextView)findViewById(R.id.debittextView);
	    credittv=(TextView)findViewById(R.id.credittextView);
	}

	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal, for example O'Neil
	 * becomes O''Neil. A null input returns null, which String.format writes as the text null.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	private void setButtonClick() {
		// 设置顶部分类选择按钮
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// The tag is the child's position, so the i-th header child opens page i. This relies
			// on the header order matching mGridViewList: debit first, then credit.
			v.setTag(i);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					viewPager.setCurrentItem(tag, true);
					index = tag;
					setButtonStyle();
				}
			});
		}
	}

	
	
	/**
	 * Only the debit list is scanned for categoryId. A non-empty id found there keeps page 0,
	 * otherwise page 1 opens. A null categoryId never matches, because equalsIgnoreCase(null) is
	 * false.
	 */
	public void initCategoryViews(){
		Boolean isExist = false;
		for (AccountCategory accountCategory : mDebitCategoryList) {
		    if (accountCategory.getIdStr().equalsIgnoreCase(categoryId)) {
		    	isExist=true;
				break;
			}
		}
		GridView debitGridView=getCategoryView(mDebitCategoryList);
		GridView creditGridView=getCategoryView(mCreditCategoryList);
	    // The order of these adds fixes page positions 0 and 1. The list must be filled before
	    // setAdapter, since getCount reads its size.
	    mGridViewList.add(debitGridView);
		mGridViewList.add(creditGridView);
		viewPager.setAdapter(mPageViewAdapter);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				index = position;
				setButtonStyle();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
						
			}
		});
		// the selected category is not an expense one, so show the income page
		if (!isExist && !TextUtils.isEmpty(categoryId))
		{
			viewPager.setCurrentItem(1);
		}
	}


    /**
     * Every pass rewrites the same four views, so the last pass decides. With two header children,
     * index 1 gives the credit underline and the regtitle colour on the credit label, and index 0
     * gives the debit ones.
     */
    private void setButtonStyle() {
    	for (int i = 0; i < group.getChildCount(); i++) {
			if (index == i) {
				findViewById(R.id.creditline).setVisibility(View.VISIBLE);
				findViewById(R.id.debitline).setVisibility(View.INVISIBLE);
				debittv.setTextColor(getResources().getColor(R.color.c_808080));
				credittv.setTextColor(getResources().getColor(R.color.regtitle));

			} else {
				debittv.setTextColor(getResources().getColor(R.color.regtitle));
				credittv.setTextColor(getResources().getColor(R.color.c_808080));
				findViewById(R.id.debitline).setVisibility(View.VISIBLE);
				findViewById(R.id.creditline).setVisibility(View.INVISIBLE);


			}
		}
	}


	/**
	 * The click listener captures mList, so the clicked position indexes the list this grid shows.
	 */
	private GridView getCategoryView(final List<AccountCategory> mList){
		GridView gridView=new GridView(this);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalScrollBarEnabled(false);
		CategoryGridViewAdapter pageadapter=new CategoryGridViewAdapter(SelectAccountCategoryActivity.this, mList);;
		gridView.setAdapter(pageadapter);
		gridView.setNumColumns(5);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The caller receives the picked id in the "categoryId" extra with RESULT_OK.
				categoryId = mList.get(position).getIdStr();
		    	for (GridView gv : mGridViewList) {
					CategoryGridViewAdapter adapter = (CategoryGridViewAdapter) gv.getAdapter();
					adapter.notifyDataSetInvalidated();
					Intent intent = new Intent();
					intent.putExtra("categoryId", categoryId);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		return gridView;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.select_category_btnback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Each page is a prebuilt grid, and instantiateItem returns that view as its key, so
	 * isViewFromObject compares by identity. destroyItem only detaches the view; mGridViewList
	 * keeps it for reuse.
	 */
	private class CategoryPagerAdapter extends PagerAdapter{

		@Override
		public int getCount()
		{
			return mGridViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj)
		{
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View v = mGridViewList.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	}

	public class CategoryGridViewAdapter extends BaseAdapter
	{
		Context context;
		List<AccountCategory> mCategoryList;

		public CategoryGridViewAdapter(Context context, List<AccountCategory> mCategoryList)
		{
			this.context = context;
			this.mCategoryList = mCategoryList;
		}

		@Override
		public int getCount()
		{
			return mCategoryList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mCategoryList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AccountCategory category = mCategoryList.get(position);
			Holder holder;
			// The Holder is stored as the row's tag, so recycled rows skip the findViewById
			// lookups.
			if (convertView == null)
			{
				convertView = View.inflate(context, R.layout.accountcategory_item, null);
				holder = new Holder();
				holder.ivCategory = (ImageView) convertView.findViewById(R.id.account_category_item_ivimage);
				holder.tvCategory = (TextView) convertView.findViewById(R.id.account_category_item_ivname);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			// Categories tied to a specific book get the generic icon. Shared ones use their
			// numeric id as an index into getCategoryResId(): id "3" gives resArray[3], and an id
			// past the table's end gives resArray[0]. A non-numeric id makes parseInt throw; the
			// exception is swallowed and resId stays 0.
			int resId = 0;
		    if (!category.getBook_id().equalsIgnoreCase("0"))
				resId = R.drawable.category;
			else {
				int[] resArray = AccountCategory.getCategoryResId();
					try {
						resId = Integer.parseInt(category.getIdStr());
						// built-in category ids outside the icon table fall back to the first icon
						if (resId < 0 || resId >= resArray.length) {
							resId = 0;
						}
						resId = resArray[resId];
					} catch (Exception e) {
					}

			}
			
			holder.ivCategory.setImageResource(resId);
			holder.tvCategory.setText(category.getName());
			// Both branches set a colour because a recycled row may still carry the pink of an
			// earlier selected item.
			if (category.getIdStr().equalsIgnoreCase(categoryId)) {
				holder.tvCategory.setTextColor(Color.parseColor("#EA7BB5"));
			}
			else {
				holder.tvCategory.setTextColor(getResources().getColor(R.color.c_808080));
			}
			return convertView;
		}

		class Holder
		{
	        ImageView ivCategory;
	        TextView tvCategory;

		}
	}
}

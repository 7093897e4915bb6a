/*
 * Shows the signed-in user's skin care plan in a set of swipeable pages, one per category, with a
 * tab button row kept in step with the pages. onCreate builds the views in init and, when the
 * user's nurseSchemeState is above zero, getCarePlan starts loader 0. onLoadFinished parses the
 * reply into scheme and hands it to initPage. initPage builds one tab and one page per top-level
 * child, and each page holds a vertical pager of products with position dots. selIndex is shared
 * by the tab clicks, the page listener and setButtonImage, and missing or unusable data reveals
 * ivnoscheme instead.
 */
package com.elnoren.nikooga;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.HackyViewPager;
import com.elnoren.customclass.PagerAdapter;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.VerticalViewPager;
import com.elnoren.customclass.ViewPagerScroller;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinCarePlanActivity  extends HRActivity {
	
	/**
	 * Only REGIST (2) is acted on, in getBackMethod; style 0, LOGIN and any other value simply
	 * finish.
	 */
	static public final int LOGIN=1;
	static public final int REGIST=2;
	
	/**
	 * The %1$s slot is filled with getCurrentUser().serviceQQ when the QQ link is clicked.
	 */
	private String QQUrl = "mqqwpa://im/chat?chat_type=wpa&uin=%1$s&version=1";
	private TextView tvqq;
	private ImageView ivnoscheme;
	private LinearLayout group;
	private JSONObject scheme;
	private HackyViewPager mPage;    //分页视图组件
	private List<View> pageList; //存放分页
	private SchemePagerAdapter mAdapter;  //分页适配器
	/**
	 * Index of the current category, written by both swipes and tab clicks so the tab row and the
	 * pager agree.
	 */
	private int selIndex=0;
	/**
	 * Both bitmaps are decoded in init and recycled in onDestroy.
	 */
	private Bitmap bmpError;
	private Bitmap bmpImageNo;
	private int style=0;  //0:正常风格 2:返回时回到提醒界面
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin_care_plan);	
		style=this.getIntent().getIntExtra("style", 0);
		
		init();
		// With no scheme state the loader never starts, so the pager stays empty.
		if(getCurrentUser().nurseSchemeState>0)
			getCarePlan();
	}
	
	/**
	 * Drops view and data references and recycles the bitmaps before the base teardown.
	 */
	protected void onDestroy() {
		tvqq=null;
		ivnoscheme=null;
		QQUrl=null;
		group=null;
		scheme=null;
		mPage=null;
		pageList=null;
		mAdapter=null;
		if(bmpError!=null)
		{
			bmpError.recycle();
			bmpError=null;   
		}
		if(bmpImageNo!=null)
		{
			bmpImageNo.recycle();
			bmpImageNo=null;   
		}
		// Swapping in an empty layout detaches the old view tree from the window.
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}
	
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.careplan_btnback:
			getBackMethod();
			break;
		case R.id.careplan_qqlink://打开QQ
			Intent qqintent=new Intent(Intent.ACTION_VIEW,Uri.parse(String.format(QQUrl,  getCurrentUser().serviceQQ)));
			qqintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Thrown when no installed app handles the QQ URI scheme; the user sees a 1500 ms
			// toast instead of a crash.
			try {  startActivity(qqintent); } catch (ActivityNotFoundException e) { myToast.showToast(this, "无法启动手机QQ", 1500);   }
			break;
		default:  break;
		}
	}
	
	private void init()
	{
		ivnoscheme=(ImageView) findViewById(R.id.scheme_ivnoscheme);
		group=(LinearLayout) findViewById(R.id.scheme_llitems);
		tvqq=(TextView) findViewById(R.id.careplan_tvqq);
		
		tvqq.setText( getCurrentUser().serviceQQ);
		
		pageList=new ArrayList<View>();
		mPage = (HackyViewPager) findViewById(R.id.scheme_viewpager);
		mAdapter=new SchemePagerAdapter();
		mPage.setAdapter(mAdapter);
		findViewById(R.id.careplan_btnback).setOnClickListener(this);
		findViewById(R.id.careplan_qqlink).setOnClickListener(this);

		// A custom scroller with duration 1000 is attached to mPage, so animated moves from tab
		// clicks use that duration.
		ViewPagerScroller scroller=new ViewPagerScroller(this);
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(mPage);
		mPage.setCanScroll(true);
		mPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Swipes update selIndex and restyle the tabs, keeping the buttons in step with the
			// page.
			public void onPageSelected(int which) {
				selIndex=which;
				setButtonImage();
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});

		bmpError = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty_photo);
		bmpImageNo = BitmapFactory.decodeResource(this.getResources(), R.drawable.images_no);
	}
	
	/**
	 * Restyles every tab from selIndex. The first tab uses the left shape, the last uses the right
	 * shape and the middle ones use the normal shape, and the selected tab gets the checked
	 * variant and the regtitle color. With 3 tabs and selIndex 1 the result is left,
	 * normal_checked, right. With a single tab the i==0 test wins, so it gets the left shape.
	 */
	private void setButtonImage()
	{
		for(int i=0;i<group.getChildCount();i++)
		{
			View v=group.getChildAt(i);
			if(i==selIndex){
				if(i==0) v.setBackgroundResource(R.drawable.button_left_checked);
				else if(i==group.getChildCount()-1) v.setBackgroundResource(R.drawable.button_right_checked);
				else v.setBackgroundResource(R.drawable.button_normal_checked);
				((TextView)v).setTextColor(getResources().getColor(R.color.regtitle));
			}
			else 
			{
				if(i==0) v.setBackgroundResource(R.drawable.button_left);
				else if(i==group.getChildCount()-1) v.setBackgroundResource(R.drawable.button_right);
				else v.setBackgroundResource(R.drawable.button_normal);
				((TextView)v).setTextColor(getResources().getColor(R.color.c_808080));
			}
		}
	}
	
	private void getCarePlan()
	{
		setLoadState(0);
		showWait("正在加载...", this);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		// The request carries the user's Authorization and the skin care API URL.
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(
				getCurrentUser().Authorization,
				Util.GetApiURL(Consts.SkinCareURL),
				null);
		// The bundle stores the request under "request" and lists that key in "params" for the
		// loader to read; the reply arrives in onLoadFinished.
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		startLoader(0, bundle);
	}
	
	private void getBackMethod()
	{
		// style comes from the "style" intent extra, which defaults to 0.
		switch (style) {
		case REGIST:  //回到提醒界面
			Intent intent=new Intent(this,RemindActivity.class);
			// CLEAR_TOP brings an existing RemindActivity forward and removes the activities above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			finish();  break;
		default:
			finish();  break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// After getBackMethod runs, the key still reaches the base handler.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			getBackMethod();
		return super.onKeyDown(keyCode, event);
	}
	
	private void initCategoryButtons(JSONArray jarray) throws JSONException
	{
		// An empty "children" array divides by zero here; initPage's catch then shows ivnoscheme,
		// with no buttons or pages built.
		int width=group.getWidth()/jarray.length();
		for(int i=0;i<jarray.length();i++)
		{
			TextView btn=new TextView(this);
			// The tag holds the tab's index, and the click listener reads it back as selIndex.
			btn.setTag(i);
			btn.setGravity(Gravity.CENTER);
			btn.setPadding(0, 0, 0,Util.dip2px(this, 4));
    		btn.setTextSize(14);
    		btn.setText(jarray.getJSONObject(i).getString("title"));   //为按钮添加TeXt
    		btn.setTextColor(getResources().getColor(R.color.c_808080));
    		// Each tab gets an equal integer share of the row width; a 600 px row with 4
    		// categories gives 150 px per tab.
    		group.addView(btn,width,LinearLayout.LayoutParams.MATCH_PARENT);
    		btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selIndex=((Integer)(v.getTag()));
					setButtonImage();
					mPage.setCurrentItem(selIndex,true);
				}
			});
		}
		// Applies the initial highlight, which is tab 0 because selIndex starts at 0.
		setButtonImage();
	}
	
	private void initPage( )
	{
		try
		{
			// A missing "children" key throws, and the catch below shows ivnoscheme.
			JSONArray jarray=scheme.getJSONArray("children");
			initCategoryButtons(jarray);  //这个是用来进行肌肤对应的按钮初始化的

			//产生所有的子节点分页
			if(jarray.length()>0)
			{
				for(int i=0;i<jarray.length();i++)
				{
					View v=View.inflate(this, R.layout.scheme_category_item, null);
					// Pages are added in the same order as the tabs, so page i belongs to tab i.
					pageList.add(v); //加入到分页视图组里面
					final ViewGroup dot=(ViewGroup)v.findViewById(R.id.scheme_category_dot);  //用于表明选中的当前链接项
					VerticalViewPager pager=(VerticalViewPager)v.findViewById(R.id.scheme_category_pager);  //用于显示多个ITM的
					pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
						public void onPageScrollStateChanged(int state) {}
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						// Enables only the dot at the selected index; the drawable selector shows
						// it as current.
						public void onPageSelected(int index) {
							for(int i=0;i<dot.getChildCount();i++)
								dot.getChildAt(i).setEnabled(i==index);
						}
					});

					//获得所有的子节点，每个节点就是个新页面
					List<Product> list=new ArrayList<Product>();
					// Flattens two levels into products: each category child is a step, and each
					// step's children are the products, each tagged with its step title. A
					// category with steps of 1 and 2 items yields 3 products. A missing attribute
					// throws and stops the loop, but the pages already built are kept.
					JSONArray jstep=jarray.getJSONObject(i).getJSONArray("children");
					for(int j=0;j<jstep.length();j++)
					{
						JSONObject jobj=jstep.getJSONObject(j);
						JSONArray items=jobj.getJSONArray("children");
						for(int k=0;k<items.length();k++)
						{
							JSONObject jobjitem=items.getJSONObject(k);
							JSONObject jobjattrib=jobjitem.getJSONObject("attributes");
							
							Product product = new Product();  //制造出一个存放产品属性用的结构
							list.add(product);
							product.stepName = jobj.getString("title");
							product.productName=jobjitem.getString("title");
							product.procedutUrl=jobjattrib.getString("productUrl");
							product.useageUrl=jobjattrib.getString("usageUrl");
							product.effectUrl=jobjattrib.getString("effectUrl");
							product.effect=jobjattrib.getString("effect");
						}
					}
					
					pager.setAdapter(new VPagerAdapter(this, i, list));
					// Dots appear only for more than one product. Dot 0 starts enabled, matching
					// the pager's first item.
					if(list.size()>1)	
					{
						for(int j=0;j<list.size();j++)//产生检查点
						{
							ImageView iv=new ImageView(this);
							RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(18,18);
							iv.setLayoutParams(layoutParams);
							iv.setPadding(2, 2, 2, 2);
							iv.setImageResource(R.drawable.selector_littlecircle);
							iv.setEnabled(j==0);
							dot.addView(iv);
						}
					}
				}
			}
		}
		catch(Exception ex){ ivnoscheme.setVisibility(View.VISIBLE); }
		// Refreshes the outer pager at once and again after 100 ms. The delayed run checks
		// mAdapter because onDestroy may have cleared it in the meantime.
		mAdapter.notifyDataSetChanged();
		Handler h= new Handler();
		h.postDelayed(new Runnable() {
			public void run() {   if(mAdapter!=null) mAdapter.notifyDataSetChanged();	}
		}, 100);
	}
	
	/********************************************************************************/
	private class SchemePagerAdapter extends android.support.v4.view.PagerAdapter{
		
		/**
		 * POSITION_NONE makes every notifyDataSetChanged rebuild each page from pageList.
		 */
		public int getItemPosition(Object object) {  return POSITION_NONE; }
		public int getCount() {  return pageList.size();   }
		public boolean isViewFromObject(View view,Object obj){ return view==obj;  }
		public Object instantiateItem(ViewGroup container, int position){
			// Returns the stored page view itself, so the pager shows the exact views that
			// initPage built.
			View view=pageList.get(position);
			container.addView(view);
			return view;
		}
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView((View)object);
		}
	}
	/********************************************************************************/
	class Product{
		/**
		 * Fields are filled from the plan JSON in initPage.
		 */
		String stepName;
		String productName;
		String procedutUrl;
		String useageUrl;
		String effectUrl; 
		String effect; 
		String userage;
	}
	class VPagerAdapter extends PagerAdapter {
		public VPagerAdapter(Context context,int index,List<Product> list){
			this.index=index;
			productList=list;
			this.context=context;
			// The adapter creates its own FinalBitmap, which loads the product images from their
			// URLs.
			fb=FinalBitmap.create(context);
		}
		int index=0;
		List<Product> productList;
		FinalBitmap fb;
		Context context;
		
		public int getItemPosition(Object object) { return POSITION_NONE; }
		public int getCount() { return productList.size(); }
		public boolean isViewFromObject(View view, Object object) {  return view == object;  }
		/**
		 * Inflates a fresh view for each product and binds the step, name and effect text along
		 * with the two images.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			final Product product=productList.get(position);
			View v=View.inflate(context, R.layout.scheme_product_item, null);
			ImageView ivProduct=(ImageView) v.findViewById(R.id.scheme_product_item_ivimage);  //产品图标
			ImageView ivUseage= (ImageView) v.findViewById(R.id.scheme_product_item_ivuseage); //使用方法
			TextView tvTitle=(TextView) v.findViewById(R.id.scheme_product_item_tvtitle);      //步骤名字
			TextView tvProductName=(TextView) v.findViewById(R.id.scheme_product_item_tvname);  //产品名字
			TextView tvEffect=(TextView) v.findViewById(R.id.scheme_product_item_tveffect);
			TextView tvEddectDescription=(TextView) v.findViewById(R.id.scheme_product_item_tvdescription);  //产品效果
			tvTitle.setText(product.stepName);
			tvProductName.setText(product.productName);
			tvEddectDescription.setText(product.effect);
			fb.display(ivProduct, product.procedutUrl);
			// The usage image is requested with ":medium" appended to its URL.
			fb.display(ivUseage,  product.useageUrl+":medium") ; //使用方法图片
			tvEffect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {   //点击查看效果图
					// Opens the image browser on a single-element array holding the effect image
					// URL.
					BrowseImageActivity.browseImages(context,	new String[]{product.effectUrl},product.effectUrl,false);
				}
			});
			container.addView(v);
			return v;
		}
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
	/********************************************************************************/
	// 处理请求返回的数据
	public void onLoadFinished(Loader<HashMap<String, String>> loader,HashMap<String, String> json) {
		try {
			if(json!=null && json.size()>0)  //有返回数据
			{
				HRLoader hr = (HRLoader) loader;
				// The response map is keyed by request URL, so the first request's URL finds the
				// body.
				String strJSON = json.get(hr.request.get(0).url);
				try
				{
					scheme=new JSONObject(strJSON);
					// Only a plan containing "level" is treated as valid and shown.
					if(scheme!=null && scheme.has("level"))
					{
						initPage( );  //处理分页
						// Skips the ivnoscheme fallback; the finally block still passes the result
						// to the base class.
						return;   //正常的退出来
					}
				}
				catch(Exception ex){}
			}
			else
				myToast.showToast(this, "网络不给力",1500);
			// Reached when the reply is empty, fails to parse or lacks "level".
			ivnoscheme.setVisibility(View.VISIBLE);
		} finally { super.onLoadFinished(loader, json); }
	}
	/********************************************************************************/
	public void onCancel(DialogInterface dialog) {
		// Cancelling the wait dialog closes the whole screen.
		finish();
		super.onCancel(dialog);
	}
}

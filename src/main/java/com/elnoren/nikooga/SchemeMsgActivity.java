/*
 * Shows a skin-care scheme as a vertical pager with one page per product. The category and product
 * ids come from the launching intent, and a loader request is started only when a category id is
 * present. When the loader delivers the response, the JSON is turned into a flat list of products.
 * An adapter builds one page per product, and a row of dots tracks the selected page. Pressing
 * back or cancelling the wait dialog closes the screen.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.PagerAdapter;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.VerticalViewPager;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemeMsgActivity extends HRActivity implements View.OnClickListener
{

	/**
	 * Set up in initObject with its failure and loading images before any request starts.
	 */
	private FinalBitmap fb;
	private TextView tvTitle;
	/**
	 * Both are read from the intent extras "category" and "product", and both are sent as request
	 * parameters; only category_id decides whether a request is made.
	 */
	private String category_id, product_id;
	private VerticalViewPager mPager;
	private ViewGroup dot;
	private VPagerAdapter mAdapter;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_scheme_msg);

		category_id = getIntent().getStringExtra("category");
		product_id = getIntent().getStringExtra("product");
		this.initObject();
		// With no category id nothing is fetched, so the title and the pager stay empty.
		if (!TextUtils.isEmpty(category_id))
		{

			this.getScheme();
		}

	}

	@Override
	protected void onDestroy()
	{
		this.fb = null;
		this.tvTitle = null;
		this.category_id = null;
		this.product_id = null;
		this.mPager = null;
		this.dot = null;
		this.mAdapter = null;
		super.onDestroy();
	}

	private void initObject()
	{
		this.fb = FinalBitmap.create(this);
		this.fb.configLoadfailImage(R.drawable.empty_photo);
		this.fb.configLoadingImage(R.drawable.images_no);
		this.findViewById(R.id.scheme_msg_btnback).setOnClickListener(this);
		this.tvTitle = (TextView) this.findViewById(R.id.scheme_msg_tvtitle);
		this.mPager = (VerticalViewPager) this.findViewById(R.id.scheme_msg_pager);
		this.dot = (ViewGroup) this.findViewById(R.id.scheme_msg_dot);

	}

	/**
	 * Expects the scheme to hold children, whose first element holds steps, and each step to hold
	 * products. Only the first scheme child is read, and its title becomes the screen title. All
	 * steps' products are flattened in order, each copying its step's title. For example, steps
	 * with 3 and 2 products give 5 pages, and the first step's title appears on three of them. Any
	 * missing key throws; the exception is logged and the steps after the failure are skipped.
	 */
	private void initPage(JSONObject scheme)
	{

		try
		{
			JSONArray schemeItems = scheme.getJSONArray("children");

			mPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener()
			{

				@Override
				public void onPageSelected(int position)
				{
					// Dot i matches page i because one dot is added per product; with a single
					// product no dots exist and the loop does nothing.
					for (int i = 0; i < dot.getChildCount(); i++)
					{
						dot.getChildAt(i).setEnabled(i == position);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});
			List<Product> productList = new ArrayList<SchemeMsgActivity.Product>();
			JSONArray stepItems = schemeItems.getJSONObject(0).getJSONArray("children");
			tvTitle.setText(schemeItems.getJSONObject(0).getString("title"));
			for (int i = 0; i < stepItems.length(); i++)
			{
				JSONObject stepItem = stepItems.getJSONObject(i);
				JSONArray productItems = stepItem.getJSONArray("children");
				for (int j = 0; j < productItems.length(); j++)
				{
					JSONObject productItem = productItems.getJSONObject(j);
					JSONObject attributes = productItem.getJSONObject("attributes");
					Product product = new Product();
					productList.add(product);
					product.stepName = stepItem.getString("title");
					product.productName = productItem.getString("title");
					product.procedutUrl = attributes.getString("productUrl");
					product.useageUrl = attributes.getString("usageUrl");
					product.effectUrl = attributes.getString("effectUrl");
					product.effect = attributes.getString("effect");
				}
			}
			mAdapter = new VPagerAdapter(this, productList);
			mPager.setAdapter(mAdapter);
			// Dots are added only when there is more than one page. Only the first dot starts
			// enabled, matching the pager's initial page 0.
			if (productList.size() > 1)
			{
				for (int i = 0; i < productList.size(); i++)
				{
					ImageView iv = new ImageView(this);
					// The 18 by 18 size is given in raw pixels, not density-independent units.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(18, 18);
					iv.setLayoutParams(layoutParams);
					iv.setPadding(2, 2, 2, 2);
					iv.setImageResource(R.drawable.selector_littlecircle);
					iv.setEnabled(i == 0);
					dot.addView(iv);

				}
			}

		} catch (Exception e)
		{
			Log.e("iori", e.getMessage());
		}
	}

	private void getScheme()
	{
		this.setLoadState(0);
		// The wait dialog receives this activity, so cancelling it reaches onCancel, which
		// finishes the screen.
		showWait("正在加载...", this);
		Bundle bundle = new Bundle();
		AjaxParams params = new AjaxParams();
		params.put("category", category_id);
		params.put("product", product_id);
		ArrayList<String> paramList = new ArrayList<String>();

		// The request is stored in the bundle as a Serializable under "request". paramList names
		// that key so the loader can find it, and 0 is the loader id.
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(this.getCurrentUser().Authorization, Util.GetApiURL(Consts.SkinCareURL), params);
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		startLoader(0, bundle);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.scheme_msg_btnback:
				this.finish();
				break;
			default:
				break;
		}
	}

	class VPagerAdapter extends PagerAdapter
	{
		List<Product> productList;
		Context context;
		FinalBitmap fb;

		public VPagerAdapter(Context context, List<Product> productList)
		{
			this.productList = productList;
			this.context = context;
			fb = FinalBitmap.create(context);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The page is always treated as changed and rebuilt
			return POSITION_NONE;
		}

		@Override
		public int getCount()
		{
			return productList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj)
		{
			return v == obj;
		}

		/**
		 * Inflates a fresh page for each position and hands back the root view itself as the page
		 * key, which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final Product product = productList.get(position);
			View v = View.inflate(context, R.layout.scheme_product_item, null);
			ImageView ivProduct = (ImageView) v.findViewById(R.id.scheme_product_item_ivimage);
			ImageView ivUseage = (ImageView) v.findViewById(R.id.scheme_product_item_ivuseage);
			TextView tvTitle = (TextView) v.findViewById(R.id.scheme_product_item_tvtitle);
			TextView tvProductName = (TextView) v.findViewById(R.id.scheme_product_item_tvname);
			TextView tvEffect = (TextView) v.findViewById(R.id.scheme_product_item_tveffect);
			TextView tvEddectDescription = (TextView) v.findViewById(R.id.scheme_product_item_tvdescription);
			tvTitle.setText(product.stepName);
			tvProductName.setText(product.productName);
			tvEddectDescription.setText(product.effect);
			fb.display(ivProduct, product.procedutUrl);
			// The usage image URL gets ":medium" appended, while the product image URL is used
			// unchanged.
			fb.display(ivUseage, product.useageUrl + ":medium");
			tvEffect.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					// Opens the browser with the effect image as both the only entry and the
					// selected one.
					BrowseImageActivity.browseImages(context, new String[]{product.effectUrl}, product.effectUrl, false);
				}
			});

			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The object is the view returned by instantiateItem, so removing it undoes that
			// call's addView.
			container.removeView((View) object);
		}

	}

	/**
	 * Plain holder filled by initPage, with one instance per product page.
	 */
	class Product
	{
		String stepName;
		String productName;
		String procedutUrl;
		String useageUrl;
		String effectUrl;
		String userage;
		String effect;
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> result)
	{
		try
		{

			if (result != null && result.size() > 0)
			{
				// The result map is keyed by request URL, so the body is looked up with the URL of
				// the loader's first request.
				String response = result.get(((HRLoader) loader).request.get(0).url);
				JSONObject scheme = null;
				try
				{
					// An empty result shows the network toast below. A body that fails to parse,
					// or throws inside initPage, shows the scheme-failure toast.
					scheme = new JSONObject(response);
					// A response without "level" is ignored and the pager stays empty. A body that
					// does not parse is told with a toast.
					if (scheme != null && scheme.has("level"))
					{
						initPage(scheme);
					}
				} catch (Exception e)
				{
					myToast.showToast(this, "获取方案失败", 1500);
				}
			} else
			{
				myToast.showToast(this, "网络不给力", 1500);
			}
		} finally
		{
			// Placed in finally so the base handling runs on every path, including when parsing or
			// the toast throws.
			super.onLoadFinished(loader, result);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the wait dialog ends the screen instead of leaving it without data.
		this.finish();
		super.onCancel(dialog);
	}

}

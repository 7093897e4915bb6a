/*
 * Shows one forum post and its replies in a paged list, and lets the user reply, like, favorite,
 * share, report, and (for admins) delete or recommend the post. The post id comes from the saved
 * state or the launching intent. Fetches for the post, favorites and likes all go through loader 0
 * of the superclass. Before each restart the activity sets a load state, and onLoadFinished reads
 * that state to pick the handler that parses the URL-keyed responses into mList. Recommend, delete
 * and report use direct FinalHttp calls with their own callbacks instead. Row 0 of mList is always
 * the post itself and every later row is a reply, which PostAdapter renders with two recycled
 * layouts.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.PopMenu;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.History;
import com.elnoren.db.TipoffCategory;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.dialog.ReportDialog;
import com.elnoren.dialog.SelectImagesDialog;
import com.elnoren.imageparser.PostParser;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;
import com.elnoren.msgpush.WeChat;
import com.elnoren.msgpush.myQQShare;
import com.elnoren.pullrefresh.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import net.tsz.afinal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends HRActivity 
{
	/**
	 * With no post id, only the list is set up and setEmptyText hides everything but the empty
	 * message. initListView must come first because setEmptyText touches mListView. Otherwise the
	 * URLs and column counts are prepared before the first load starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		getPostId(savedInstanceState);
		if (TextUtils.isEmpty(postId))
		{
			initListView();
			setEmptyText();
		}
		else
		{
			postUrl = Consts.HttpHostName2 + "/api/v1/post/" + postId;
			commentUrl = Util.GetApiURL(Consts.CommentURL);
			initConfig();
			initOnClickListener();
			initListView();
			showWait("正在加载...", this);
			initPost();
		}
	}
	
	/**
	 * Loads the post and its first page of replies as one loader job. The "params" list names the
	 * bundle keys that hold requests, here "post" and "comment". The results come back in
	 * onLoadFinished as a map keyed by request URL, which is why doInitPost looks them up by
	 * postUrl and commentUrl. The state is set to STYLE_INIT first so onLoadFinished sends the
	 * result to doInitPost.
	 */
	private void initPost()
	{
		setLoadState(STYLE_INIT);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		AjaxParams postParam = new AjaxParams();
		
		postParam.put("source", "1");
		HRLoader.HRHttpRequest request_post = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, postUrl, postParam);
		
		paramList.add("post");
		bundle.putSerializable("post", request_post);
		AjaxParams commentParam = new AjaxParams();
		commentParam.put("post", postId);
		commentParam.put("count", "" + defaultReplyCount);
		// In floor-host mode replies are filtered by the author's user id. Before the post has
		// loaded, post is null and an empty user value is sent.
		if (onlyVewFloorHost)
			commentParam.put("user", post == null ? "" : post.userIdStr);
		HRLoader.HRHttpRequest request_comment = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, commentUrl, commentParam);
		
		paramList.add("comment");
		bundle.putSerializable("comment", request_comment);
		bundle.putStringArrayList("params", paramList);
		LoaderManager loaderManager = getLoaderManager();
		// Loader 0 is shared by every loader request in this activity. It is initialised the first
		// time and restarted afterwards, so the new bundle replaces any request still pending.
		Loader<HashMap<String, String>> loader = loaderManager.getLoader(0);
		
		if (loader == null)
			loaderManager.initLoader(0, bundle, this);
		else
			loaderManager.restartLoader(0, bundle, this);
	}
		
	/**
	 * A saved-state bundle wins over the intent, so a recreated activity reloads the same post
	 * even if the intent's extra is gone.
	 */
	private void getPostId(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
			postId = savedInstanceState.getString("postId");
		else
			postId = getIntent().getStringExtra("postId");
	}

	/**
	 * Releases the list, the post and the decoded bitmaps. Cancelling the animation and nulling it
	 * also stops the delayed runnable in praiseAnimation from touching the adapter after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{
		Log.d("iori", "onDestroy");
		mListView = null;
		mAdapter = null;
		if (mList != null)
		{
			mList.clear(); 
			mList = null;
		}
		post = null;
		if (firstImage != null)
		{
			firstImage.recycle();
			firstImage = null;
		}
		if (bmpError != null)
		{
			bmpError.recycle();
			bmpError = null;
		}
		if (bmpDefault != null)
		{
			bmpDefault.recycle();
			bmpDefault = null;
		}
		if (bmpHead != null)
		{
			bmpHead.recycle();
			bmpHead = null;
		}
		if (animation != null)
		{
			animation.cancel();
			animation = null;
		}
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("postId", postId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Records the viewed post in the per-user database. doInitPost calls this only once per
	 * activity, on the first successful load, guarded by the writeHistory flag.
	 */
	private void writeHistory()
	{
		if (post != null)
		{
			FinalDb db =FinalDb.create(this, Util.getUserDataBase(this));
			History his = new History();
			his.setPostId(post.postIdStr);
			his.setAuthor(post.userNickName);
			his.setCreated(new Date());
			his.setTitle(post.title);
			db.save(his);
		}
	}
	
	/**
	 * Derives the text widths and how many image columns fit in a row. For example, a 1080 px
	 * screen at density 3 gives textWidth 1080 − 120 = 960, so imageCount = 960 / 190 = 5. It
	 * gives replyTextWidth 1080 − 300 = 780, so replyImageCount = 4. Each column is counted as 190
	 * px by integer division.
	 */
	private void initConfig()
	{
		int w = Util.getScreenWidth(this);
		textWidth = w - Util.dip2px(this, 40);
		replyTextWidth = w - Util.dip2px(this, 100);
		replyImageCount = replyTextWidth / 190;
		imageCount = textWidth / 190;
	}
	
	/**
	 * Offers four share targets that all link to the post's web page. The link carries the
	 * employee id and invite code, and the "s" value tells the channel apart: 1 for both WeChat
	 * targets, 2 for QQ, 3 for Qzone.
	 */
	private void showShareMenu()
	{
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		
		items.add(new AskDlgItem("分享给微信好友", R.drawable.weixin));
		items.add(new AskDlgItem("分享到朋友圈", R.drawable.friends));
		items.add(new AskDlgItem("分享给QQ好友", R.drawable.qq));
		items.add(new AskDlgItem("分享到QQ空间", R.drawable.qzone));
		
		final AskDialog mDlg = new AskDialog(this, items, 0);
		
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mDlg.dismiss();
				String url = Consts.HttpHostName2 + Consts.DocUrl + post.postIdStr + "?c=" + Util.getEmployeeId(PostDetailActivity.this) + "&code=" + getCurrentUser().invCode;
				String tempImage;
				
				switch (position)
				{
					case 0:
						url += "&s=1";
						WeChat.weChatShareURL(PostDetailActivity.this, WeChat.SHARE_TO_FRIEND, post.title, getParser().parserContent(post.post_abstract), url, firstImage);
						break;
					case 1:
						url += "&s=1";
						WeChat.weChatShareURL(PostDetailActivity.this, WeChat.SHARE_TO_CIRCLE_OF_FRIENDS, post.title, getParser().parserContent(post.post_abstract), url, firstImage);
						break;
					case 2:
						url += "&s=2";
						// The QQ calls take an image file path rather than a bitmap. The
						// thumbnail, or the app icon when no post image has loaded yet, is written
						// to a uniquely named .jpg in the disk cache.
						tempImage = Utils.getDiskCacheDir(PostDetailActivity.this, UUID.randomUUID().toString()).getAbsolutePath() + ".jpg";
						if (firstImage != null)
						{
							Util.saveBitmap(firstImage, tempImage);
						}
						else
						{
							Util.saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon), tempImage);
						}
						myQQShare.qqShareText(PostDetailActivity.this, post.title, post.post_abstract, url, tempImage);
						break;
					case 3:
						url += "&s=3";
						tempImage = Utils.getDiskCacheDir(PostDetailActivity.this, UUID.randomUUID().toString()).getAbsolutePath() + ".jpg";
						if (firstImage != null)
						{
							Util.saveBitmap(firstImage, tempImage);
						}
						else
						{
							Util.saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon), tempImage);
						}
						myQQShare.qqQzoneShare(PostDetailActivity.this, post.title, post.post_abstract, url, tempImage);
						break;
					default:
						break;
				}
			}
		});
		mDlg.show();
	}

	private PostParser getParser()
	{
		return PostParser.getParser(this);
	}
	/**
	 * Builds the overflow menu. The first two labels of the static menuText array are rewritten on
	 * every call to match the current filter and favorite state. Admins get two extra entries
	 * appended, so positions 4 and 5 (delete, recommend toggle) only exist for them.
	 */
	private void showMenu(View v)
	{
		menuText[0] = onlyVewFloorHost ? "查看全部" : "只看楼主";
		menuText[1] = (post == null || !post.favorited) ? "收藏" : "取消收藏";
		String[] items;
		if (getCurrentUser().isAdmin)
		{
			items = new String[menuText.length + 2];
			System.arraycopy(menuText, 0, items, 0, menuText.length);
			items[menuText.length] = "删除帖子";
			items[menuText.length + 1] = post.isRecommend ? "取消推荐" : "推荐帖子";
		}
		else
			items = menuText;
		final PopMenu menu = new PopMenu(this, Util.dip2px(this, 120));
		menu.addItems(items);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				menu.dismiss();
				switch (position)
				{
				case 0:
					// Toggling the floor-host filter reloads everything through initPost. The flag
					// it flips is read there to add the user parameter.
					onlyVewFloorHost = !onlyVewFloorHost;
					showWait("正在加载...");
					initPost();
					break;
				case 1:
					if (post != null)
					{
						if (!post.favorited)
							collectionPost();
						else
							cancelCollectionPost();
					}
					break;
				case 2:
					firstCommet();
					break;
				case 3:
					lastComment();
					break;
				case 4:
					MessageDialog.showMessage(PostDetailActivity.this, "提示", "确定要删除当前帖子吗？", true, new MessageDialog.MessageDialogCallback() 
					{
						@Override
						public void onResult(boolean result)
						{
							if (result)
								deletePost();
						}
					});
					break;
				case 5:
					recommendPost(!post.isRecommend);
					break;
				}
			}
		});
		menu.showAsDropDown(v);
	}
	
	/**
	 * To recommend, the post needs at least one image. Images found in the content text are
	 * preferred, and the post's attached images are used only when the text has none. The admin
	 * picks one in SelectImagesDialog, and a null pick means nothing is sent. Passing false
	 * withdraws the recommendation instead.
	 */
	private void recommendPost(boolean isRecommend)
	{
		List<String> images = getParser().parserText(post.content.toString());
		
		if (isRecommend)
		{
			if (post.images.size() == 0 && images.size() == 0)
			{
				myToast.showToast(this, "该帖子没有图片， 无法推荐。请到后台进行相关操作。", 1500);
			}
			else
			{
				if (images.size() == 0)
					images = post.images;
				SelectImagesDialog.showDialog(this, images.toArray(new String[images.size()]), 0, new SelectImagesDialog.SelectImagesDialogCallback()
				{
					@Override
					public void onResult(String image)
					{
						if (image != null)
							recommendPost(image);
					}
				});
			}
		}
		else
		{
			cancelEecommendPost();
		}
	}
	
	/**
	 * Posts the withdrawal directly with FinalHttp, outside the loader. Success is judged only by
	 * the response's isRecommend being false. The adapter is then invalidated so row 0 redraws
	 * without the recommend badge.
	 */
	private void cancelEecommendPost()
	{
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("post", postId);
		http.post(Util.GetApiURL(Consts.RecommendDestory), params, new AjaxCallBack<String>()
		{
			@Override
			public void onSuccess(String t)
			{
				waitClose();
				try
				{
					JSONObject json = new JSONObject(t);
					if (!json.getBoolean("isRecommend"))
					{
						myToast.showToast(PostDetailActivity.this, "取消推荐成功", 1500);
						post.isRecommend = false;
						mAdapter.notifyDataSetInvalidated();
					}
					else
					{
						myToast.showToast(PostDetailActivity.this, "取消推荐失败", 1500);
					}
				}
				catch (JSONException e)
				{
					myToast.showToast(PostDetailActivity.this, "取消推荐失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				myToast.showToast(PostDetailActivity.this, "取消推荐失败", 1500);
				waitClose();
			}
		});
	}
	
	/**
	 * Sends the chosen image URL along with the post id. Success requires isRecommend to be true
	 * in the response, and then the local flag and the badge on row 0 are updated.
	 */
	private void recommendPost(String url)
	{
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("post", postId);
		params.put("url", url);
		http.post(Util.GetApiURL(Consts.RecommendUrlCreate), params, new AjaxCallBack<String>()
		{
			@Override
			public void onSuccess(String t)
			{
				waitClose();
				try
				{
					JSONObject json = new JSONObject(t);
					if (json.getBoolean("isRecommend"))
					{
						myToast.showToast(PostDetailActivity.this, "推荐帖子成功", 1500);
						post.isRecommend = true;
						mAdapter.notifyDataSetInvalidated();
					}
					else
					{
						myToast.showToast(PostDetailActivity.this, "推荐帖子失败", 1500);
					}
				}
				catch (JSONException e)
				{
					myToast.showToast(PostDetailActivity.this, "推荐帖子失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				myToast.showToast(PostDetailActivity.this, "推荐帖子失败", 1500);
				waitClose();
			}
		});
	}
	
	/**
	 * On a confirmed deletion, the post id is broadcast with action 3 so other screens can react,
	 * and then the activity closes. A network failure only closes the wait dialog and shows no
	 * message.
	 */
	private void deletePost()
	{
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("post", postId);
		http.post(Util.GetApiURL(Consts.PostDelete), params, new AjaxCallBack<String>()
		{
			@Override
			public void onSuccess(String t)
			{
				waitClose();
				try
				{
					JSONObject json = new JSONObject(t);
					if (json.getBoolean("isDeleted"))
					{
						myToast.showToast(PostDetailActivity.this, "帖子删除成功", 1500);
						Intent intent = new Intent("com.elnoren.nikooga.POSTRECEIVER");
						intent.putExtra("postId", postId);
						intent.putExtra("action", 3);
						sendBroadcast(intent);
						finish();
					}
					else
					{
						myToast.showToast(PostDetailActivity.this, "帖子删除失败", 1500);
					}
				}
				catch (JSONException e)
				{
					myToast.showToast(PostDetailActivity.this, "帖子删除失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				waitClose();
			}
		});
	}
	
	/**
	 * The guard keeps setSelection from running on an empty list.
	 */
	private void firstCommet()
	{
		if (mList.size() > 0)
			mListView.setSelection(0);
	}
	
	/**
	 * Uses the list view's own count rather than mList's size, so the position follows the list
	 * view's numbering.
	 */
	private void lastComment()
	{
		mListView.setSelection(mListView.getCount() - 1);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.post_detail_btnback:
				finish();
				break;
			case R.id.post_detail_tvtitle:
				showShareMenu();
				break;
			case R.id.post_detail_btnmenu:
				showMenu(v);
				break;
			// A user who is not logged in is sent to the login screen and this activity is closed
			// rather than left open.
			case R.id.post_detail_edtreply:
				if (getCurrentUser().checkUser()) 
				{
					showReplyActivity(postId, null, "回复楼主", PostParser.STYLE_COMMENT);
				}
				else
				{
					Util.showLoginView(this, 0);
					finish();
				}
				break;
		}
	}

	private void initOnClickListener()
	{
		findViewById(R.id.post_detail_edtreply).setOnClickListener(this);
		findViewById(R.id.post_detail_btnmenu).setOnClickListener(this);
		findViewById(R.id.post_detail_btnback).setOnClickListener(this);
		findViewById(R.id.post_detail_tvtitle).setOnClickListener(this);
	}
	
	/**
	 * Results from PostActivity, started by showReplyActivity with request code 0, are ignored
	 * here. The reply list is not reloaded after a reply.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	/**
	 * Like collectionPost, this goes through loader 0 with a single request stored under the key
	 * "request". onLoadFinished finds its response through the loader's first request URL.
	 */
	private void cancelCollectionPost()
	{
		showWait("正在提交...", this);
		setLoadState(STYLE_CANCEL_COLLECTION);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		AjaxParams param = new AjaxParams();
		param.put("post", postId);
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(Consts.FavoritesDestroyURL), param);
		request.method = 1;
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	private void collectionPost()
	{
		showWait("正在提交...", this);
		setLoadState(STYLE_COLLECTION);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		AjaxParams param = new AjaxParams();
		param.put("post", postId);
		
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(Consts.FavoritesCreateURL), param);
		
		request.method = 1;
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	/**
	 * Post presence decides the whole screen. With no post, the title is hidden too, which also
	 * removes the share entry point. The title is never made visible again by this method.
	 */
	private void setEmptyText()
	{
		TextView tvEmpty = (TextView)findViewById(R.id.post_detail_tvempty);
		if (post != null)
		{
			tvEmpty.setVisibility(View.GONE);
			findViewById(R.id.post_detail_btnmenu).setVisibility(View.VISIBLE);
			findViewById(R.id.post_detail_edtreply).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}
		else
		{
			tvEmpty.setVisibility(View.VISIBLE);
			findViewById(R.id.post_detail_tvtitle).setVisibility(View.GONE);
			findViewById(R.id.post_detail_btnmenu).setVisibility(View.GONE);
			findViewById(R.id.post_detail_edtreply).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the next page of replies after the last loaded item. Because row 0 is the post, a
	 * post with no replies yet uses the post's own id as sinceId. Nothing happens until the post
	 * has loaded.
	 */
	private void loadMore()
	{
		if (post != null)
		{
			setLoadState(STYLE_LOADMORE);
			Bundle bundle = new Bundle();
			ArrayList<String> paramList = new ArrayList<String>();
			AjaxParams commentParam = new AjaxParams();
			commentParam.put("post", postId);
			commentParam.put("count", "" + defaultReplyCount);
			commentParam.put("sinceId", mList.size() == 0 ? "" : mList.get(mList.size() - 1).postIdStr);
			if (onlyVewFloorHost)
				commentParam.put("user", post == null ? "" : post.userIdStr);
			HRLoader.HRHttpRequest request_comment = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, commentUrl, commentParam);
			
			paramList.add("comment");
			bundle.putSerializable("comment", request_comment);
			bundle.putStringArrayList("params", paramList);
			getLoaderManager().restartLoader(0, bundle, this);
		}
	}
	
	/**
	 * Ends both pull indicators and stamps the list with the current time in month-day hour:minute
	 * form.
	 */
	private void refreshcomplete()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(System.currentTimeMillis()));
	}
	
	/**
	 * Shows the row's animation label and hides it again after 800 ms. The adapter is then
	 * refreshed so the already incremented like count and the disabled like button are drawn. The
	 * null check skips this once onDestroy has cleared animation.
	 */
	private void praiseAnimation(final TextView tv)
	{
		animation = AnimationUtils.loadAnimation(this, R.anim.praise);
		tv.setVisibility(View.VISIBLE);
		tv.startAnimation(animation);
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (animation != null)
				{
					tv.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
			}
		}, 800);	
	}
	
	/**
	 * Sends a like for the post or for a single reply, depending on the row's style. The count was
	 * already raised by the click handler. No onLoadFinished case handles STYLE_PRAISE, so the
	 * server's reply does not change the displayed count.
	 */
	private void praise(int position, TextView tv)
	{
		PostParser.PostContent post = mList.get(position);
		
		if (post != null)
		{
			setLoadState(STYLE_PRAISE);
			praiseAnimation(tv);
			Bundle bundle = new Bundle();
			ArrayList<String> paramList = new ArrayList<String>();
			AjaxParams param = new AjaxParams();
			String url;
			
			if (post.style == PostParser.STYLE_POST)
			{
				param.put("post", postId);
				url = "likes/post/create";
			}
			else
			{
				param.put("comment", post.postIdStr);
				url = "likes/comment/create";
			}
			url = Util.GetApiURL(url);
			HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, url, param);
			
			paramList.add("request");
			request.method = 1;
			bundle.putStringArrayList("params", paramList);
			bundle.putSerializable("request", request);
			getLoaderManager().restartLoader(0, bundle, this);
		}
	}
	
	/**
	 * Decodes the shared placeholder bitmaps and wires the list. Pull-to-refresh is off and only
	 * pull-to-load-more is used. onLoadMore runs only when no other loader request is marked in
	 * progress, because a restart of shared loader 0 would replace it.
	 */
	private void initListView()
	{
		bmpError = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);
		bmpHead = BitmapFactory.decodeResource(getResources(), R.drawable.default_portrait);
		bmpDefault = BitmapFactory.decodeResource(getResources(), R.drawable.images_no);
		mList = new ArrayList<PostParser.PostContent>();
		mListView = (XListView)findViewById(R.id.post_detail_listview);
		mAdapter = new PostAdapter(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullLoadText("更多回复");
		mListView.setPullRefreshEnable(false);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
			}
			@Override
			public void onLoadMore()
			{
				if (getLoadState() == STYLE_NONE)
					loadMore();
			}
		});
	}
	
	/**
	 * Binds mList to two row layouts. Position 0 uses the post layout, and every later position
	 * uses the reply layout.
	 */
	private class PostAdapter extends BaseAdapter
	{
		private Context context;
		static final int ITEM_CONTENT = 0;
		static final int ITEM_REPLY = 1;
		public PostAdapter(Context context)
		{
			this.context = context;
		}
		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Adds images start through end inclusive to one row. Each image is a 180×210 px cropped
		 * view followed by a 10 px spacer. A tap opens the browser on the whole image list,
		 * starting at the URI stored in the view's tag.
		 */
		private void addImages(LinearLayout parent, final List<String> images, int start,  int end, int position)
		{
			for (int i = start; i <= end; i++)
			{
				String uri = images.get(i);
				ImageView iv = new ImageView(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(180, 210);
				
				lp.setMargins(2, 2, 2, 2);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
				iv.setTag(uri);
				iv.setBackgroundResource(R.layout.image_bg);
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						BrowseImageActivity.browseImages(PostDetailActivity.this, images.toArray(new String[images.size()]), v.getTag().toString(), false);
					}
				});
				parent.addView(iv);
				FinalBitmap.create(context).display(iv, uri, bmpDefault, bmpError);
				View v = new View(context);
				lp = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.MATCH_PARENT);
				v.setLayoutParams(lp);
				parent.addView(v);
			}
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return  position == 0 ? ITEM_CONTENT : ITEM_REPLY;
		}
		
		// 返回所有的layout的数量
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		/**
		 * Views are recycled, so every listener, text and child view is reset on each call rather
		 * than only at inflation. The final post captured by the listeners is the item at this
		 * position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			int type = getItemViewType(position);
			final PostParser.PostContent post = mList.get(position);
			
			Holder holder;
			if (convertView == null)
			{
				holder = new Holder();
				// The two layouts fill different Holder fields. tvTitle, tvBrowse, llContent and
				// similar fields are set only for the post row, while tvFloor, tvContent and
				// llQuote are set only for reply rows.
				if (type == ITEM_CONTENT)
				{
					convertView = View.inflate(context, R.layout.postcontent, null);
					holder.tvNickName = (TextView)convertView.findViewById(R.id.post_content_tvnickname);
					holder.tvTitle = (TextView)convertView.findViewById(R.id.post_content_tvtitle);
					holder.tvBrowse = (TextView)convertView.findViewById(R.id.post_content_tvbrowse);
					holder.tvPraise = (TextView)convertView.findViewById(R.id.post_content_tvpraise);
					holder.tvTime = (TextView)convertView.findViewById(R.id.post_content_tvtime);
					holder.tvReplyCount = (TextView)convertView.findViewById(R.id.post_content_tvreplycount);
					holder.tvReply = (TextView)convertView.findViewById(R.id.post_content_tvreply);
					holder.ivImage = (ImageView)convertView.findViewById(R.id.post_content_ivuser);
					holder.llimages = (LinearLayout)convertView.findViewById(R.id.post_content_llimages);
					holder.llContent = (LinearLayout)convertView.findViewById(R.id.post_content_llcontent);
					holder.tvAnim = (TextView)convertView.findViewById(R.id.post_content_anim);
					holder.tvReport = (TextView)convertView.findViewById(R.id.post_content_tvreport);
					holder.tvbrowse2 = (TextView)convertView.findViewById(R.id.post_content_tvbrowse2);
					holder.ivIsrecommend = (ImageView)convertView.findViewById(R.id.post_content_tvisrecommend);
				}
				else
				{
					convertView = View.inflate(context, R.layout.postreply, null);
					holder.tvFloor = (TextView)convertView.findViewById(R.id.post_reply_tvfloor);
					holder.tvNickName = (TextView)convertView.findViewById(R.id.post_reply_tvnickname);
					holder.tvContent = (TextView)convertView.findViewById(R.id.post_reply_tvcontent);
					holder.tvPraise = (TextView)convertView.findViewById(R.id.post_reply_tvpraise);
					holder.tvTime = (TextView)convertView.findViewById(R.id.post_reply_tvtime);
					holder.ivImage = (ImageView)convertView.findViewById(R.id.post_reply_ivuser);
					holder.llimages = (LinearLayout)convertView.findViewById(R.id.post_reply_llimages);
					holder.tvReply = (TextView)convertView.findViewById(R.id.post_reply_tvreply);
					holder.llQuote = (LinearLayout)convertView.findViewById(R.id.post_reply_llquote);
					holder.tvAnim = (TextView)convertView.findViewById(R.id.post_reply_anim);
					holder.tvReport = (TextView)convertView.findViewById(R.id.post_reply_tvreport);
				}
				convertView.setTag(holder);
			} 
			else
				holder = (Holder)convertView.getTag();
			
			holder.tvReply.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!getCurrentUser().checkUser())
					{
						myToast.showToast(PostDetailActivity.this, "没有发帖或回复的权限，请先登陆", 1500);
						Util.showLoginView(PostDetailActivity.this, 0);
					}
					else
					{
						if (post.style == PostParser.STYLE_POST)
							showReplyActivity(postId, null, "回复楼主", PostParser.STYLE_COMMENT);
						else
							showReplyActivity(postId, post.postIdStr, String.format("回复 %1$d楼 %2$s", post.floor, post.userNickName), PostParser.STYLE_COMMENT_TO_COMMENT);
					}
				}
			});
			
			holder.tvReport.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showReport(post);
				}
			});
			
			
			final TextView tvAnim = holder.tvAnim;
			// The like button is disabled once the item is marked praised. The click handler
			// checks the flag again so a second tap cannot add a second like.
			holder.tvPraise.setEnabled(!post.praised);
			holder.tvPraise.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!post.praised)
					{
						post.praise++;
						post.praised = true;
						praise(position, tvAnim);
					}
				}
			});
			
			holder.tvNickName.setText(post.userNickName);
			holder.tvPraise.setText("\t" + post.praise);
			
			holder.tvTime.setText(post.time);
			// An empty avatar URL shows the default head bitmap. Otherwise that bitmap is both the
			// loading and the error image.
			if (post.userImage.length() > 0)
				FinalBitmap.create(context).display(holder.ivImage, post.userImage, bmpHead, bmpHead);
			else
				holder.ivImage.setImageBitmap(bmpHead);
			
			if (type == ITEM_REPLY)
			{
				// The quote container is cleared first because a recycled reply row may still hold
				// the previous row's quote.
				holder.llQuote.removeAllViews();
				if (post.style == PostParser.STYLE_COMMENT_TO_COMMENT)
				{
					TextView tvquote = (TextView)View.inflate(context, R.layout.postquote, null);
					tvquote.setText(post.quote);
					holder.llQuote.addView(tvquote);
				}
			}
			
			if (post.style != PostParser.STYLE_POST)
			{
				holder.tvFloor.setText(post.floor + "楼");
				holder.tvContent.setText(post.content);
			}
			else
			{
				// The favorite icon is looked up directly in the post layout rather than through
				// Holder.
				ImageView ivfavorite = (ImageView)convertView.findViewById(R.id.post_content_ivfavorite);
				
				if (post.favorited)
					ivfavorite.setImageResource(R.drawable.post_collection2);
				else
					ivfavorite.setImageBitmap(null);
				if (post.isRecommend)
					holder.ivIsrecommend.setImageResource(R.drawable.isrecommend);
				else
					holder.ivIsrecommend.setImageBitmap(null);
				holder.tvTitle.setText(post.title);
				holder.tvBrowse.setText("浏览 " + post.browse);
				holder.tvReplyCount.setText("回复 " + post.reply);
				holder.tvbrowse2.setText("浏览 " + post.browse);
				holder.llContent.removeAllViews();
				// The post body is a sequence of text pieces and image markers. A piece containing
				// the image markup becomes a full-width image, and every other piece becomes a 16
				// sp text view.
				for (CharSequence item : post.contentList)
				{
					if (item.toString().contains("![](/img/"))
					{
						ImageView iv = new ImageView(context);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
						iv.setLayoutParams(lp);
						iv.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								List<String> images = getParser().parserText(post.content.toString());
								String imageUri = v.getTag().toString();
								
								BrowseImageActivity.browseImages(PostDetailActivity.this, images.toArray(new String[images.size()]), imageUri, false);
							}
						});
						holder.llContent.addView(iv);
						// The tag keeps the plain image URL for the browser, while the ":medium"
						// suffixed URL is what gets downloaded for display.
						String url = Consts.HttpHostName2 + getParser().imageTextToUrl(item.toString());
						
						iv.setTag(url);
						FinalBitmap.create(context).display(iv, url + ":medium", bmpDefault, bmpError,  new FinalBitmap.DownloadCallback() 
						{
							@Override
							public void downloadCompleted(View imageView, Bitmap bitmap)
							{
								// Scales the image to the text width while keeping its aspect
								// ratio. For example, with textWidth 960, a 400×300 bitmap gets
								// height 960 × 300 / 400 = 720. The first bitmap to finish
								// downloading also becomes the 100×100 thumbnail used for sharing.
								int h = textWidth * bitmap.getHeight() / bitmap.getWidth();
								ViewGroup.LayoutParams p = imageView.getLayoutParams();
								p.height = h;
								
								imageView.setLayoutParams(p);
								if (firstImage == null)
									firstImage = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
							}
						});
					}
					else
					{
						TextView tv = new TextView(context);
						tv.setTextSize(16);
						tv.setText(item);
						holder.llContent.addView(tv);
					}
				}
			}
			
			holder.llimages.removeAllViews();
			int colcount;
			
			if (post.style != PostParser.STYLE_POST)
				colcount = replyImageCount;
			else
				colcount = imageCount;
			
			if (post.images.size() > 0)
			{
				// Splits the attached images into rows of colcount. For example, 7 images with 5
				// columns give 1 full row plus remainder 2, so 2 rows. Row 0 covers indices 0–4
				// and row 1 covers 5 to 5 + 2 − 1 = 6. When the remainder is 0, every row takes a
				// full colcount.
				int row = post.images.size() / colcount;
				int remainder = post.images.size() % colcount;
				if (remainder > 0)
					row++;
				for (int i = 0; i < row; i++)
				{
					LinearLayout ll = new LinearLayout(context);
					ll.setPadding(0, 0, 0, 5);
					holder.llimages.addView(ll);
					int start = i * colcount;
					int end = start + ((i != row - 1 || remainder == 0) ? colcount : remainder) - 1;
					addImages(ll, post.images, start, end, position);
				}
			}
			return convertView;
		}
	}

	/**
	 * View holder stored in each row's tag. Which fields are non-null depends on the layout
	 * inflated for that row.
	 */
	private class Holder
	{
		public TextView tvAnim;
		public TextView tvNickName;
		public TextView tvTitle;
		public TextView tvBrowse;
		public TextView tvPraise;
		public TextView tvTime;
		public TextView tvReplyCount;
		public TextView tvReply;
		public TextView tvFloor;
		public TextView tvContent;
		public TextView tvReport;
		public TextView tvbrowse2;
		public ImageView ivImage;
		public LinearLayout llimages;
		public LinearLayout llContent;
		public LinearLayout llQuote;
		public ImageView ivIsrecommend;
	}

	/**
	 * Opens the reply editor. A null parentId means the reply goes to the post itself, and
	 * otherwise it answers the reply with that id, as the style value says.
	 */
	private void showReplyActivity(String postid, String parentId, String title, int style)
	{
		Intent intent = new Intent(this, PostActivity.class);
		
		intent.putExtra("postId", postid);
		intent.putExtra("parentId", parentId);
		intent.putExtra("title", title);
		intent.putExtra("style", style);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Report categories come from the local database sorted by "ord". The dialog lists them in the
	 * same order, so the returned position indexes tipoff_categorys directly, and a negative
	 * position means none was chosen.
	 */
	private void showReport(PostParser.PostContent post)
	{
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		final FinalDb db = FinalDb.create(this, Consts.databaseName);
		final List<TipoffCategory> tipoff_categorys = db.findAll(TipoffCategory.class, "ord");
		
		for (TipoffCategory tc : tipoff_categorys)
			items.add(new AskDlgItem(tc.getName(), 0));
		final ReportDialog mDlg = new ReportDialog(this, items, 0, new ReportDialog.ReportDialogCallback()
		{
			@Override
			public void onResult(boolean result, String report, int position)
			{
				if (result)
				{
					if (position < 0)
						myToast.showToast(PostDetailActivity.this, "必须选择一个举报项", 1000);
					else
					{
						Log.i("Tag", report);
						Log.i("Tag", "" + position);
						TipoffCategory tc = tipoff_categorys.get(position);
						// A report is sent only when no other request is marked in progress.
						if (tc != null && getLoadState() == STYLE_NONE)
							doTipoff(tc);
					}
				}
			}
		});
		mDlg.setGravity(Gravity.CENTER_HORIZONTAL);
		mDlg.setTitle("举报-" + post.userNickName);
		mDlg.show();
	}
	
	/**
	 * Submits the report directly with FinalHttp and marks STYLE_TIPOFF while it runs. Both
	 * callbacks reset the state to STYLE_NONE so later loads and load-more calls are allowed
	 * again. Success requires a "success" key that is true.
	 */
	private void doTipoff(TipoffCategory tc)
	{
		setLoadState(STYLE_TIPOFF);
		showWait("正在提交..");
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		
		params.put("type", "1");								//帖子举报
		params.put("category", "" + tc.getId());				//类别
		params.put("target", postId);							//帖子id
		params.put("content", tc.getName());					//内容
		http.post(Util.GetApiURL(Consts.TipoffURL), params, new AjaxCallBack<String>()
		{
			@Override
			public void onSuccess(String t)
			{
				setLoadState(STYLE_NONE);
				waitClose();
				try
				{
					JSONObject json = new JSONObject(t);
					if (json.has("success") && json.getBoolean("success"))
						myToast.showToast(PostDetailActivity.this, "举报成功，感谢您的支持。", 1500);
					else
						myToast.showToast(PostDetailActivity.this, "举报失败", 1500);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					myToast.showToast(PostDetailActivity.this, "举报失败", 1500);
				}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				setLoadState(STYLE_NONE);
				waitClose();
				myToast.showToast(PostDetailActivity.this, "网络不给力啊", 1500);
			}
		});
	}
	
	/**
	 * Rebuilds the list from scratch: the post at index 0, then the first page of replies. If the
	 * post response is empty, post keeps its previous value, so a reload can redisplay the old
	 * post. When no post is available the list stays empty and setEmptyText shows the empty
	 * message.
	 */
	private void doInitPost(HashMap<String, String> data)
	{
		mList.clear();
		String t = data.get(postUrl);
		if (!TextUtils.isEmpty(t))
			post = PostParser.getParser(this).parserPost(t);
		if (post != null )
		{
			mList.add(post);
			t = data.get(commentUrl);
			if (!TextUtils.isEmpty(t))
			{
				List<PostParser.PostContent> list = PostParser.getParser(this).parserComment(t);
				if (list != null)
					mList.addAll(list);
			}
			if (writeHistory)
			{
				writeHistory();
				writeHistory = false;
			}
		}
		mAdapter.notifyDataSetChanged();
		refreshcomplete();
		setEmptyText();
		if (mList.size() > 0)
			mListView.setSelection(0);
	}
	
	/**
	 * Appends the next page of replies. An empty response or a null parse leaves the list
	 * unchanged but still ends the load-more indicator.
	 */
	private void doLoadMore(String data)
	{
		List<PostParser.PostContent> list;
		if (!TextUtils.isEmpty(data))
		{
			list = PostParser.getParser(this).parserComment(data);
			if (list != null)
				mList.addAll(list);
		}
		mAdapter.notifyDataSetChanged();
		refreshcomplete();
	}
	
	/**
	 * A response carrying an "error" object shows the server's message. Otherwise the "favorited"
	 * value decides success, and only then is the icon on row 0 redrawn.
	 */
	private void doCollection(String data)
	{
		try
		{
			JSONObject json = new JSONObject(data);
			waitClose();
			if (json.has("error"))
				myToast.showToast(this, json.getJSONObject("error").getString("message"), 1500);
			else if (json.getBoolean("favorited"))
			{
				post.favorited = true;
				myToast.showToast(this, "成功添加到收藏夹", 1500);
				mAdapter.notifyDataSetInvalidated();
			}
			else
				myToast.showToast(this, "添加到收藏夹失败", 1500);
		}
		catch (JSONException e)
		{
			myToast.showToast(this, "添加到收藏夹失败", 1500);
		}
		
	}
	/**
	 * Success means the response reports favorited as false. A missing key throws and is shown as
	 * a failure.
	 */
	private void doCancelCollection(String data)
	{
		try
		{
			JSONObject json = new JSONObject(data);
			waitClose();
			if (!json.getBoolean("favorited"))
			{
				post.favorited = false;
				mAdapter.notifyDataSetInvalidated();
				myToast.showToast(this, "取消收藏成功", 1500);
			}
			else
				myToast.showToast(this, "取消收藏失败", 1500);
		}
		catch (JSONException e)
		{
			myToast.showToast(this, "取消收藏失败", 1500);
		}
		
	}
	
	/**
	 * Dispatches the shared loader's result by the load state set before the request. Each handler
	 * reads its response from the URL-keyed map. An empty or null map only shows a network
	 * message, and superclass handling runs in every case.
	 */
	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data)
	{
		if (data != null && data.size() > 0)
		{
			switch (getLoadState())
			{
				case STYLE_INIT:
					doInitPost(data);
					break;
				case STYLE_LOADMORE:
					doLoadMore(data.get(commentUrl));
					break;
				case STYLE_COLLECTION:
					doCollection(data.get(((HRLoader)loader).request.get(0).url));
					break;
				case STYLE_CANCEL_COLLECTION:
					doCancelCollection(data.get(((HRLoader)loader).request.get(0).url));
					break;
					
			}
		}
		else
			myToast.showToast(this, "网络不给力", 1500);
		super.onLoadFinished(loader, data);
	}
	
	/**
	 * Registered as the wait dialog's cancel listener by the showWait calls that pass this.
	 * Cancelling the wait, for instance during the first load, leaves the screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}
	
	private XListView mListView;
	private PostAdapter mAdapter;
	private List<PostParser.PostContent> mList;
	/**
	 * Number of replies requested per page, for both the first load and each load-more.
	 */
	private int defaultReplyCount = 10;
	private Bitmap bmpError;
	private Bitmap bmpDefault;
	private Bitmap bmpHead;
	private String postId;
	private String postUrl;
	private String commentUrl;
	private PostParser.PostContent post = null;
	private int textWidth;
	private int replyTextWidth;
	private int replyImageCount;
	private int imageCount;
	/**
	 * 100×100 thumbnail of the first post image to finish downloading. It is used by the share
	 * targets and recycled in onDestroy.
	 */
	private Bitmap firstImage;
	private Animation animation;
	
	/**
	 * Load-state values specific to this activity. STYLE_INIT, STYLE_LOADMORE, STYLE_NONE and
	 * STYLE_TIPOFF come from the superclass.
	 */
	private final int STYLE_PRAISE = 2;
	private final int STYLE_COLLECTION = 3;
	private final int STYLE_CANCEL_COLLECTION = 4;
	private boolean onlyVewFloorHost = false;
	private boolean writeHistory = true;
	/**
	 * Base menu labels. Because the array is static, showMenu's rewrites of the first two entries
	 * are shared by every instance of this activity.
	 */
	public static String[] menuText = {"只看楼主", "收藏帖子", "跳到最前", "跳到最后"};
}

/*
 * Turns forum JSON replies into PostContent objects and renders post text with face texts shown as
 * ImageSpans. One parser is kept per application context. Each post or comment passes through
 * toItem for the shared fields, then toPost or parserComment add their own. The list methods
 * swallow JSON errors and return whatever was parsed before the error, while parserPost returns
 * null. A post's text is kept twice: whole as content, and split into text runs and raw image
 * markup in their original order as contentList.
 */
package com.elnoren.imageparser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.nikooga.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the forum's server replies into PostContent items and handles the post text markup: faces
 * are their texts from R.array.face_texts (index i is drawable faceResIds[i]), images embedded in
 * a text are markdown "![](/img/...)" with a path on the server.
 */
public class PostParser {
	/**
	 * Set by toPost; parserComment picks STYLE_COMMENT or STYLE_COMMENT_TO_COMMENT depending on
	 * whether the comment has a parent.
	 */
	public static final int STYLE_POST = 0;
	public static final int STYLE_COMMENT = 1;
	public static final int STYLE_COMMENT_TO_COMMENT = 2;

	/**
	 * parserTextToSpans only walks up to the shorter of this array and faceTexts, so extra entries
	 * in either array are ignored.
	 */
	public static final int[] faceResIds = { R.drawable.a001, R.drawable.a002, R.drawable.a003,
			R.drawable.a004, R.drawable.a005, R.drawable.a006, R.drawable.a007, R.drawable.a008,
			R.drawable.a009, R.drawable.a010, R.drawable.a011, R.drawable.a012, R.drawable.a013,
			R.drawable.a014, R.drawable.a015, R.drawable.a016, R.drawable.a017, R.drawable.a018,
			R.drawable.a019, R.drawable.a020, R.drawable.a021, R.drawable.a022, R.drawable.a023,
			R.drawable.a024, R.drawable.a025, R.drawable.a026, R.drawable.a027, R.drawable.a028,
			R.drawable.a029, R.drawable.a030, R.drawable.a031, R.drawable.a032, R.drawable.a033,
			R.drawable.a034, R.drawable.a035, R.drawable.a036, R.drawable.a037, R.drawable.a038,
			R.drawable.a039, R.drawable.a040, R.drawable.a041, R.drawable.a042, R.drawable.a043,
			R.drawable.a044, R.drawable.a045 };

	public static final int[] contactImageResId = { R.drawable.contact01, R.drawable.contact02,
			R.drawable.contact03, R.drawable.contact04, R.drawable.contact05, R.drawable.contact06,
			R.drawable.contact07, R.drawable.contact08, R.drawable.contact09, R.drawable.contact10,
			R.drawable.contact11, R.drawable.contact12, R.drawable.contact13, R.drawable.contact14,
			R.drawable.contact15, R.drawable.contact16, R.drawable.contact17, R.drawable.contact18,
			R.drawable.contact19, R.drawable.contact20, R.drawable.contact21, R.drawable.contact22,
			R.drawable.contact23, R.drawable.contact24, R.drawable.contact25, R.drawable.contact26,
			R.drawable.contact27, R.drawable.contact28, R.drawable.contact29, R.drawable.contact30 };

	/**
	 * Matches "![alt](path)", where alt has no ']' and path has no ')' or whitespace; group 1 is
	 * the path, e.g. "/img/a.png" from "![](/img/a.png)".
	 */
	private static final Pattern IMAGE = Pattern.compile("!\\[[^\\]]*\\]\\(([^)\\s]*)\\)");

	/**
	 * Replaced whenever getParser gets a different application context.
	 */
	private static PostParser parser;
	private final Context context;
	private final String[] faceTexts;

	public static class PostContent {
		public int style;
		public String postIdStr;
		public String actionIdStr; // paging cursor of the lists
		public String userIdStr;
		public String userNickName;
		public String userImage; // "" = none
		public String title;
		public String post_abstract;
		public CharSequence content;
		public List<CharSequence> contentList = new ArrayList<CharSequence>();
		public List<String> images = new ArrayList<String>();
		public int browse;
		public int reply;
		public int praise;
		public boolean praised;
		public boolean favorited;
		public boolean isRecommend;
		public int floor;
		public String time;
		public CharSequence quote;
		public int newCommentCount;
	}

	private PostParser(Context context) {
		this.context = context;
		faceTexts = context.getResources().getStringArray(R.array.face_texts);
	}

	public static synchronized PostParser getParser(Context context) {
		Context app = context.getApplicationContext();
		// The parser holds the application context, never the caller's context, and is rebuilt
		// when that context differs.
		if (parser == null || parser.context != app)
			parser = new PostParser(app);
		return parser;
	}

	/** The "essence" list of a post list reply; empty when there is none. */
	public List<PostContent> parserEssencePostList(String json) {
		return parserPostList(json, "essence");
	}

	/** The "posts" list of a post list reply. */
	public List<PostContent> parserNormalPostList(String json) {
		return parserPostList(json, "posts");
	}

	private List<PostContent> parserPostList(String json, String key) {
		List<PostContent> list = new ArrayList<PostContent>();
		try {
			// A missing key gives a null array, which addPosts treats as no posts; a reply that is
			// not a JSON object gives an empty list.
			addPosts(list, new JSONObject(json).optJSONArray(key));
		} catch (JSONException e) {
		}
		return list;
	}

	/** A reply that is a JSON array of posts (the user's posts, favourites). */
	public List<PostContent> parserUserPostList(String json) {
		List<PostContent> list = new ArrayList<PostContent>();
		try {
			addPosts(list, new JSONArray(json));
		} catch (JSONException e) {
		}
		return list;
	}

	private void addPosts(List<PostContent> list, JSONArray arr) throws JSONException {
		// A null array ends the loop at once; an element that is not an object throws, and the
		// items added before it are kept.
		for (int i = 0; arr != null && i < arr.length(); i++)
			list.add(toPost(arr.getJSONObject(i)));
	}

	/** One post with its content; null when the reply is not a post. */
	public PostContent parserPost(String json) {
		try {
			return toPost(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/** A JSON array of comments; a comment with a "parent" quotes it. */
	public List<PostContent> parserComment(String json) {
		List<PostContent> list = new ArrayList<PostContent>();
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = arr.getJSONObject(i);
				PostContent p = toItem(j);
				p.floor = j.optInt("floor");
				// isNull is true both for a missing key and for JSON null; a parent that is
				// present but not an object throws and ends parsing of the remaining comments.
				JSONObject parent = j.isNull("parent") ? null : j.getJSONObject("parent");
				p.style = parent == null ? STYLE_COMMENT : STYLE_COMMENT_TO_COMMENT;
				if (parent != null) {
					JSONObject u = parent.optJSONObject("user");
					// The quote is built from the parent's floor, its author's nickname and its
					// content without image markup, then its face texts are rendered like any
					// text.
					p.quote = parserTextToSpans("引用" + parent.optInt("floor") + "楼 " + (u == null ? "" : str(u, "nickName"))
							+ "：" + parserContent(str(parent, "content")));
				}
				list.add(p);
			}
		} catch (JSONException e) {
		}
		return list;
	}

	private PostContent toPost(JSONObject j) throws JSONException {
		PostContent p = toItem(j);
		p.style = STYLE_POST;
		// Without actionIdStr, the post id serves as the paging cursor.
		p.actionIdStr = j.isNull("actionIdStr") ? p.postIdStr : j.getString("actionIdStr");
		p.title = str(j, "title");
		// str returns "" for a missing field, so trim never sees null.
		p.post_abstract = str(j, "abstract").trim();
		p.browse = j.optInt("browsers");
		p.reply = j.optInt("replys");
		p.favorited = j.optBoolean("favorited");
		p.isRecommend = j.optBoolean("isRecommend");
		p.newCommentCount = j.optInt("newCommentCount");
		return p;
	}

	/** The fields posts and comments share. */
	private PostContent toItem(JSONObject j) throws JSONException {
		PostContent p = new PostContent();
		// getString throws when idStr is missing, which makes the caller drop this item and every
		// item after it.
		p.postIdStr = j.getString("idStr");
		JSONObject u = j.optJSONObject("user");
		p.userIdStr = u == null ? "" : str(u, "idStr");
		p.userNickName = u == null ? "" : str(u, "nickName");
		// An avatar given as a server path becomes an absolute URL.
		p.userImage = u == null ? "" : url(str(u, "avatarUrl"));
		String content = str(j, "content");
		p.content = parserTextToSpans(content);
		// The loop below splits the text around each image markup: "hi ![](/img/a) bye" becomes
		// "hi", "![](/img/a)" and "bye", with text runs trimmed and face-rendered and the markup
		// kept raw.
		int start = 0;
		Matcher m = IMAGE.matcher(content);
		while (m.find()) {
			addText(p.contentList, content.substring(start, m.start()));
			p.contentList.add(m.group());
			start = m.end();
		}
		addText(p.contentList, content.substring(start));
		// Images listed in imageUrls go into images, apart from any markup embedded in content.
		JSONArray images = j.optJSONArray("imageUrls");
		for (int i = 0; images != null && i < images.length(); i++)
			p.images.add(url(images.getString(i)));
		p.praise = j.optInt("likes");
		p.praised = j.optBoolean("liked");
		p.time = Util.friendly_time(Util.parse3339(str(j, "created")));
		return p;
	}

	private void addText(List<CharSequence> list, String text) {
		// Runs that are blank after trimming are dropped, so two adjacent images leave no empty
		// entry between them.
		if (text.trim().length() > 0)
			list.add(parserTextToSpans(text.trim()));
	}

	/** Absolute URLs of the images embedded in a post text, in order. */
	public List<String> parserText(String content) {
		List<String> list = new ArrayList<String>();
		Matcher m = IMAGE.matcher(content == null ? "" : content);
		while (m.find())
			list.add(Consts.HttpHostName2 + m.group(1));
		return list;
	}

	/** The server path ("/img/...") of the first image in a text fragment, "" if it has none. */
	public String imageTextToUrl(String fragment) {
		Matcher m = IMAGE.matcher(fragment == null ? "" : fragment);
		// Only the first match is read; any later images in the fragment are ignored.
		return m.find() ? m.group(1) : "";
	}

	/** The text without its image markup. */
	public String parserContent(String text) {
		// The markup is removed first and the result trimmed after, so leftover spaces around a
		// removed image at either end disappear.
		return text == null ? "" : IMAGE.matcher(text).replaceAll("").trim();
	}

	/** The text with each face text shown as its face picture. */
	public CharSequence parserTextToSpans(String text) {
		String t = text == null ? "" : text;
		SpannableString s = new SpannableString(t);
		for (int i = 0; i < faceTexts.length && i < faceResIds.length; i++) {
			String face = faceTexts[i];
			// Each search resumes after the previous match, so "[a][a]" with face "[a]" gets spans
			// at 0 and 3; an empty face text starts at -1 and is skipped, since indexOf would keep
			// finding it at the same place.
			for (int k = face.length() == 0 ? -1 : t.indexOf(face); k >= 0; k = t.indexOf(face, k + face.length())) {
				// Each occurrence gets its own Drawable with bounds set to its intrinsic size,
				// which ImageSpan uses to measure the picture.
				Drawable d = context.getResources().getDrawable(faceResIds[i]);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				s.setSpan(new ImageSpan(d), k, k + face.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}

	private static String str(JSONObject j, String key) throws JSONException {
		// Missing keys and JSON null both become "".
		return j.isNull(key) ? "" : j.getString(key);
	}

	/** Server paths ("/img/...") become absolute URLs. */
	private static String url(String u) {
		// A leading "/" marks a server path; anything else is returned unchanged.
		return u.startsWith("/") ? Consts.HttpHostName2 + u : u;
	}
}

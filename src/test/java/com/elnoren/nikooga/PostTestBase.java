package com.elnoren.nikooga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.DbUpdateManager;
import com.elnoren.customclass.LoginTask;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;

import java.io.File;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.PostApi;
import stubserver.Store;

/** Helpers of the forum tests: the base database installed, official users, posts kept by the server. */
public abstract class PostTestBase extends ServerTestBase {
	protected Application app;

	@Before
	public void installBaseDb() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new DbUpdateManager(app, Consts.databaseName, Util.getUserDataBase(app)).checkAndUpdateDatabase();
	}

	/** Registers an official (not temporary) user on the server and signs it in through LoginTask. */
	protected static Store.User signInUser(boolean admin, int... followCategory) {
		String name = "u" + System.nanoTime();
		Store.User u;
		synchronized (server.store) {
			u = server.store.addUser(name, "pw123456", false);
			u.followCategory = followCategory;
			if (admin)
				server.users.admins.add(name);
		}
		final Boolean[] done = new Boolean[1];
		new LoginTask(RuntimeEnvironment.getApplication(), false, (ok, msg) -> done[0] = ok).execute(name, "pw123456");
		waitFor(() -> done[0] != null);
		if (!done[0])
			throw new AssertionError("sign-in failed");
		return u;
	}

	/** A user known to the server only (not signed in here). */
	protected static Store.User newUser() {
		synchronized (server.store) {
			return server.store.addUser("n" + System.nanoTime(), "pw123456", false);
		}
	}

	/** A post as the server keeps it; content may hold images as "![](/img/...)". */
	protected static PostApi.Post addPost(Store.User u, int category, int topic, String title, String content) {
		synchronized (server.store) {
			PostApi.Post p = new PostApi.Post();
			p.id = server.store.nextId();
			p.created = System.currentTimeMillis();
			p.user = u;
			p.category = category;
			p.topic = topic;
			p.title = title;
			p.content = content;
			server.posts.posts.add(p);
			return p;
		}
	}

	/** A small JPEG file of one colour in the app's cache. */
	protected File jpeg(String name, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** A post with pictures sent by the signed-in user as the editor sends one (multipart, topic 1). */
	protected PostApi.Post postWithImages(String title, String text, File... images) throws Exception {
		AjaxParams p = new AjaxParams();
		p.put("title", title);
		p.put("content", text);
		p.put("topic", "1");
		p.put("imageCount", "" + images.length);
		for (int i = 0; i < images.length; i++)
			p.put("image" + (i + 1), images[i]);
		FinalHttp h = new FinalHttp();
		h.addHeader("Authorization", User.getInstance(app).Authorization);
		long id = Long.parseLong(new JSONObject((String) h.postSync(Util.GetApiURL(Consts.PostMultiCreateURL), p)).getString("idStr"));
		synchronized (server.store) {
			for (PostApi.Post post : server.posts.posts)
				if (post.id == id)
					return post;
		}
		throw new AssertionError("no post " + id);
	}

	protected static PostApi.Comment addComment(PostApi.Post p, Store.User u, String content, PostApi.Comment parent) {
		synchronized (server.store) {
			PostApi.Comment c = new PostApi.Comment();
			c.id = server.store.nextId();
			c.created = System.currentTimeMillis();
			c.post = p;
			c.user = u;
			c.content = content;
			c.parent = parent;
			c.floor = p.comments.size() + 1;
			p.comments.add(c);
			server.posts.comments.put(c.id, c);
			return c;
		}
	}

	/** The activity the app asked to start last (and takes it off the list). */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Clicks the list row of the item at index (the pull header is row 0). */
	protected static void clickRow(ListView lv, int index) {
		lv.performItemClick(null, index + lv.getHeaderViewsCount(), 0);
	}

	/** The list's footer ("load more") clicked. */
	protected static void clickFooter(ListView lv) {
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
	}

	/** The row view of the item at index, bound by the list's adapter. */
	protected static View row(ListView lv, int index) {
		return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
	}

	/** A pull down on the list's top, as a finger does. */
	protected static void pull(ListView lv) {
		long t = android.os.SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 50, 200, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 50, 500, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 50, 500, 0));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether the ImageView shows a picture (setImageBitmap(null) leaves an empty drawable). */
	protected static boolean shows(View v, int id) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) v.findViewById(id)).getDrawable();
		return d != null && !(d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() == null);
	}

	protected static String text(View v) {
		return ((android.widget.TextView) v).getText().toString();
	}
}

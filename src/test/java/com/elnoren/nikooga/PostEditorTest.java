/*
 * Exercises the post editor, PostActivity, with its face panel, gallery and camera pictures, the
 * draft it keeps, and BrowseImageActivity for viewing pictures. A Gallery provider registered
 * under the authority "media" answers MediaStore image queries with files under target/gallery,
 * which gallery() writes before each test. Robolectric does not chain activities, so each hand-off
 * is done by hand. The caller's started intent is read, the next screen is built from it, results
 * are delivered with receiveResult, and the editor is paused and stopped, then restarted, around
 * each trip. Picked pictures are checked in the editor's picture row and in the SharedPreferences
 * keys selimageCount and imgN.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnoren.customclass.Consts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.PostApi;

/** Writing: the editor with faces and pictures (gallery, camera), its draft, and viewing its pictures. */
public class PostEditorTest extends PostTestBase {
	/**
	 * A path relative to the working directory, holding g1.jpg to g7.jpg and the empty broken.jpg.
	 */
	static final File GALLERY = new File("target/gallery");

	/** The device's media provider: bucket "Camera" with 7 photos and an empty file. */
	public static class Gallery extends QueryProvider {
		/**
		 * Only the external images Uri gets rows; any other Uri gets an empty cursor with the
		 * columns asked for.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			// Each row's four values go in by position: an id, an absolute path, "9" and "Camera".
			// MatrixCursor.addRow throws unless the projection has exactly four columns. Row 8 is
			// the empty broken.jpg, so the bucket counts 8 though only 7 pictures decode.
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
				for (int i = 1; i <= 8; i++)
					c.addRow(new Object[] { "" + i, new File(GALLERY, i == 8 ? "broken.jpg" : "g" + i + ".jpg").getAbsolutePath(), "9", "Camera" });
			return c;
		}

		/** A file scanned (as starting the camera asks) keeps its file Uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method, the Bundle carries the file Uri of arg under EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
	}

	/**
	 * Pictures left by earlier runs are reused. Each new one is a JPEG in its own red shade, 30 ×
	 * i, from 30 up to 210, moved into the folder.
	 */
	void gallery() throws Exception {
		GALLERY.mkdirs();
		for (int i = 1; i <= 7; i++)
			if (!new File(GALLERY, "g" + i + ".jpg").exists())
				assertTrue(jpeg("g" + i + ".jpg", Color.rgb(30 * i, 0, 0)).renameTo(new File(GALLERY, "g" + i + ".jpg")));
		// createNewFile leaves an existing file alone, so broken.jpg stays empty.
		new File(GALLERY, "broken.jpg").createNewFile();
		// "media" is MediaStore's authority, so the editor's queries on EXTERNAL_CONTENT_URI reach
		// Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("media");
	}

	/** The editor of a new post opened from the list of a category, as a user does. */
	ActivityController<PostActivity> newPost(int category) {
		// The new-post button takes its category from the list screen's "category" extra, and the
		// editor's title shows that category.
		PostListActivity list = Robolectric.buildActivity(PostListActivity.class, new Intent().putExtra("category", category)).setup().get();
		list.findViewById(R.id.post_list_btnNewPost).performClick();
		ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class, nextStarted()).setup();
		// Focus goes to the content field, because the face button refuses to work while the title
		// field has focus.
		shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.post_edtcontent));
		return c;
	}

	/** In the gallery opened from the editor: the first folder, the pictures at these places ticked, OK. */
	void pick(ActivityController<PostActivity> e, int... places) {
		// The image button starts the folder screen, and the editor is stopped while it is away.
		e.get().findViewById(R.id.post_btnimage).performClick();
		e.pause().stop();
		ImageFloderActivity folders = Robolectric.buildActivity(ImageFloderActivity.class, nextStarted()).setup().get();
		((GridView) folders.findViewById(R.id.imagefolder_gridview)).performItemClick(null, 0, 0);
		// The first folder starts the picture grid for a result, so it is built from the intent
		// the folder screen recorded.
		Intent request = shadowOf(folders).getNextStartedActivityForResult().intent;
		ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, request).setup().get();
		GridView grid = select.findViewById(R.id.image_select_gridview);
		// Pictures are ticked by grid position: position 0 is g1.jpg, position 1 g2.jpg, and so
		// on.
		for (int i : places)
			grid.performItemClick(null, i, 0);
		select.findViewById(R.id.image_select_tvok).performClick();
		assertTrue(select.isFinishing());
		// OK finishes the grid; feeding RESULT_OK back to the folder screen makes it finish too.
		shadowOf(folders).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertTrue(folders.isFinishing());
		// The picture row is only checked after the editor comes back through restart, start and
		// resume.
		e.restart().start().resume();
	}

	@Test
	public void writeAPostWithFacesAndGalleryPicturesKeepingADraft() throws Exception {
		gallery();
		signInUser(false);
		// Category 3 shows as 美容彩妆 in the editor's title.
		ActivityController<PostActivity> c = newPost(3);
		PostActivity e = c.get();
		assertEquals("发表帖子-美容彩妆", text(e, R.id.post_tvtitle));
		// an empty or incomplete post is refused
		e.findViewById(R.id.post_btnpublish).performClick();
		assertEquals("请先选择话题", toast());
		e.findViewById(R.id.post_edttopic).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv)).performItemClick(null, 1, 0);
		assertEquals("话题: 彩妆技巧", text(e, R.id.post_edttopic));
		e.findViewById(R.id.post_btnpublish).performClick();
		assertEquals("标题不能为空", toast());
		((EditText) e.findViewById(R.id.post_edttitle)).setText("我的妆容");
		// With focus in the title, the face button refuses and inserts nothing.
		shadowOf(e).setCurrentFocus(e.findViewById(R.id.post_edttitle));
		e.findViewById(R.id.post_btnface).performClick();
		assertEquals("标题不支持使用表情", toast());
		shadowOf(e).setCurrentFocus(e.findViewById(R.id.post_edtcontent));
		EditText content = e.findViewById(R.id.post_edtcontent);
		// Four characters, under the minimum of 10.
		content.setText("今天的妆");
		e.findViewById(R.id.post_btnpublish).performClick();
		assertEquals("内容不能少于10个字符", toast());
		// a face from the panel goes in as its text shown as the face picture
		content.setText("今天的妆容很自然，大家看看");
		// The cursor is set at the end, so the face goes in after the text.
		content.setSelection(content.length());
		e.findViewById(R.id.post_btnface).performClick();
		ViewPager faces = e.findViewById(R.id.faceimg_viewpager);
		// The face panel has 3 pages.
		assertEquals(3, faces.getAdapter().getCount());
		((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("今天的妆容很自然，大家看看[微笑]", content.getText().toString());
		assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
		// Positions 0 and 1 are g1.jpg and g2.jpg, so the count reads 2 of a limit of 6.
		pick(c, 0, 1);
		assertEquals(2, ((ViewGroup) e.findViewById(R.id.post_ll_pictures)).getChildCount());
		assertEquals("2/6", text(e, R.id.post_tv_piccount));
		// leaving keeps the draft; the editor opened again shows it, faces and pictures included
		c.pause().stop().destroy();
		c = newPost(3);
		e = c.get();
		assertEquals("我的妆容", text(e, R.id.post_edttitle));
		Spanned kept = ((EditText) e.findViewById(R.id.post_edtcontent)).getText();
		assertEquals("今天的妆容很自然，大家看看[微笑]", kept.toString());
		assertEquals(1, kept.getSpans(0, kept.length(), ImageSpan.class).length);
		assertEquals(2, ((ViewGroup) e.findViewById(R.id.post_ll_pictures)).getChildCount());
		// published (the editor is the top screen, as on a device)
		e.findViewById(R.id.post_edttopic).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.askdlg_lv)).performItemClick(null, 1, 0);
		// A running task whose top activity is PostActivity is handed to the shadow
		// ActivityManager, so the app sees the editor as the top screen.
		android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
		top.topActivity = new android.content.ComponentName(app, PostActivity.class);
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Arrays.asList(top));
		// The new post is appended, so its index is the old size.
		int before = server.posts.posts.size();
		e.findViewById(R.id.post_btnpublish).performClick();
		waitFor(e::isFinishing);
		assertEquals("发表成功  ", toast());
		PostApi.Post p = server.posts.posts.get(before);
		assertEquals("我的妆容", p.title);
		assertEquals(3, p.category);
		assertEquals(8, p.topic);
		// Each picture is uploaded and added to the text as a markdown image under /img/ after a
		// newline.
		assertTrue(p.content.startsWith("今天的妆容很自然，大家看看[微笑]\n![](/img/"));
		// Splitting on the image marker gives one part more than there are markers:
		// "t![](/img/a)![](/img/b)" splits into 3 parts, so 2 pictures.
		assertEquals(2, p.content.split("!\\[\\]\\(/img/").length - 1);
		// the draft is gone
		c.pause().stop().destroy();
		e = newPost(3).get();
		assertEquals("", text(e, R.id.post_edttitle));
		assertEquals("", text(e, R.id.post_edtcontent));
		assertEquals(0, ((ViewGroup) e.findViewById(R.id.post_ll_pictures)).getChildCount());
	}

	@Test
	public void takeAPhotoOrPickGalleryPicturesUpToSix() throws Exception {
		gallery();
		signInUser(false);
		// External storage reports mounted before the camera button is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PostActivity> c = newPost(1);
		PostActivity e = c.get();
		ViewGroup pictures = e.findViewById(R.id.post_ll_pictures);
		// a copy that cannot be written (DCIM/Camera is taken by a file) adds nothing and keeps the photo
		e.findViewById(R.id.post_btncamera).performClick();
		Intent unsaved = shadowOf(e).getNextStartedActivityForResult().intent;
		// The path the app asked the camera to write, kept so the photo can be checked after the
		// copy fails.
		File kept = new File(((Uri) unsaved.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A plain file named Camera beside the photo takes the folder name the copy needs.
		File blocker = new File(kept.getParentFile(), "Camera");
		assertTrue(blocker.createNewFile());
		c.pause().stop();
		// Written while the editor is stopped, as the camera would write it, before the result
		// comes back.
		assertTrue(jpeg("shot.jpg", Color.YELLOW).renameTo(kept));
		shadowOf(e).receiveResult(unsaved, Activity.RESULT_OK, new Intent());
		c.restart().start().resume();
		assertEquals(0, pictures.getChildCount());
		assertTrue(kept.exists());
		assertTrue(blocker.delete());
		// a full storage (each name the copy may take in the next minute is /dev/full) adds nothing and keeps the photo
		assertTrue(blocker.mkdir());
		long now = System.currentTimeMillis();
		// From s = -1 to 59 there are 61 links, one per second from a second ago to a minute
		// ahead, each a name the copy could take, so a write to it fails as the device is full.
		for (int s = -1; s < 60; s++)
			Files.createSymbolicLink(new File(blocker, "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(now + s * 1000L) + ".jpg").toPath(), Paths.get("/dev/full"));
		e.findViewById(R.id.post_btncamera).performClick();
		unsaved = shadowOf(e).getNextStartedActivityForResult().intent;
		c.pause().stop();
		shadowOf(e).receiveResult(unsaved, Activity.RESULT_OK, new Intent());
		c.restart().start().resume();
		assertEquals(0, pictures.getChildCount());
		assertTrue(kept.exists());
		// The links are removed so the next capture can be copied.
		for (File link : blocker.listFiles())
			assertTrue(link.delete());
		// the camera writes the photo where the app asked; the app keeps a copy in DCIM/Camera
		e.findViewById(R.id.post_btncamera).performClick();
		Intent camera = shadowOf(e).getNextStartedActivityForResult().intent;
		// The capture request is ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to a file path.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		c.pause().stop();
		assertTrue(jpeg("shot.jpg", Color.YELLOW).renameTo(shot));
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK, new Intent());
		c.restart().start().resume();
		assertEquals(1, pictures.getChildCount());
		assertEquals("1/6", text(e, R.id.post_tv_piccount));
		// After a good copy the camera's own file is deleted, and img0 holds the copy's path under
		// DCIM/Camera.
		assertFalse(shot.exists());
		SharedPreferences sp = app.getSharedPreferences(Consts.SharedPreferencesName, 0);
		assertTrue(new File(sp.getString("img0", "")).getPath().contains("/DCIM/Camera/IMG_"));

		// the gallery: its folders, then pictures ticked up to six; an empty file is refused
		e.findViewById(R.id.post_btnimage).performClick();
		c.pause().stop();
		ImageFloderActivity folders = Robolectric.buildActivity(ImageFloderActivity.class, nextStarted()).setup().get();
		GridView grid = folders.findViewById(R.id.imagefolder_gridview);
		// One bucket, Camera, with 8 entries, because the empty file is counted.
		assertEquals(1, grid.getAdapter().getCount());
		View folder = grid.getAdapter().getView(0, null, grid);
		assertEquals("Camera", text(folder, R.id.group_title));
		assertEquals("8", text(folder, R.id.group_count));
		grid.performItemClick(null, 0, 0);
		Intent request = shadowOf(folders).getNextStartedActivityForResult().intent;
		ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, request).setup().get();
		ViewGroup strip = select.findViewById(R.id.image_select_llimage);
		GridView images = select.findViewById(R.id.image_select_gridview);
		// The camera photo is already picked, so the count starts at 1 of 6.
		assertEquals("已选择\n(1/6)", text(select, R.id.image_select_tvcount));
		// Position 7 is the empty broken.jpg, which is refused with a toast.
		images.performItemClick(null, 7, 0);
		assertEquals("错误的图片文件", toast());
		// Positions 0 to 4 add five pictures to the one already picked: 6 of 6.
		for (int i = 0; i < 5; i++)
			images.performItemClick(null, i, 0);
		assertEquals("已选择\n(6/6)", text(select, R.id.image_select_tvcount));
		// A seventh is refused, and the strip keeps its 6 thumbnails.
		images.performItemClick(null, 5, 0);
		assertEquals("最多只能选择张6图片", toast());
		assertEquals(6, strip.getChildCount());
		// a tap on its thumbnail below unticks a picture
		strip.getChildAt(1).performClick();
		assertEquals("已选择\n(5/6)", text(select, R.id.image_select_tvcount));
		assertFalse(shows(images.getAdapter().getView(0, null, images), R.id.child_image_checked));
		// Position 5, g6.jpg, fills the freed place again.
		images.performItemClick(null, 5, 0);
		assertEquals(6, strip.getChildCount());
		// leaving with back keeps nothing; OK keeps the ticked ones and closes the folders too
		select.findViewById(R.id.image_select_btnback).performClick();
		shadowOf(folders).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertFalse(folders.isFinishing());
		assertEquals(1, sp.getInt("selimageCount", 0));
		grid.performItemClick(null, 0, 0);
		request = shadowOf(folders).getNextStartedActivityForResult().intent;
		select = Robolectric.buildActivity(ImageSelectActivity.class, request).setup().get();
		images = select.findViewById(R.id.image_select_gridview);
		// A new grid, ticking g1.jpg to g5.jpg this time.
		for (int i = 0; i < 5; i++)
			images.performItemClick(null, i, 0);
		select.findViewById(R.id.image_select_tvok).performClick();
		shadowOf(folders).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertTrue(folders.isFinishing());
		c.restart().start().resume();
		assertEquals(6, pictures.getChildCount());
		assertEquals("6/6", text(e, R.id.post_tv_piccount));
		// Child 0 is the camera photo, so child 5 is the fifth gallery pick, g5.jpg.
		assertEquals(new File(GALLERY, "g5.jpg").getAbsolutePath(), pictures.getChildAt(5).getTag());
		// At 6 pictures the camera button is refused too.
		e.findViewById(R.id.post_btncamera).performClick();
		assertEquals("最多只能选择张6图片", toast());
	}

	@Test
	public void viewPicturesFullScreenDeletingFromTheEditor() throws Exception {
		gallery();
		signInUser(false);
		ActivityController<PostActivity> c = newPost(1);
		PostActivity e = c.get();
		// g1.jpg, g2.jpg and g3.jpg are picked, and the second is tapped to open the viewer.
		pick(c, 0, 1, 2);
		ViewGroup pictures = e.findViewById(R.id.post_ll_pictures);
		pictures.getChildAt(1).performClick();
		c.pause().stop();
		Intent i = nextStarted();
		BrowseImageActivity b = Robolectric.buildActivity(BrowseImageActivity.class, i).setup().get();
		ViewPager pager = b.findViewById(R.id.browseimg_viewpager);
		// The viewer opens on index 1, shown to the user counting from 1: "2 / 3".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 / 3", text(b, R.id.browseimg_tv_progress));
		// Deleting drops the current picture, g2.jpg, at once from both the pager and the stored
		// list, and g3.jpg moves down to img1.
		b.findViewById(R.id.browseimg_ivdelete).performClick();
		assertEquals(2, pager.getAdapter().getCount());
		SharedPreferences sp = app.getSharedPreferences(Consts.SharedPreferencesName, 0);
		assertEquals(2, sp.getInt("selimageCount", 0));
		assertEquals(new File(GALLERY, "g3.jpg").getAbsolutePath(), sp.getString("img1", ""));
		// The second delete removes g3.jpg, leaving g1.jpg, "1 / 1".
		b.findViewById(R.id.browseimg_ivdelete).performClick();
		assertEquals("1 / 1", text(b, R.id.browseimg_tv_progress));
		c.restart().start().resume();
		assertEquals(1, pictures.getChildCount());
		assertEquals(new File(GALLERY, "g1.jpg").getAbsolutePath(), pictures.getChildAt(0).getTag());
		// Deleting the only picture also finishes the viewer, leaving the editor with none.
		pictures.getChildAt(0).performClick();
		c.pause().stop();
		b = Robolectric.buildActivity(BrowseImageActivity.class, nextStarted()).setup().get();
		b.findViewById(R.id.browseimg_ivdelete).performClick();
		assertTrue(b.isFinishing());
		c.restart().start().resume();
		assertEquals(0, pictures.getChildCount());

		// a post's pictures open at the one tapped, with nothing to delete
		PostApi.Post p = postWithImages("看图", "图文", jpeg("p1.jpg", Color.RED), jpeg("p2.jpg", Color.BLUE));
		PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("postId", p.id + "")).setup().get();
		ListView lv = a.findViewById(R.id.post_detail_listview);
		// More than two adapter items means the post's content row has loaded.
		waitFor(() -> lv.getAdapter().getCount() > 2);
		PostJobsTest.frame();
		ViewGroup content = lv.getChildAt(1).findViewById(R.id.post_content_llcontent);
		// Content child 2 is the second picture, so curImg is the second of the two urls.
		content.getChildAt(2).performClick();
		i = nextStarted();
		String[] urls = i.getStringArrayExtra("imgsSrc");
		assertEquals(2, urls.length);
		assertEquals(urls[1], i.getStringExtra("curImg"));
		b = Robolectric.buildActivity(BrowseImageActivity.class, i).setup().get();
		assertEquals("2 / 2", text(b, R.id.browseimg_tv_progress));
		// For a post's pictures the delete button is hidden.
		assertEquals(View.GONE, b.findViewById(R.id.browseimg_ivdelete).getVisibility());
		ViewPager pages = b.findViewById(R.id.browseimg_viewpager);
		// Waits until a page's ImageView holds a bitmap 40 pixels wide, so a picture has been
		// decoded into the pager.
		waitFor(() -> {
			for (int k = 0; k < pages.getChildCount(); k++)
				if (((BitmapDrawable) ((ImageView) pages.getChildAt(k)).getDrawable()).getBitmap().getWidth() == 40)
					return true;
			return false;
		});
	}
}

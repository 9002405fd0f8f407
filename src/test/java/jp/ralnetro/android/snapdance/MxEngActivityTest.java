/*
 * Drives the engine screen through the embedded get and set calls the engine script makes, after
 * startApp has brought the app up, and checks both the answers and what they leave behind. The
 * side effects checked are the settings in setting.dat, a media-store delete, the licence web
 * view, the back key and the progress dialog. The cast info sent with setCastInfo is state that
 * the later path and cast-image calls read, so each test sets it before asking. dancer() rereads
 * setting.dat on every call, so each check sees what the latest request wrote.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.ralnetro.android.snapdance.util.ProgressUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The engine script's questions and requests, as the engine asks them of the engine screen. */
public class MxEngActivityTest extends AppTestBase {

	/** Cast info as the engine sends it: type, number, width, height, dancer, part, photo. */
	private void setCastInfo(int width, int dancer, int part, int photo) {
		// width fills both the width and height slots, so 0 is the full-size cast that is saved
		// for a dancer and 1 the list-thumbnail case; the expected 7 matches the length of the
		// array sent.
		assertEquals(7, engine.embeddedSetIntArray(mxe, SET_CAST_INFO,
				new int[] { 1, 0, width, width, dancer, part, photo }));
	}

	private String getString(int command) {
		byte[][] value = new byte[1][];
		// The string comes back through the one-slot array; a false answer becomes null, which
		// lets a test tell "no path" from an empty path.
		return engine.embeddedGetString(mxe, command, value) ? new String(value[0]) : null;
	}

	private JSONObject dancer(int id) throws Exception {
		JSONObject settings = new JSONObject(new String(
				Files.readAllBytes(new File(engine.getFilesDir(), "setting.dat").toPath()), "UTF-8"));
		// id indexes DancerList directly, so dancer(1) is the array's second entry.
		return settings.getJSONArray("DancerList").getJSONObject(id);
	}

	@Test
	public void answersTheEnginesQuestions() throws Exception {
		startApp();
		int[] value = new int[1];
		assertTrue(engine.embeddedGetState(mxe, GET_PHASE_ID, value));
		assertEquals(1, value[0]);
		float[] density = new float[1];
		assertTrue(engine.embeddedGetFloat(mxe, GET_DENSITY, density));
		assertEquals(engine.getResources().getDisplayMetrics().density, density[0], 0f);
		// A false answer leaves value unread, so nothing is checked on it.
		assertFalse(engine.embeddedGetState(mxe, GET_DEBUG_FLAG, value));
		assertTrue(engine.embeddedSetString(mxe, OUTPUT_CUSTOM_LOG, "script log".getBytes()));
		assertTrue(engine.embeddedGetState(mxe, GET_SCREENSHOT_COMP, value));

		// the surface changed once at the start: one reload
		assertTrue(engine.embeddedGetState(mxe, GET_IMAGE_RELOAD, value));
		// The second ask must answer false: one surface change gives exactly one reload.
		assertFalse(engine.embeddedGetState(mxe, GET_IMAGE_RELOAD, value));

		// the dance guide shows once, and that is saved
		assertTrue(engine.embeddedGetState(mxe, GET_GUIDE_DISP, value));
		assertFalse(engine.embeddedGetState(mxe, GET_GUIDE_DISP, value));
		// Checked on the raw file text, not parsed, so the exact form "GuideDance":false with no
		// spaces is what must be written.
		assertTrue(new String(Files.readAllBytes(new File(engine.getFilesDir(), "setting.dat").toPath()))
				.contains("\"GuideDance\":false"));

		// Width 0, dancer 2, part 1, photo 3; every ask below reads back this cast.
		setCastInfo(0, 2, 1, 3);
		assertTrue(engine.embeddedGetState(mxe, GET_DANCER_ID, value));
		assertEquals(2, value[0]);
		assertTrue(engine.embeddedGetState(mxe, GET_DANCER_ITEM_ID, value));
		assertEquals(Common.DANCER_ITEM_3, value[0]);
		// Dancer 2 has no image yet on a fresh start, so the answer is true with an empty path,
		// not null.
		assertEquals("", getString(GET_DANCER_FILE_PATH));
		// Photo 3 picks the dancer-image directory numbered 3, and the next check pins it under
		// Pictures/SnapDance with a two-digit folder name, dancer03.
		assertEquals(Common.getDataDirPath(Common.DIR_TYPE_DANCER_IMAGE, 3) + "/body_front.jpg",
				getString(GET_PHOTO_FILE_PATH));
		assertTrue(getString(GET_PHOTO_FILE_PATH).endsWith("/Pictures/SnapDance/dancer03/body_front.jpg"));

		// no photo for photo IDs below 1
		setCastInfo(0, 2, 1, 0);
		assertEquals(null, getString(GET_PHOTO_FILE_PATH));
	}

	@Test
	public void castImageLoadsThePresetOrAPhotoAndSavesItForTheDancer() throws Exception {
		startApp();
		// nothing is uploaded before the engine names the cast
		assertFalse(engine.embeddedSetString(mxe, SET_CAST_IMAGE, "".getBytes()));

		setCastInfo(0, 1, 2, 3);
		// An empty path means the preset: for dancer 1, part 2, PresetID must be the yellow colour
		// and HeadBack must stay empty.
		assertTrue(engine.embeddedSetString(mxe, SET_CAST_IMAGE, "".getBytes()));
		assertEquals(R.drawable.coloryellow, dancer(1).getInt("PresetID"));
		assertEquals("", dancer(1).getString("HeadBack"));

		File photo = new File(engine.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 300x200 JPEG, not an empty file, is what the screen is handed.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(engine.embeddedSetString(mxe, SET_CAST_IMAGE, photo.getPath().getBytes()));
		// With part 2 the photo's path is saved as dancer 1's HeadBack, and the cast's file path
		// answers the same path.
		assertEquals(photo.getPath(), dancer(1).getString("HeadBack"));
		assertEquals(photo.getPath(), getString(GET_DANCER_FILE_PATH));

		// a list thumbnail (width and height set) is not saved for the dancer
		setCastInfo(1, 1, 3, 3);
		// Part 3 is expected to be BodyBack; the call still answers true, but nothing is written
		// for the dancer.
		assertTrue(engine.embeddedSetString(mxe, SET_CAST_IMAGE, photo.getPath().getBytes()));
		assertEquals("", dancer(1).getString("BodyBack"));
	}

	@Test
	public void licencePageShowsAndHides() throws Exception {
		startApp();
		WebView web = find(mxe, WebView.class);
		assertEquals(View.INVISIBLE, web.getVisibility());

		// State 0 shows the licence page and 1 hides it; the change does not happen at once, so
		// each check polls with waitFor.
		assertTrue(engine.embeddedSetState(mxe, SET_WEB_VIEW_DISP, 0));
		waitFor("the licence page", () -> web.getVisibility() == View.VISIBLE, 5);
		assertEquals("file:///android_asset/html/osslicense.html", shadowOf(web).getLastLoadedUrl());
		// Also checks that the bundled asset is the full notice, naming Twitter4J.
		assertTrue(new String(engine.getAssets().open("html/osslicense.html").readAllBytes()).contains("Twitter4J"));

		assertTrue(engine.embeddedSetState(mxe, SET_WEB_VIEW_DISP, 1));
		waitFor("the licence page to hide", () -> web.getVisibility() == View.INVISIBLE, 5);
	}

	@Test
	public void backKeyGoesToTheEngine() {
		startApp();
		engine.onBackPressed();
		// Back is handed to the engine view as key code 0x08 instead of closing the screen.
		assertEquals(0x08, mxe.getEventKeyCode());
		assertFalse(engine.isFinishing());
	}

	@Test
	public void delContentResolverRemovesTheMediaStoreRowsOfThePaths() {
		startApp();
		// The expected answer of 1 matches the one non-null path; the null entry is not dropped
		// and still turns up in the selection args.
		assertEquals(1, engine.embeddedSetStringArray(mxe, DEL_CONTENT_RESOLVER,
				new byte[][] { "/sdcard/Pictures/a.jpg".getBytes(), null }));

		ShadowContentResolver.DeleteStatement delete =
				shadowOf(engine.getContentResolver()).getDeleteStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, delete.getUri());
		assertEquals("_data=?", delete.getWhere());
		assertArrayEquals(new String[] { "/sdcard/Pictures/a.jpg", null }, delete.getSelectionArgs());

		// nothing to remove: nothing is asked of the media store
		assertEquals(0, engine.embeddedSetStringArray(mxe, DEL_CONTENT_RESOLVER, new byte[][] { null }));
		assertEquals(1, shadowOf(engine.getContentResolver()).getDeleteStatements().size());
	}

	@Test
	public void aProgressDialogShownTwiceIsGoneAfterOneHide() throws Exception {
		startApp();
		ProgressUtil.showProgressDialogOnUiThread(engine, "first");
		ProgressUtil.showProgressDialogOnUiThread(engine, "second");
		ProgressUtil.hideProgressDialogOnUiThread();
		// The show and hide calls are posted to the UI thread, so the sleep and idle let them run
		// before the dialogs are checked.
		Thread.sleep(100);
		idle(10);
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Other dialogs may still be shown; only a ProgressDialog that is still showing fails
			// the test.
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}
}

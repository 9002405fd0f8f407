/*
 * Drives CameraActivity from the engine's SET_PHASE_ID request through its select, shooting and
 * preview phases (mCamPhase 1, 2 and 3) and back to the engine. DeviceCamera makes every picture a
 * red 1920x1080 JPEG. LegacyMediaStore is registered under the media store authority, so the app's
 * inserts and queries land in its rows. Each test starts with openCamera and brings surfaces up by
 * hand with surface, since nothing lays them out. Pixels are checked by color class rather than
 * exact value, because JPEG compression and scaling shift them. Part photos are saved under
 * Pictures/SnapDance/dancer01 and returned to the engine as four paths.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The camera screens, opened by the engine (SetPhaseID 4) with Robolectric's camera as the
 * device: a back camera and a front one, a 16:9 preview among others, autofocus, torch.
 */
@Config(shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest extends AppTestBase {

	/** Robolectric's camera, taking a real picture: a red 1920x1080 JPEG, as a back camera would. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The camera from the latest open. takePicture hands it to the callback, and the tests use
		 * it to deliver previews and focus results.
		 */
		static Camera sLastOpened;

		@Implementation
		protected static Camera open(int cameraId) {
			// Delegates to Robolectric's open and keeps the camera it returns.
			sLastOpened = ShadowCamera.open(cameraId);
			return sLastOpened;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Calls shutter, then jpeg, right away on the calling thread. raw is never called, and
			// shutter must be non-null.
			shutter.onShutter();
			// Always a red 1920x1080 landscape JPEG, whichever camera is open.
			jpeg.onPictureTaken(jpeg(1920, 1080, Color.RED), sLastOpened);
		}
	}

	/**
	 * The media store of the devices the app targets (SDK 22: legacy storage), where a row names
	 * its file by _data. Robolectric's own media store is that of a newer device, which refuses
	 * _data.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Row i holds ID i + 1. Rows are never removed, so IDs stay stable.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy of the values. The new ID is the new size, so the first insert returns
			// ID 1.
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor has only the _data column, whatever projection was asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// Answers only "_id=?" with a numeric argument. Example: with two rows, ID 2 returns
			// the second row's path, and ID 3 returns an empty cursor.
			int id = Integer.parseInt(args[0]);
			if (selection.equals("_id=?") && id >= 1 && id <= rows.size()) {
				cursor.addRow(new Object[] { rows.get(id - 1).getAsString(MediaStore.MediaColumns.DATA) });
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			for (ContentValues row : rows) {
				if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
					// Clears _data instead of removing the row, keeping the IDs of later rows.
					// Returns the number of rows whose path matched.
					row.putNull(MediaStore.MediaColumns.DATA);
					count++;
				}
			}
			return count;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// ID 1 maps to rows[0]; the file the row names is opened read-only.
			String path = rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports image/jpeg.
			return "image/jpeg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing.
			return 0;
		}
	}

	/**
	 * A single solid color at quality 95, so pixels away from edges keep that color after
	 * compression.
	 */
	static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private ActivityController<CameraActivity> cameraController;
	private CameraActivity camera;

	private LegacyMediaStore media;

	@Before
	public void device() {
		// Registered under MediaStore.AUTHORITY, so content Uris the app resolves for the media
		// store reach this provider.
		media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		// Two cameras: ID 0 faces back and ID 1 faces front, matching CameraInfo's
		// CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			Camera c = Camera.open(id);
			Camera.Parameters p = c.getParameters();
			// The sizes and modes the app chooses from. The tests expect it to pick the 1920x1080
			// preview, a 1080-high picture, and torch for the flash.
			p.set("preview-size-values", "640x480,1280x720,1920x1080");
			p.set("picture-size-values", "1280x960,1920x1080");
			p.set("flash-mode-values", "off,torch");
			p.set("whitebalance-values", "auto");
			// Released so the app can open the same camera again.
			c.release();
		}
	}

	/** From the start to the camera screen, for dancer 1's photo set 1. */
	private void openCamera() {
		startApp();
		// Phase 4 is PHASE_TAKE_PHOTO in MainActivity's tPhaseIdStr. The engine answers by
		// starting CameraActivity for a result.
		engine.embeddedSetIntArray(mxe, SET_PHASE_ID, new int[] { 4, 1, 1 });
		IntentForResult started = shadowOf(engine).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		cameraController = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
		camera = cameraController.get();
		// The camera screen starts at phase 1, the part selection.
		assertEquals(1, camera.mCamPhase);
	}

	/** The surface of the camera view comes up, as the system does it (twice: once laid out). */
	private CameraView surface(int width, int height) {
		CameraView view = find(camera.getWindow().getDecorView(), CameraView.class);
		assertNotNull(view);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, width, height);
		view.surfaceChanged(view.getHolder(), 0, width, height);
		return view;
	}

	/** Taps a part on the select screen and brings up the shooting screen with its preview. */
	private CameraView shoot(int partId) {
		click(camera, partId);
		return ready();
	}

	/** The shooting screen's camera starts its preview and focuses. */
	private CameraView ready() {
		assertEquals(2, camera.mCamPhase);
		CameraView view = surface(1080, 1920);
		// One preview frame and a successful focus, as the device would deliver them after the
		// preview starts.
		shadowOf(DeviceCamera.sLastOpened).invokePreviewCallback(new byte[16]);
		shadowOf(DeviceCamera.sLastOpened).invokeAutoFocusCallback(true, DeviceCamera.sLastOpened);
		return view;
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds one x, y pair per pointer, with pointer IDs 0, 1 and so on in order. Example:
		// touch(view, ACTION_MOVE, 100, 900, 1600, 900) makes two pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Calls onTouchEvent directly rather than dispatching, so only the view's own touch
		// handling runs.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
	}

	static boolean isBlue(int pixel) {
		// The thresholds allow for JPEG and scaling shifts. Green is not checked, so cyan also
		// passes as blue.
		return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
	}

	static boolean isRed(int pixel) {
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	static boolean isBlack(int pixel) {
		// All three channels must be below 30.
		return Color.red(pixel) < 30 && Color.green(pixel) < 30 && Color.blue(pixel) < 30;
	}

	/**
	 * The path where the app saves one part photo of dancer 1.
	 */
	private File saved(String part) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"SnapDance/dancer01/" + part + ".jpg");
	}

	@Test
	public void selectShowsSavedPhotosAndOkHandsThePathsToTheDancer() throws Exception {
		File bodyBack = saved("body_back");
		bodyBack.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(bodyBack)) {
			out.write(jpeg(400, 600, Color.BLUE));
		}
		// from a taller screen: narrower than the 90x160 placeholder once fitted to its height
		File headBack = saved("head_back");
		try (FileOutputStream out = new FileOutputStream(headBack)) {
			// Fitted to a height of 160, this 450x1000 photo is 72 wide, narrower than the 90-wide
			// placeholder.
			out.write(jpeg(450, 1000, Color.BLUE));
		}
		openCamera();

		ImageView part = (ImageView) camera.findViewById(R.id.bb_image);
		Bitmap thumbnail = ((BitmapDrawable) part.getDrawable()).getBitmap();
		// Checks the center pixel, away from the JPEG edges.
		assertTrue(isBlue(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)));
		// sized to the placeholder the layout shows
		assertEquals(160, thumbnail.getHeight());
		thumbnail = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.hb_image)).getDrawable()).getBitmap();
		assertEquals(160, thumbnail.getHeight());
		// x is the middle of whatever width the thumbnail got, and y is half of 160.
		assertTrue(isBlue(thumbnail.getPixel(thumbnail.getWidth() / 2, 80)));

		// a photo is saved during this visit: the dancer gets the paths
		shoot(R.id.hf_image);
		// The shutter moves to the preview (phase 3), and its surface is brought up before OK
		// saves.
		click(camera, R.id.shooting_icon);
		idle(10);
		surface(1080, 1920);
		click(camera, R.id.ok_icon);
		idle(10);
		// OK on the preview saves the photo and returns to the select screen.
		assertEquals(1, camera.mCamPhase);

		// A second OK, on the select screen, finishes the camera with its result.
		click(camera, R.id.ok_icon);
		assertTrue(camera.isFinishing());
		Intent result = shadowOf(camera).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(2, result.getIntExtra("returnPhase", -1));
		assertTrue(result.getBooleanExtra("photoUpdate", false));
		// Indexed by part: 0 head front, 1 body front, 2 head back, 3 body back. The body front
		// was never saved, so its slot is null.
		assertArrayEquals(new String[] { saved("head_front").getPath(), null, headBack.getPath(), bodyBack.getPath() },
				result.getStringArrayExtra("FilePath"));

		// Given the result, the engine stores the paths in Common for dancer 1 and stays open at
		// phase 2.
		shadowOf(engine).receiveResult(new Intent(engine, CameraActivity.class), Activity.RESULT_OK, result);
		assertEquals(saved("head_front").getPath(), Common.getDancerFilePath(1, 0));
		assertEquals(bodyBack.getPath(), Common.getDancerFilePath(1, 3));
		assertFalse(engine.isFinishing());
		int[] phase = new int[1];
		engine.embeddedGetState(mxe, GET_PHASE_ID, phase);
		assertEquals(2, phase[0]);
	}

	@Test
	public void shootingOpensTheCameraAt16By9WithFlashSwitchingAndFocus() {
		openCamera();
		CameraView view = shoot(R.id.hf_image);
		Camera.Parameters params = DeviceCamera.sLastOpened.getParameters();
		// Of the offered previews, 1280x720 and 1920x1080 are 16:9; the larger one is expected.
		assertEquals(1920, params.getPreviewSize().width);
		assertEquals(1080, params.getPreviewSize().height);
		assertEquals(1080, params.getPictureSize().height);
		// The head front starts on camera 0, the back camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// flash: torch and off
		assertEquals(View.VISIBLE, camera.findViewById(R.id.flash_icon).getVisibility());
		// Each tap toggles the flash between torch and off.
		click(camera, R.id.flash_icon);
		assertTrue(camera.mIsFlashON);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.sLastOpened.getParameters().getFlashMode());
		click(camera, R.id.flash_icon);
		assertFalse(camera.mIsFlashON);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.sLastOpened.getParameters().getFlashMode());

		// a touch focuses
		touch(view, MotionEvent.ACTION_DOWN, 500, 800);
		assertTrue(shadowOf(DeviceCamera.sLastOpened).hasRequestedAutoFocus());
		shadowOf(DeviceCamera.sLastOpened).invokeAutoFocusCallback(false, DeviceCamera.sLastOpened);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.focus_image).getVisibility());

		// two cameras: the head front can switch to the front camera
		assertEquals(View.VISIBLE, camera.findViewById(R.id.switching_icon).getVisibility());
		// Switching reopens on camera 1, whose surface then has to be brought up again.
		click(camera, R.id.switching_icon);
		surface(1080, 1920);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, camera.mCameraID);

		// the shutter's picture becomes the preview, upright
		shadowOf(DeviceCamera.sLastOpened).invokePreviewCallback(new byte[16]);
		shadowOf(DeviceCamera.sLastOpened).invokeAutoFocusCallback(true, DeviceCamera.sLastOpened);
		click(camera, R.id.shooting_icon);
		assertEquals(3, camera.mCamPhase);
		// The landscape 1920x1080 picture is turned to 1080x1920 portrait, with its center (540,
		// 960) still red.
		assertEquals(1080, camera.mCaptureBmp.getWidth());
		assertEquals(1920, camera.mCaptureBmp.getHeight());
		assertTrue(isRed(camera.mCaptureBmp.getPixel(540, 960)));

		// other parts have no switching
		camera.onBackPressed();
		camera.onBackPressed();
		shoot(R.id.bf_image);
		// The body front has no camera switching.
		assertEquals(View.GONE, camera.findViewById(R.id.switching_icon).getVisibility());
	}

	@Test
	public void previewPansAndZoomsWithinBoundsAndOkSavesWhatItShows() throws Exception {
		openCamera();
		shoot(R.id.hb_image);
		click(camera, R.id.shooting_icon);
		surface(1080, 1920);
		// NG goes back to shooting
		click(camera, R.id.cancel_icon);
		ready();
		click(camera, R.id.shooting_icon);
		CameraView view = surface(1080, 1920);

		// pinch in far past the smallest zoom, then drag far past the right edge
		touch(view, MotionEvent.ACTION_DOWN, 100, 900);
		touch(view, MotionEvent.ACTION_MOVE, 100, 900, 1600, 900);
		touch(view, MotionEvent.ACTION_MOVE, 100, 900, 110, 900);
		touch(view, MotionEvent.ACTION_UP, 110, 900);
		// A single-finger drag of 2900 pixels to the right, much farther than the half-size image
		// may travel.
		touch(view, MotionEvent.ACTION_DOWN, 100, 900);
		touch(view, MotionEvent.ACTION_MOVE, 3000, 900);
		touch(view, MotionEvent.ACTION_UP, 3000, 900);

		click(camera, R.id.ok_icon);
		assertEquals(1, camera.mCamPhase);
		File file = saved("head_back");
		Bitmap picture = BitmapFactory.decodeFile(file.getPath());
		assertEquals(1080, picture.getWidth());
		// half size (0.5 at the least), moved right as far as it may go: x 540 to 1080
		assertTrue(isBlack(picture.getPixel(520, 960)));
		// The left edge sits at x 540: black at 520 and red at 560. The 1920 height halves to 960,
		// centered from y 480 to 1440, so y 400 is black and y 500 is red.
		assertTrue(isRed(picture.getPixel(560, 960)));
		assertTrue(isRed(picture.getPixel(1070, 960)));
		assertTrue(isBlack(picture.getPixel(800, 400)));
		assertTrue(isRed(picture.getPixel(800, 500)));
		// The saved file is inserted into the media store. The last row's _data is its path and
		// TITLE is the part name.
		assertEquals(file.getPath(), media.rows.get(media.rows.size() - 1).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("head_back", media.rows.get(media.rows.size() - 1).getAsString(MediaStore.MediaColumns.TITLE));
	}

	/** Picks a picture in the gallery: the camera screen goes away and comes back with the result. */
	private void pick(Uri uri) {
		// gallary_icon asks for any image through ACTION_GET_CONTENT, started for a result.
		click(camera, R.id.gallary_icon);
		Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// Pausing and resuming around the result matches a return from another app;
		// onActivityResult runs between the two.
		cameraController.pause();
		shadowOf(camera).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		cameraController.resume();
	}

	private Uri galleryImage(byte[] content) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"picked" + media.rows.size() + ".jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		// The insert goes to LegacyMediaStore, whose returned Uri ends in the new row ID.
		return camera.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	@Test
	public void galleryPicturesFromTheMediaStoreOrADocumentLandInThePreview() throws Exception {
		openCamera();
		shoot(R.id.bf_image);
		// A 600x400 green landscape picked straight from the media store.
		pick(galleryImage(jpeg(600, 400, Color.GREEN)));
		assertEquals(3, camera.mCamPhase);
		// The preview surface is 320x470; its center pixel must be green.
		surface(320, 470);
		int pixel = camera.mCaptureBmp.getPixel(160, 235);
		assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);

		camera.onBackPressed();
		ready();
		Uri stored = galleryImage(jpeg(400, 600, Color.BLUE));
		// A document Uri for the stored image, "image" plus an encoded colon and the row ID.
		// isExistInGalleryImage returns false for document Uris, so this takes the app's other
		// path to the picture.
		pick(Uri.parse("content://com.android.providers.media.documents/document/image%3A"
				+ ContentUris.parseId(stored)));
		assertEquals(3, camera.mCamPhase);
		assertTrue(isBlue(camera.mCaptureBmp.getPixel(160, 235)));

		// a 3:4 portrait, wider than the 320x470 screen's aspect, fits its width, bars above and below
		camera.onBackPressed();
		ready();
		// 360/480 = 0.75 is wider than 320/470, about 0.68, so the picture fits the width. It is
		// about 427 high, leaving about 21 black rows at the top and at the bottom; y 5 lies in
		// the top bar.
		pick(galleryImage(jpeg(360, 480, Color.BLUE)));
		assertTrue(isBlue(camera.mCaptureBmp.getPixel(1, 235)));
		assertTrue(isBlue(camera.mCaptureBmp.getPixel(318, 235)));
		assertTrue(isBlack(camera.mCaptureBmp.getPixel(160, 5)));

		// not a picture: the screen stays as it was
		camera.onBackPressed();
		ready();
		// Bytes that do not decode leave the screen at phase 2.
		pick(galleryImage("not a picture".getBytes()));
		assertEquals(2, camera.mCamPhase);
	}

	@Test
	public void backGoesFromPreviewToShootingToSelectToTheEngine() {
		openCamera();
		shoot(R.id.hf_image);
		click(camera, R.id.shooting_icon);
		surface(1080, 1920);

		camera.onBackPressed();
		assertEquals(2, camera.mCamPhase);
		camera.onBackPressed();
		assertEquals(1, camera.mCamPhase);
		camera.onBackPressed();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(2, shadowOf(camera).getResultIntent().getIntExtra("returnPhase", -1));
		// photoUpdate is false because nothing was saved during the visit.
		assertFalse(shadowOf(camera).getResultIntent().getBooleanExtra("photoUpdate", true));
	}

	@Test
	public void storageGoneOnResumeEndsTheCameraWithResultTwo() {
		openCamera();
		cameraController.pause();
		// Storage is removed while the camera is paused. On resume the camera finishes with code
		// 2, which MainActivity's onActivityResult shows as the storage dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		cameraController.resume();
		assertTrue(camera.isFinishing());
		assertEquals(2, shadowOf(camera).getResultCode());
	}
}

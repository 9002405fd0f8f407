/*
 * Drives a recording from the engine screen and checks what it leaves on disk and which share
 * screen it opens next. Each test starts a post, then reads the numbered JPEG frames, asks the
 * external ffprobe tool about the encoded movie, and reads the GIF with ImageIO. The frame helper
 * turns the 1-based frame numbers used in the assertions into the 0-based index the path helper
 * takes. probe needs ffprobe on the PATH. DrawnFrames replaces GLES10.glReadPixels only in the
 * test whose Config names it, so only that test sees known pixel colours.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.opengl.GLES10;
import android.os.Environment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import jp.ralnetro.android.snapdance.activity.FacebookShareActivity;
import jp.ralnetro.android.snapdance.activity.TwitterShareActivity;
import jp.ralnetro.android.snapdance.util.FileUtil;
import jp.ralnetro.android.snapdance.util.ScreenShotUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

public class CaptureTest extends AppTestBase {

	@Test
	public void facebookPostRecordsTenSecondsWithSoundAndOpensTheShareScreen() throws Exception {
		recordPost(FACEBOOK);

		// 150 frames is ten seconds at the 15 frames per second ffprobe reports below. Frame 151
		// must not exist, so the recording stops exactly at that count.
		for (int i = 1; i <= 150; i++) {
			assertTrue("frame " + i, new File(frame(i)).isFile());
		}
		assertFalse(new File(frame(151)).exists());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, so the last frame's
		// size is checked without decoding its pixels.
		BitmapFactory.decodeFile(frame(150), bounds);
		assertEquals(480, bounds.outWidth);
		assertEquals(270, bounds.outHeight);

		Map<String, String> movie = probe(FileUtil.getScreenShotVideoPath());
		assertEquals("480", movie.get("width"));
		assertEquals("270", movie.get("height"));
		// ffprobe gives the frame rate as a fraction, so 15 fps reads "15/1". The duration may
		// differ by up to 0.2 s.
		assertEquals("15/1", movie.get("r_frame_rate"));
		assertEquals(10.0, Double.parseDouble(movie.get("duration")), 0.2);
		// probe joins every stream's type with commas, so contains("audio") means a sound stream
		// sits beside the video.
		assertTrue(movie.get("codec_type").contains("audio"));

		IntentForResult share = shareScreen();
		assertEquals(FacebookShareActivity.class.getName(), share.intent.getComponent().getClassName());
		assertEquals(2001, share.requestCode);
		assertEquals("My dance on Facebook! #PhotoDance3D", share.intent.getStringExtra("message"));
		byte[] picture = share.intent.getByteArrayExtra("source");
		// The picture handed to the share screen is 470 pixels wide, not the 480 of the frames.
		assertEquals(470, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
		// By the time the share screen is up, the first frame and the separate audio file have
		// already been deleted.
		assertFalse(new File(frame(1)).exists());
		assertFalse(new File(FileUtil.getScreenShotAudioPath()).exists());
	}

	@Test
	public void twitterPostRecordsFiveSilentSecondsAndALoopingGif() throws Exception {
		recordPost(TWITTER);

		// Half the Facebook length: 75 frames at 15 fps is five seconds.
		assertTrue(new File(frame(75)).isFile());
		assertFalse(new File(frame(76)).exists());
		Map<String, String> movie = probe(FileUtil.getScreenShotVideoPath());
		assertEquals(5.0, Double.parseDouble(movie.get("duration")), 0.2);
		// The type is exactly "video", with nothing joined on, so the Twitter movie has no sound
		// stream.
		assertEquals("video", movie.get("codec_type"));

		try (ImageInputStream in = ImageIO.createImageInputStream(new File(FileUtil.getScreenShotGifPath()))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			// getNumImages(true) scans the whole file. The GIF frames are 340×190, smaller than
			// the 480×270 JPEGs they come from.
			assertEquals(50, reader.getNumImages(true));
			assertEquals(340, reader.getWidth(0));
			assertEquals(190, reader.getHeight(0));
			// Index 49 is the last of the 50 images, so this reads the last frame's own control
			// block.
			IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(49).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode control = (IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0);
			// GIF counts delays in hundredths of a second, so 50 images at 10 each play for 50 ×
			// 0.1 = 5 s, the same as the movie.
			assertEquals("10", control.getAttribute("delayTime"));
			IIOMetadataNode stream = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode app = (IIOMetadataNode) stream.getElementsByTagName("ApplicationExtension").item(0);
			// A NETSCAPE application extension is the GIF block that carries the loop setting.
			assertEquals("NETSCAPE", app.getAttribute("applicationID"));
		}

		IntentForResult share = shareScreen();
		assertEquals(TwitterShareActivity.class.getName(), share.intent.getComponent().getClassName());
		assertEquals(2002, share.requestCode);
		assertEquals("My dance on Twitter! #PhotoDance3D", share.intent.getStringExtra("message"));
	}

	@Test
	public void backFromTheShareScreenSavesTheMovieAndRemovesTheTemporaryFiles() throws Exception {
		IntentForResult share = post(TWITTER);
		long size = new File(FileUtil.getScreenShotVideoPath()).length();
		assertTrue(size > 0);

		// The result passed back is RESULT_CANCELED, yet the movie is still saved, so saving does
		// not depend on the share screen's result.
		shadowOf(engine).receiveResult(share.intent, Activity.RESULT_CANCELED, null);

		File[] saved = new File(FileUtil.getStorageMovieSnapdanceDirPath()).listFiles();
		assertEquals(1, saved.length);
		// The saved name is eight digits, an underscore, six digits and .mp4. Its length equals
		// the temporary movie's, and the media scanner was given its path.
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
		assertEquals(size, saved[0].length());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		assertFalse(new File(FileUtil.getScreenShotVideoPath()).exists());
		assertFalse(new File(FileUtil.getScreenShotGifPath()).exists());
		assertFalse(new File(FileUtil.getScreenShotAudioPath()).exists());
	}

	@Test
	public void withoutNetworkOrStorageAPostShowsItsErrorDialogAndRecordsNothing() {
		startApp();
		ConnectivityManager cm = (ConnectivityManager) engine.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports having no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		engine.embeddedSetState(mxe, POST_SNS, FACEBOOK);
		idle(10);
		// A second identical request while the error dialog is up must not stack another one; the
		// count below sees exactly one.
		engine.embeddedSetState(mxe, POST_SNS, FACEBOOK);
		idle(10);
		long shown = engine.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof jp.ralnetro.android.snapdance.dialog.NetworkErrorDialogFragment).count();
		assertEquals(1, shown);
		assertFalse(ScreenShotUtil.getInstance().isCapturing());
		// No progress dialog and no capture means recording never began.
		assertNull(dialog(engine, "ProgressBarDialogFragment"));
		DialogFragment error = dialog(engine, "NetworkErrorDialogFragment");
		click(error.getDialog(), R.id.dialog_networkerror_button_ok);
		assertFalse(error.isAdded());

		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		// The network is back but storage is gone, so the storage check is now the one that fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		engine.embeddedSetState(mxe, POST_SNS, TWITTER);
		idle(10);
		assertFalse(ScreenShotUtil.getInstance().isCapturing());
		error = dialog(engine, "StorageErrorDialogFragment");
		click(error.getDialog(), R.id.dialog_storageerror_button_ok);
		assertFalse(error.isAdded());
	}

	@Test
	public void leavingWhileRecordingCancelsThePost() throws Exception {
		startApp();
		engine.embeddedSetState(mxe, POST_SNS, TWITTER);
		// Waits until frame 5 exists, so the recording is under way when the screen is left.
		waitFor("some frames", () -> new File(frame(5)).exists(), 30);
		// let the frames already read be written, then leave
		Thread.sleep(100);
		idle(0);
		// Pausing mid-recording stops capture, deletes the frames already written and shows the
		// cancel dialog in place of the progress dialog.
		engineController.pause();
		idle(10);

		assertFalse(ScreenShotUtil.getInstance().isCapturing());
		assertFalse(new File(frame(1)).exists());
		assertFalse(new File(frame(5)).exists());
		assertNull(dialog(engine, "ProgressBarDialogFragment"));
		DialogFragment cancel = dialog(engine, "PostSNSCancelDialogFragment");
		TextView title = (TextView) cancel.getView().findViewById(R.id.dialog_postsns_cancel_title);
		assertEquals("Twitter post cancelled", title.getText().toString());

		// OK ends the post: leaving the screen pauses the engine again
		click(cancel.getDialog(), R.id.dialog_postsns_cancel_button_ok);
		engineController.resume();
		engineController.pause();
		assertFalse(mxe.isRunning());
	}

	/** The GPU's answer to glReadPixels: the drawn frame, red and blue in turn. */
	@Implements(GLES10.class)
	public static class DrawnFrames {
		/**
		 * Static, so the count runs across calls. The test resets it to 0 so the first frame it
		 * draws is red.
		 */
		static int sReads;

		@Implementation
		protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
			ByteBuffer rgba = (ByteBuffer) pixels;
			// Even reads give red and odd reads give blue, so adjacent frames always differ and a
			// frame saved with its neighbour's pixels is caught.
			int color = (sReads++ % 2 == 0) ? 0xFF0000FF : 0xFFFF0000;
			// The absolute putInt leaves the buffer's position where it was. The bound i + 4 <=
			// capacity stops before a partial last int.
			for (int i = 0; i + 4 <= rgba.capacity(); i += 4) {
				rgba.putInt(i, color);
			}
		}
	}

	@Test
	@Config(qualifiers = "ar-rEG", shadows = DrawnFrames.class)
	public void framesDrawnBeforeTheFirstIsWrittenKeepTheirOwnPixelsInAsciiNamedFiles() throws Exception {
		startApp();
		engine.embeddedSetState(mxe, POST_SNS, TWITTER);
		// two frames drawn before the main thread writes the first; Arabic digits in the locale
		DrawnFrames.sReads = 0;
		engine.onExitDrawFrame(mxe, null);
		Thread.sleep(50);
		engine.onExitDrawFrame(mxe, null);
		Thread.sleep(50);
		idle(0);

		File dir = new File(FileUtil.getScreenShotDirPath());
		// The names are checked with ASCII digits even under ar-rEG. (240, 135) is the centre of a
		// 480×270 frame.
		Bitmap first = BitmapFactory.decodeFile(new File(dir, "screenShot0001.jpg").getPath());
		Bitmap second = BitmapFactory.decodeFile(new File(dir, "screenShot0002.jpg").getPath());
		assertTrue(CameraActivityTest.isRed(first.getPixel(240, 135)));
		assertTrue(CameraActivityTest.isBlue(second.getPixel(240, 135)));
	}

	static String frame(int number) {
		// frame(1) is index 0, so frame(150) is the 150th file.
		return FileUtil.getScreenShotImagePath(number - 1);
	}

	/**
	 * What ffprobe reads of a movie: each field's first known value (the video stream's, which
	 * comes first), the stream types joined by commas, and the duration.
	 */
	static Map<String, String> probe(String path) throws Exception {
		// nw=1 drops the wrapper lines around each section, leaving one key=value per line. stderr
		// is merged in, so error text passes through the same loop; lines with no '=' after the
		// first character are skipped.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_type,width,height,r_frame_rate:format=duration", "-of", "default=nw=1", path)
				.redirectErrorStream(true).start();
		Map<String, String> fields = new HashMap<String, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Reading to the end before waitFor keeps ffprobe from blocking on a full output pipe.
			for (String line; (line = in.readLine()) != null; ) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					String key = line.substring(0, eq);
					String value = line.substring(eq + 1);
					if (key.equals("codec_type")) {
						// Types are appended in output order, so a video stream then an audio
						// stream gives "video,audio".
						fields.merge(key, value, (types, type) -> types + "," + type);
					} else if (!value.equals("N/A")) {
						fields.putIfAbsent(key, value);
					}
				}
			}
		}
		// A non-zero exit, for example on an unreadable file, fails the test after the output has
		// been read.
		assertEquals(0, p.waitFor());
		return fields;
	}
}

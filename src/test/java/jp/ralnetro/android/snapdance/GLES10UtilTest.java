/*
 * Checks the pixel conversion and both encoders directly on hand-made input: createBitmap's row
 * flip and byte reorder, GifUtil scaling small frames up to the GIF size, and the failure results
 * of the movie and GIF encoders.
 */
package jp.ralnetro.android.snapdance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jp.ralnetro.android.snapdance.sns.GLES10Util;
import jp.ralnetro.android.snapdance.util.GifUtil;

import org.junit.Test;

/** The rules the recording rests on that a black GL frame can't show, and its failures. */
public class GLES10UtilTest extends AppTestBase {

	@Test
	public void glPixelsBecomeAnUprightArgbBitmap() {
		// RGBA bytes as read back (little-endian ints), the bottom row first: red, then blue
		int red = 0xFF0000FF;
		int blue = 0xFFFF0000;
		// Rows come bottom first, so input row {red, red} becomes bitmap row 1 and {blue,
		// 0x80102030} becomes row 0. Each int's low byte is R, so the R and B bytes swap: blue
		// 0xFFFF0000 becomes 0xFF0000FF, and 0x80102030 (R 30, G 20, B 10, A 80) becomes
		// 0x80302010.
		Bitmap bitmap = GLES10Util.createBitmap(new int[] { red, red, blue, 0x80102030 }, 2, 2,
				Bitmap.Config.ARGB_8888);
		assertEquals(0xFF0000FF, bitmap.getPixel(0, 0));
		assertEquals(0xFFFF0000, bitmap.getPixel(1, 1));
		assertEquals(0x80302010, bitmap.getPixel(1, 0));
	}

	@Test
	public void gifFramesSmallerThanTheGifAreScaledUpToIt() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "small-frames-" + System.nanoTime());
		dir.mkdirs();
		File frame = new File(dir, "frame.jpg");
		try (FileOutputStream out = new FileOutputStream(frame)) {
			// A red frame half the GIF's size in each direction.
			out.write(CameraActivityTest.jpeg(170, 95, Color.RED));
		}
		File gif = new File(dir, "out.gif");
		assertTrue(new GifUtil().encode(null, gif.getPath(), 340, 190,
				new ArrayList<String>(Arrays.asList(frame.getPath(), frame.getPath())), 100));
		BufferedImage image = ImageIO.read(gif);
		assertEquals(340, image.getWidth());
		// (330, 180) lies outside the 170×95 source area, so red there means the frame was
		// stretched, not drawn at its own size.
		assertTrue(((image.getRGB(330, 180) >> 16) & 0xFF) > 200);
	}

	@Test
	public void encodersReportWhatTheyCouldNotMake() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "no-frames-" + System.nanoTime());
		// The directory is never created, so the frame pattern matches no files.
		String movie = new File(dir.getParentFile(), dir.getName() + ".mp4").getPath();
		assertNotEquals(0, new GLES10Util().createMovieNDK(dir + "/screenShot%04d.jpg", "", movie,
				480, 270, 5, 15, 75, false));
		assertFalse(new File(movie).exists());

		// Missing parent directories make encode return false rather than being created.
		assertFalse(new GifUtil().encode(null, dir + "/missing/dir/out.gif", 340, 190,
				new ArrayList<String>(), 100));
	}
}

/*
 * Loads the native library "snapdance" when the class is first used, so createMovieNDK is bound
 * before any call. screenCaptureBitmap reads the current GL framebuffer into ints, and
 * createBitmap turns those ints into an upright ARGB bitmap; they are used in that order.
 * createMovieNDK is an instance method, so it needs an object.
 */
package jp.ralnetro.android.snapdance.sns;

import android.graphics.Bitmap;
import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Reads the drawn frame back from OpenGL ES and turns the captured frames into an mp4. The
 * encoding is native (jni/), which hands it on to ffmpeg.
 */
public class GLES10Util {

	static {
		System.loadLibrary("snapdance");
	}

	/**
	 * 現在のフレームをRGBAで読み込む
	 * @param width 横幅
	 * @param height 高さ
	 * @return 画素(RGBAのバイト列をネイティブの並びでintにしたもの、下の行から)
	 */
	public static int[] screenCaptureBitmap(int width, int height) {
		// 4 bytes per RGBA pixel. A direct buffer is used because glReadPixels writes native
		// memory. Example: 720x1280 needs 3,686,400 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		// Native order makes each int hold the four bytes exactly as memory lays them out, which
		// createBitmap's channel swap depends on.
		buffer.order(ByteOrder.nativeOrder());
		// Reads from (0, 0), the bottom-left corner, on the thread whose GL context is current, so
		// row 0 of the result is the bottom row of the screen.
		GLES10.glReadPixels(0, 0, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);

		int[] pixels = new int[width * height];
		IntBuffer intBuffer = buffer.asIntBuffer();
		intBuffer.get(pixels);
		return pixels;
	}

	/**
	 * glReadPixelsの画素から上下正しいBitmapを作る
	 * @param buffer screenCaptureBitmapの画素
	 * @param width 横幅
	 * @param height 高さ
	 * @param config Bitmapの形式
	 * @return Bitmap
	 */
	public static Bitmap createBitmap(int[] buffer, int width, int height, Bitmap.Config config) {
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			// OpenGLは下の行から並ぶので上下を入れ替える
			int src = y * width;
			// Example: with height 4, source row 0 goes to row 3 and row 3 goes to row 0.
			int dst = (height - 1 - y) * width;
			for (int x = 0; x < width; x++) {
				// Example on a little-endian device: bytes R 0x11, G 0x22, B 0x33, A 0xFF read as
				// 0xFF332211 and come out as 0xFF112233.
				int rgba = buffer[src + x];
				// Little-endian RGBA bytes read as an int are 0xAABBGGRR: swap red and blue.
				argb[dst + x] = (rgba & 0xFF00FF00) | ((rgba << 16) & 0x00FF0000) | ((rgba >> 16) & 0x000000FF);
			}
		}
		// createBitmap takes colors as ARGB ints, row by row from the top, which the loop above
		// produced.
		return Bitmap.createBitmap(argb, width, height, config);
	}

	/**
	 * 連番JPEGからmp4を作る
	 * @param imagePattern 連番JPEGのパス(%04d、1から)
	 * @param soundPath 音声(mp3)のパス
	 * @param moviePath 出力するmp4のパス
	 * @param width 横幅
	 * @param height 高さ
	 * @param seconds 最大の長さ(秒)
	 * @param fps フレームレート
	 * @param count フレーム数
	 * @param audioOn 音声を付けるか
	 * @return 0: 成功 / 0以外: 失敗
	 */
	public native int createMovieNDK(String imagePattern, String soundPath, String moviePath,
			int width, int height, int seconds, int fps, int count, boolean audioOn);
}

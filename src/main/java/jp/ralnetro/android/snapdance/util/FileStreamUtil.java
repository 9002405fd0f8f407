/*
 * Encodes a Bitmap as JPEG bytes in memory at the highest quality, 100.
 */
package jp.ralnetro.android.snapdance.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class FileStreamUtil {

    private static final int JPEG_QUALITY = 100;

    /**
     * BitmapをJPEGのバイト配列に変換する
     * @param bitmap 変換する画像
     * @return JPEGデータ
     */
    public static byte[] getJPEGByteArray(Bitmap bitmap) {
        // The whole JPEG is held in memory; toByteArray hands back a copy of the stream's buffer.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return stream.toByteArray();
    }
}

/*
 * Tells whether a Uri opens straight from the ContentResolver as an image. A null or document Uri
 * is rejected at once; otherwise only the stream's image bounds are decoded. Every failure is
 * logged and yields false, and the stream is closed on every path.
 */
package jp.ralnetro.android.snapdance.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.InputStream;

import jp.ralnetro.android.snapdance.Clog;

public final class CameraUtil {

    private static final String TAG = CameraUtil.class.getSimpleName();

    /**
     * ギャラリー(メディアストア)の画像としてContentResolverから直接開けるか
     * @return true: 直接開ける画像 / false: ドキュメントプロバイダのUri、または開けない
     */
    public static boolean isExistInGalleryImage(Context context, Uri uri) {
        // False by default; only a successful bounds decode makes it true.
        boolean ret = false;
        // A documents-provider Uri is resolved to its file by the caller instead.
        if (uri == null || DocumentsContract.isDocumentUri(context, uri)) {
            return ret;
        }

        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is != null) {
                // Only the bounds are decoded, to see that the stream holds an image.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, option);
                // With inJustDecodeBounds, no pixels are decoded, only outWidth and outHeight. For
                // bytes that are not an image, such as plain text, the sizes stay non-positive.
                ret = (option.outWidth > 0 && option.outHeight > 0);
            }
        } catch (Exception e) {
            Clog.d(TAG, "error = " + e.getMessage());
        } finally {
            if (is != null) {
                // An error while closing is only logged and never changes the result.
                try {
                    is.close();
                } catch (Exception e) {
                    Clog.d(TAG, "error = " + e.getMessage());
                }
            }
        }
        Clog.d(TAG, uri + " ret = " + ret);
        return ret;
    }
}

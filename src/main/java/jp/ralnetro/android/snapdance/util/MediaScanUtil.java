/*
 * Asks the media scanner to index one file as video/mp4, whatever its extension, with no
 * completion callback.
 */
package jp.ralnetro.android.snapdance.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class MediaScanUtil {
    private static final String MIME_TYPE_VIDEO = "video/mp4";

    public static void sendMediaScan(Context context, String path) {
        String[] paths = {
                path
        };
        String[] mimeTypes = {
                MIME_TYPE_VIDEO
        };
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                paths, mimeTypes, null);
    }
}

/*
 * Copies one asset from the APK to a file path in 1024-byte chunks; initAssetsUtil only logs.
 */
package jp.ralnetro.android.snapdance.util;

import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ralnetro.android.snapdance.Clog;

public final class AssetsUtil {

    private static final String TAG = AssetsUtil.class.getSimpleName();

    public static void initAssetsUtil() {
        Clog.d(TAG, "Initialization");
    }

    public static void writeToFileAudio(AssetManager assetManager,
            String audioAssetPath, String audioFilePath) {
        Clog.d(TAG, "Write to the mp3. Start!");
        // Try-with-resources closes both streams even on failure. An IOException is only logged,
        // not rethrown, and the finish line is logged either way.
        try (InputStream in = assetManager.open(audioAssetPath);
                OutputStream out = new FileOutputStream(audioFilePath)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Clog.e(TAG, "ERROR: Failed to copy asset file", e);
        }
        Clog.d(TAG, "Write to the mp3. Finished!");
    }

}

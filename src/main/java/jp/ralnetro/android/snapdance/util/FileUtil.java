/*
 * Builds the fixed file paths the app uses for screenshots, the soundtrack, the GIF and videos,
 * under the public Pictures/SnapDance/screenShot and Movies/SnapDance directories. Every method
 * only joins strings; none creates a directory or checks that a file exists.
 */
package jp.ralnetro.android.snapdance.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public final class FileUtil {

    private static final String DIRECTORY_SNAPDANCE = "SnapDance";

    private static final String DIRECTORY_SCREENSHOT = "screenShot";

    /**
     * Used both as a file name inside the screenshot directory and, through
     * getScreenShotSoundName, on its own.
     */
    private static final String STR_SOUND_NAME = "Try Breakin'_PFZ 10+1sec_01.mp3";

    private static final String STR_IMAGE_PREFIX = "screenShot";

    private static final String STR_ANIMATEDGIF_NAME = "screenShot.gif";

    private static final String STR_VIDEO_NAME = "screenShot.mp4";

    /**
     * Pictures/SnapDance/screenShot
     */
    public static String getScreenShotDirPath() {
        // getExternalStoragePublicDirectory gives the shared Pictures folder, so these files live
        // outside app-private storage.
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString()
                + File.separator
                + DIRECTORY_SNAPDANCE + File.separator + DIRECTORY_SCREENSHOT;
        return path;
    }

    /**
     * Pictures/SnapDance/screenShot/screenShot0001.jpg
     */
    public static String getScreenShotImagePath(int index) {
        // The index is zero-based but file numbers start at 1. For example, index 0 gives
        // screenShot0001.jpg and index 9 gives screenShot0010.jpg, in ASCII digits whatever the
        // locale, as the native %04d pattern reads them.
        String path = getScreenShotDirPath() + File.separator +
                STR_IMAGE_PREFIX
                + String.format(Locale.US, "%1$04d", index + 1) + ".jpg";
        return path;
    }

    /**
     * Pictures/SnapDance/screenShot/screenShot%04d.jpg
     */
    public static String getScreenShotImagePathForNDK() {
        // The %04d is left unformatted for native code to fill. getScreenShotImagePath fills the
        // same slot with a four-digit number, so both name the same files.
        String path = getScreenShotDirPath() + File.separator
                + STR_IMAGE_PREFIX + "%04d" + ".jpg";
        return path;
    }

    /**
     * Pictures/SnapDance/screenShot/Try Breakin'_PFZ 10+1sec_01.mp3
     */
    public static String getScreenShotAudioPath() {
        return getScreenShotDirPath() + File.separator + STR_SOUND_NAME;
    }

    /**
     * Try Breakin'_PFZ 10+1sec_01.mp3
     */
    public static String getScreenShotSoundName() {
        return STR_SOUND_NAME;
    }

    /**
     * Pictures/SnapDance/screenShot/screenShot.mp4
     */
    public static String getScreenShotVideoPath() {
        return getScreenShotDirPath() + File.separator + STR_VIDEO_NAME;
    }

    /**
     * Movies/SnapDance
     */
    public static String getStorageMovieSnapdanceDirPath() {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).toString()
                + File.separator
                + DIRECTORY_SNAPDANCE;
        return path;
    }

    /**
     * Moviesフォルダのパスを返す(日時.mp4付き)
     */
    public static String getStorageMovieAutoRenamePath() {
        // The name comes from TimeUtil.getCurrentTimeStamp at call time, so two calls can give
        // different paths. Keep the returned string for every later step on the same video.
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).toString()
                + File.separator
                + DIRECTORY_SNAPDANCE
                + File.separator
                + TimeUtil.getCurrentTimeStamp()
                + ".mp4";
        return path;
    }

    /**
     * Pictures/SnapDance/screenShot/screenShot.gif
     */
    public static String getScreenShotGifPath() {
        return getScreenShotDirPath() + File.separator + STR_ANIMATEDGIF_NAME;
    }
}

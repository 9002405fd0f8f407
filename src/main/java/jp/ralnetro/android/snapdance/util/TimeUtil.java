/*
 * Formats the current local time, to the second, as a sortable yyyyMMdd_HHmmss string.
 */
package jp.ralnetro.android.snapdance.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {

    private static final String TIME_STAMP_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * 現在日時を秒単位の文字列で返す(保存する動画のファイル名に使う)
     * @return 例: 20261216_093005
     */
    public static String getCurrentTimeStamp() {
        // Locale.US keeps ASCII digits whatever the device locale. A new formatter on every call
        // avoids sharing a SimpleDateFormat, which is not thread-safe. Two calls within the same
        // second return the same string.
        return new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US).format(new Date());
    }
}

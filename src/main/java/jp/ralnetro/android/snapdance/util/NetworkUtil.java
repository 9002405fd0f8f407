/*
 * Reports whether the active network is connected.
 */
package jp.ralnetro.android.snapdance.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    /**
     * ネットワーク状況を示す
     * @return booelan
     *  true   : ネットワーク接続可
     *  false  : ネットワーク接続不可
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, and that case returns
        // false.
        if (info != null) {
            // ネットワーク接続している状態 or していない状態
            return manager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }
}

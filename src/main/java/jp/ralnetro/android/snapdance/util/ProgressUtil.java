package jp.ralnetro.android.snapdance.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import jp.ralnetro.android.snapdance.Clog;

public final class ProgressUtil {

    private static final String TAG = ProgressUtil.class.getSimpleName();

    static ProgressDialog sProgressDialog = null;
    /**
     * A Handler built without a Looper binds to the thread that loads this class. That must be the
     * main thread for the dialog code to run on the UI.
     */
    static Handler sHandler = new Handler();

    public static void initProgressUtil() {
        Clog.d(TAG, "Initialization");
    }

    /**
     * ProgressDialogを表示する
     */
    public static void showProgressDialogOnUiThread(
            final Context context,
            final String message) {

        // Posted straight to sHandler, so the dialog is built on the handler's thread and a show
        // and a hide run in the order they were called.
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                // A second show closes the earlier dialog before replacing it.
                if (sProgressDialog != null) {
                    sProgressDialog.dismiss();
                }
                sProgressDialog = new ProgressDialog(context);
                sProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                sProgressDialog.setMessage(message);
                // Not cancelable, so hideProgressDialogOnUiThread is the only way to close
                // it.
                sProgressDialog.setCancelable(false);
                sProgressDialog.show();
            }
        });
    }

    /**
     * ProgressDialogを閉じる
     */
    public static void hideProgressDialogOnUiThread() {
        // ProgressDialogを閉じる
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sProgressDialog != null) {
                    sProgressDialog.dismiss();
                    sProgressDialog = null;
                }
            }
        });
    }
}

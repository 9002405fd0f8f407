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

        // The background thread only posts to sHandler, so the dialog is still built on the
        // handler's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                sHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A second show replaces the reference without dismissing the earlier
                        // dialog. Hide closes only the newest one.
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
        }).start();
    }

    /**
     * ProgressDialogを閉じる
     */
    public static void hideProgressDialogOnUiThread() {
        // ProgressDialogを閉じる
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call posts from its own new thread. A show and a hide issued close together
                // may therefore run in either order.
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
        }).start();
    }
}

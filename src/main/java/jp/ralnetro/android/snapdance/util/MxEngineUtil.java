/*
 * Holds one MatrixEngineView in a static field so that pause and resume can be forwarded to it
 * from anywhere. Both forwards do nothing until initMxEngingUtil has set a view.
 */
package jp.ralnetro.android.snapdance.util;

import com.net_dimension.android_jni.mx.MatrixEngineView;

import jp.ralnetro.android.snapdance.Clog;

public final class MxEngineUtil {

    private static final String TAG = MxEngineUtil.class.getSimpleName();

    private static MatrixEngineView sMatrixEngineView = null;

    public static void initMxEngingUtil(MatrixEngineView matrixEngineView) {
        Clog.d(TAG, "Initialization");
        sMatrixEngineView = matrixEngineView;
    }

    public static void matrixEngineViewOnPause() {
        if (sMatrixEngineView != null) {
            sMatrixEngineView.onPause();
        }
    }

    public static void matrixEngineViewOnResume() {
        if (sMatrixEngineView != null) {
            sMatrixEngineView.onResume();
        }
    }

}

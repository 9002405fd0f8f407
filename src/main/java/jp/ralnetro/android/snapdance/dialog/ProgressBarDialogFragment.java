/*
 * Shows an untitled progress-bar dialog that can't be cancelled, and keeps it in static fields so
 * any code can hide it or set its percentage without holding a reference. showProgressDialog
 * removes an earlier instance with the same tag, shows a new one and records it.
 * hideProgressDialog dismisses the recorded instance and clears it. setProgressBarPercentage
 * writes to the bar captured when the view is inflated. Resume and pause are passed on to
 * MxEngineUtil's engine view methods.
 */
package jp.ralnetro.android.snapdance.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import jp.ralnetro.android.snapdance.R;
import jp.ralnetro.android.snapdance.util.MxEngineUtil;

public final class ProgressBarDialogFragment extends DialogFragment {

    /**
     * Holds only the latest instance; each call to newInstance overwrites any earlier reference.
     */
    private static ProgressBarDialogFragment sFragment;
    /**
     * Null until the first onCreateView, so setProgressBarPercentage must not be called before the
     * dialog's view exists.
     */
    private static ProgressBar sProgressBar;

    private static ProgressBarDialogFragment newInstance() {
        ProgressBarDialogFragment fragment = new ProgressBarDialogFragment();
        sFragment = fragment;

        return fragment;
    }

    public static ProgressBarDialogFragment showProgressDialog(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("ProgressBarDialogFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);

        DialogFragment newFragment = newInstance();
        newFragment.show(fragmentTransaction, "ProgressBarDialogFragment");
        newFragment.setCancelable(false);

        return (ProgressBarDialogFragment) newFragment;
    }

    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    public static void hideProgressDialog() {
        if (sFragment != null) {
            sFragment.dismiss();
            sFragment = null;
        }
    }

    public static void setProgressBarPercentage(int progress) {
        sProgressBar.setProgress(progress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progressbar, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Each new view replaces the static bar, so progress always goes to the most recently
        // inflated dialog.
        sProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progressbar_bar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MxEngineUtil.matrixEngineViewOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MxEngineUtil.matrixEngineViewOnPause();
    }
}

/*
 * Shows an untitled upload message dialog that can't be cancelled, tracked through static fields
 * so callers can hide it without a reference; TwitterShareActivity shows it during a tweet, and
 * its finish hides it. showProgressDialog removes an earlier instance with the same tag, shows a
 * new one and records it. hideProgressDialog dismisses the recorded instance and clears it.
 * onCreateView hides the progress bar and sets the upload text.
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
import android.widget.TextView;

import jp.ralnetro.android.snapdance.R;

public final class ProgressMsgDialogFragment extends DialogFragment {

    /**
     * Holds only the latest instance, so hideProgressDialog dismisses the most recently shown
     * dialog.
     */
    private static ProgressMsgDialogFragment sFragment;
    private static ProgressBar sProgressBar;
    private static TextView sTextView;

    private static ProgressMsgDialogFragment newInstance() {
        ProgressMsgDialogFragment fragment = new ProgressMsgDialogFragment();
        sFragment = fragment;

        return fragment;
    }

    public static ProgressMsgDialogFragment showProgressDialog(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("ProgressMsgDialogFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);

        DialogFragment newFragment = newInstance();
        newFragment.show(fragmentTransaction, "ProgressMsgDialogFragment");
        newFragment.setCancelable(false);

        return (ProgressMsgDialogFragment) newFragment;
    }

    /**
     * Safe to call repeatedly: once sFragment is cleared, further calls do nothing.
     */
    public static void hideProgressDialog() {
        if (sFragment != null) {
        	sFragment.dismiss();
        	sFragment = null;
        }
    }

    /**
     * sProgressBar is null until onCreateView runs, so this must wait for the dialog's view.
     */
    public static void setProgressBarPercentage(int progress) {
        sProgressBar.setProgress(progress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progressmsg, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        sProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progressmsg_bar);
        // The bar is gone, so the dialog shows only the upload message; setProgressBarPercentage
        // still updates it while it is hidden.
        sProgressBar.setVisibility(View.GONE);

        sTextView  = (TextView) view.findViewById(R.id.dialog_progressmsg_text);
        sTextView.setText(R.string.dialog_progressmsg_upload);

        return view;
    }
}

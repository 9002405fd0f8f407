/*
 * Shows an untitled storage-error dialog with a single OK button. show removes any earlier
 * instance tagged "StorageErrorDialogFragment" in the same back-stack transaction, shows a new one
 * that can't be cancelled and returns it, so a listener can be attached. Pressing OK reports
 * USER_EVENT_ID_STORAGE_ERROR_OK to that listener, if one is set, and then dismisses the dialog.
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
import android.widget.Button;

import jp.ralnetro.android.snapdance.R;

public class StorageErrorDialogFragment extends DialogFragment {

    public interface OnUserEventListener {
        void onUserEventReceived(int eventId);
    }

    public static final int USER_EVENT_ID_STORAGE_ERROR_OK = 1001;

    /**
     * When no listener is set, OK only dismisses the dialog.
     */
    private OnUserEventListener mListener = null;

    public void setOnUserEventListener(OnUserEventListener listener) {
        mListener = listener;
    }

    private static StorageErrorDialogFragment newInstance() {
        StorageErrorDialogFragment fragment = new StorageErrorDialogFragment();
        return fragment;
    }

    public static StorageErrorDialogFragment show(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Removing an earlier dialog with the same tag keeps only one storage-error dialog on
        // screen.
        Fragment fragment = fragmentManager.findFragmentByTag("StorageErrorDialogFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.addToBackStack(null);

        DialogFragment newFragment = newInstance();
        newFragment.show(fragmentTransaction, "StorageErrorDialogFragment");
        // Together with setCanceledOnTouchOutside(false), this means a back press or an outside
        // tap doesn't close the dialog.
        newFragment.setCancelable(false);

        return (StorageErrorDialogFragment) newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_storageerror, container, false);

        Button button = (Button) v.findViewById(R.id.dialog_storageerror_button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUserEventReceived(USER_EVENT_ID_STORAGE_ERROR_OK);
                }
                dismiss();
            }
        });

        // The title bar is removed, so the dialog shows only the inflated layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }
}

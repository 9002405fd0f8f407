/*
 * Shows an untitled network-error dialog with a single OK button. show replaces any earlier
 * instance tagged "NetworkErrorDialogFragment" in one back-stack transaction and returns the new
 * fragment, so the caller can attach a listener. Pressing OK reports
 * USER_EVENT_ID_NETWORK_ERROR_OK to that listener, if one is set, and then dismisses the dialog.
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

public final class NetworkErrorDialogFragment extends DialogFragment {

    public interface OnUserEventListener {
        void onUserEventReceived(int eventId);
    }

    public static final int USER_EVENT_ID_NETWORK_ERROR_OK = 1001;

    /**
     * When no listener is set, OK only dismisses the dialog; the listener is held only in this
     * instance's field.
     */
    private OnUserEventListener mListener = null;

    public void setOnUserEventListener(OnUserEventListener listener) {
        mListener = listener;
    }

    private static NetworkErrorDialogFragment newInstance() {
        NetworkErrorDialogFragment fragment = new NetworkErrorDialogFragment();
        return fragment;
    }

    public static NetworkErrorDialogFragment show(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Removing an earlier dialog with the same tag in the same transaction keeps just one on
        // screen.
        Fragment fragment = fragmentManager.findFragmentByTag("NetworkErrorDialogFragment");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.addToBackStack(null);

        DialogFragment newFragment = newInstance();
        newFragment.show(fragmentTransaction, "NetworkErrorDialogFragment");
        // With setCancelable(false) here and setCanceledOnTouchOutside(false) in onCreateView, a
        // back press or an outside tap doesn't close the dialog.
        newFragment.setCancelable(false);

        return (NetworkErrorDialogFragment) newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_networkerror, container, false);

        Button button = (Button) v.findViewById(R.id.dialog_networkerror_button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUserEventReceived(USER_EVENT_ID_NETWORK_ERROR_OK);
                }
                dismiss();
            }
        });

        // The title bar is dropped, so the inflated layout is all the dialog shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return v;
    }
}

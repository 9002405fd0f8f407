/*
 * Shows a confirmation dialog for cancelling an SNS post, with a title and message for Facebook or
 * Twitter and a single OK button. show stores the post type in a static field, replaces any
 * earlier instance with the same tag and shows a new one that can't be cancelled. onCreateView
 * then reads that type to pick the texts. Pressing OK reports USER_EVENT_ID_POSTSNS_CANCEL_OK to a
 * listener, if one is set, before dismissing. The fragment's resume, pause and destroy steps call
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
import android.widget.Button;
import android.widget.TextView;

import jp.ralnetro.android.snapdance.R;
import jp.ralnetro.android.snapdance.util.MxEngineUtil;

public final class PostSNSCancelDialogFragment extends DialogFragment {

	public interface OnUserEventListener {
		void onUserEventReceived(int eventId);
	}

	public static final int USER_EVENT_ID_POSTSNS_CANCEL_OK = 1001;
	public static final int SNS_POST_ID_FACEBOOK = 0;
	public static final int SNS_POST_ID_TWITTER	 = 1;

	/**
	 * Static and shared by all instances, so the latest call to show decides the texts of any
	 * dialog whose view is created afterwards.
	 */
	private static int mPostType;

	private OnUserEventListener mListener = null;

	public void setOnUserEventListener(OnUserEventListener listener) {
		mListener = listener;
	}

	private static PostSNSCancelDialogFragment newInstance() {
		PostSNSCancelDialogFragment fragment = new PostSNSCancelDialogFragment();
		return fragment;
	}

	public static PostSNSCancelDialogFragment show(Activity activity,int postType) {

		// Stored before the transaction is committed, so onCreateView already sees the new type.
		mPostType = postType;

		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag("PostSNSCancelDialogFragment");
		if (fragment != null) {
			fragmentTransaction.remove(fragment);
		}

		fragmentTransaction.addToBackStack(null);

		DialogFragment newFragment = newInstance();
		newFragment.show(fragmentTransaction, "PostSNSCancelDialogFragment");
		newFragment.setCancelable(false);

		return (PostSNSCancelDialogFragment) newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_postsns_cancel, container, false);

		// The title and message are set before the button is wired; both depend only on mPostType.
		setCancleDialogTitle(v);
		setCancleDialogMessage(v);

		Button button = (Button) v.findViewById(R.id.dialog_postsns_cancel_button_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onUserEventReceived(USER_EVENT_ID_POSTSNS_CANCEL_OK);
				}
				dismiss();
			}
		});

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		return v;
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

    /**
     * Destruction also calls MxEngineUtil's resume method, once the fragment's own teardown has
     * run.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	MxEngineUtil.matrixEngineViewOnResume();
    }

    /**
     * The two checks are independent; for a type other than 0 (Facebook) or 1 (Twitter), the
     * layout's own title text stays.
     */
    private void setCancleDialogTitle(View view) {

    	TextView text = (TextView) view.findViewById(R.id.dialog_postsns_cancel_title);

        if (mPostType == SNS_POST_ID_FACEBOOK) {
        	text.setText(R.string.dialog_postsns_cancel_fb_title);
        }

        if (mPostType == SNS_POST_ID_TWITTER) {
        	text.setText(R.string.dialog_postsns_cancel_tw_title);
        }
    }

    /**
     * Uses the same type rules as the title, so for an unknown type the layout's default message
     * stays.
     */
    private void setCancleDialogMessage(View view) {

    	TextView text = (TextView) view.findViewById(R.id.dialog_postsns_cancel_message);

        if (mPostType == SNS_POST_ID_FACEBOOK) {
        	text.setText(R.string.dialog_postsns_cancel_fb_message);
        }

        if (mPostType == SNS_POST_ID_TWITTER) {
        	text.setText(R.string.dialog_postsns_cancel_tw_message);
        }
    }
}

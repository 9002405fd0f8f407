package jp.ralnetro.android.snapdance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.EventListener;

//##########################################################################################
//Class Name	:CommonDialog extends DialogFragment implements OnClickListener
//Overview		:共通のダイアログを表示するクラス
//Use			:各種処理の為、ユーザからの操作を受ける場面での確認ダイアログを出す場面で用いる
//##########################################################################################
public class CommonDialog extends DialogFragment implements DialogInterface.OnClickListener {

	// スタティック変数定義
	public static final int DAIALOG_TYPE_INVALID = 0; // 未定義 (ダイアログ未使用時)
	/**
	 * The values 0 to 4 index tdialogTypeStr, so a new type needs its name added at the same
	 * position there.
	 */
	public static final int DAIALOG_TYPE_EXIT = 1; // アプリ終了
	public static final int DAIALOG_TYPE_ERROR = 2; // エラー発生
	public static final int DAIALOG_TYPE_CANCEL = 3;
	public static final int DAIALOG_TYPE_SD_STATE = 4; // 外部ストレージ状態

	// 静的変数定数定義
	private static final String KEY_DAIALOG_TITLE_ID = "titleID";
	private static final String KEY_DAIALOG_MESSAGE_ID = "messageID";
	private static final String KEY_DAIALOG_MESSAGE_STR = "messageStr";
	private static final String KEY_DAIALOG_POSITIVE_ID = "positiveID";
	private static final String KEY_DAIALOG_NEGATIVE_ID = "negativeID";
	private static final String KEY_DAIALOG_TYPE = "dialogType";

	// クラス定数定義
	final static String CLASS_TAG = CommonDialog.class
			.getSimpleName();
	/**
	 * Entry n names the type whose value is n, so this order must follow the constants.
	 */
	public final static String[] tdialogTypeStr = { "DAIALOG_TYPE_INVALID",
			"DAIALOG_TYPE_EXIT", "DAIALOG_TYPE_ERROR", "DAIALOG_TYPE_CANCEL",
			"DAIALOG_TYPE_SD_STATE" };

	// The static members for progress dialog
	static ProgressDialog mProgDialog = null;
	/**
	 * Created when the class loads, so posts run on the looper of whichever thread first loads
	 * CommonDialog.
	 */
	static Handler mHandler = new Handler();

	// ボタン押下時に、どのDialogかを識別する情報と共に通知を受けるリスナ
	interface OnDialogListener extends EventListener {
		void onNegativeClick(int dialogID, int which);

		void onPositiveClick(int dialogID, int which);
	}

	/**
	 * Static, so one listener serves every CommonDialog, and setting a new one replaces the old
	 * one.
	 */
	private static OnDialogListener mListener = null;

	// オーバーライドメソッド
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int id = 0;
		Bundle b = getArguments();

		// getInt returns 0 for a missing key, so 0 means "not set" for every resource ID here.
		id = b.getInt(KEY_DAIALOG_TITLE_ID); // set dialog title if it is set
		if (id != 0) {
			builder.setTitle(getString(id));
		}

		// Set a massage string. If a string is set in message ID, the string is
		// displayed. If not, message
		// string is displayed which was set as parameter in this method.
		id = b.getInt(KEY_DAIALOG_MESSAGE_ID);
		// A message resource ID takes priority over a message string. showCommonDialog stores only
		// one of them.
		if (id != 0) {
			builder.setMessage(getString(id)); // Set a message set in a string
												// object on the XML resource
		} else {
			builder.setMessage(b.getString(KEY_DAIALOG_MESSAGE_STR)); // Set a
																		// string
																		// set
																		// in as
																		// parameter
		}

		// A button appears only when its label ID was stored, so the SD state and error dialogs
		// have no negative button.
		id = b.getInt(KEY_DAIALOG_POSITIVE_ID);
		if (id != 0) {
			builder.setPositiveButton(id, this);
		}

		id = b.getInt(KEY_DAIALOG_NEGATIVE_ID);
		if (id != 0) {
			builder.setNegativeButton(id, this);
		}

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

	/**
	 * Dismisses the dialog after any button, whether or not a listener is set.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Clog.d(CLASS_TAG, "which = " + which);

		// The listener receives the type stored in the arguments, so two open dialogs of the same
		// type cannot be told apart.
		if (mListener != null) { // Is a callback listener is set?
			// Get a kind of the dialog which which is specified from a caller
			int dialogType = getArguments().getInt(KEY_DAIALOG_TYPE);

			// Execute the callback method of the listener(each callee),
			// depending on the pushed button
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				mListener.onNegativeClick(dialogType, which);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				mListener.onPositiveClick(dialogType, which);
				break;
			default:
				// In case of other button. So far, nothing to do.
				break;
			}
		}

		// Dissmiss this dialog
		dismiss();
	}

	// スタティックメソッド群
	public static void setDialogListener(OnDialogListener listener) {
		Clog.d(CLASS_TAG, "" + listener);

		try {
			mListener = listener;
		} catch (ClassCastException e) {
			// The activity dosen't implement the interface, throw exception
			e.printStackTrace();
			throw new ClassCastException(listener.toString()
					+ " must implement OnDialogListener");
		}
	}

	public static void removeDialogListener() {
		Clog.d(CLASS_TAG, "" + mListener);
		mListener = null;
	}

	// Shows the dialog which is customized
	public static void showCommonDialog(FragmentManager fm, int dialogType, String
			message) {
		CommonDialog dialog = new CommonDialog();
		Bundle b = new Bundle();
		b.putInt(KEY_DAIALOG_TYPE, dialogType);

		// Various dialog can be create via this method. In order to use
		// depending on the purpose of use to break down the format of each
		// dialog by a switch statement.
		switch (dialogType) {
		// The message argument is used only in the error branch. EXIT and SD_STATE always use
		// their fixed strings.
		case CommonDialog.DAIALOG_TYPE_EXIT:
			b.putInt(KEY_DAIALOG_TITLE_ID, R.string.dialog_exit_title);
			b.putInt(KEY_DAIALOG_MESSAGE_ID, R.string.dialog_exit_msg);
			b.putInt(KEY_DAIALOG_POSITIVE_ID, R.string.yes);
			b.putInt(KEY_DAIALOG_NEGATIVE_ID, R.string.no);
			break;
		case CommonDialog.DAIALOG_TYPE_SD_STATE:
			b.putInt(KEY_DAIALOG_TITLE_ID, R.string.dialog_sd_state_title);
			b.putInt(KEY_DAIALOG_MESSAGE_ID, R.string.dialog_sd_state_msg);
			b.putInt(KEY_DAIALOG_POSITIVE_ID, R.string.ok);
			break;
		case CommonDialog.DAIALOG_TYPE_ERROR:
		// CANCEL, INVALID and any unknown value fall through to the error layout.
		default:
			b.putInt(KEY_DAIALOG_TITLE_ID, R.string.dialog_error_title);
			// Sets a dialog string specified(enable specification of a string
			// directly the parameter of this method)
			if (message != null) {
				b.putString(KEY_DAIALOG_MESSAGE_STR, message);
			} else {
				b.putInt(KEY_DAIALOG_MESSAGE_ID, R.string.dialog_error_msg);
			}
			b.putInt(KEY_DAIALOG_POSITIVE_ID, R.string.ok);
			break;
		}

		dialog.setArguments(b);
		// Every dialog is added under the same fragment tag, the class name.
		dialog.show(fm, CLASS_TAG); // Show a dialog

	}

	// Display and centering the toast.
	public static void dispToast(Context context, int resId, int duration) {
		// resId must be a string resource because it is resolved here for the log before the toast
		// is made.
		Clog.d(CLASS_TAG, context.getString(resId));

		// Draw toast and display
		Toast toast = Toast.makeText(context, resId, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	// Show a progress dialog and start blocking the user input
	public static void dispProgressDialog(final Context context,
			final int resID) {
		new Thread(new Runnable() {
			public void run() { // ... runs the following process
				mHandler.post(new Runnable() { // Is synchronized with the UI
												// thread
					public void run() { // ... runs the following process

						// Only one progress dialog exists at a time. A call made while one is
						// showing is ignored, including its message.
						if (mProgDialog == null) {
							// Start blocking user input ----->
							Clog.d(CLASS_TAG, "Progress Disp --->");

							mProgDialog = new ProgressDialog(
									context);
							mProgDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);

							if (resID != 0) {
								mProgDialog.setMessage(context
										.getString(resID));
							}

							// The back key cannot close it; only hideProgressDialog does.
							mProgDialog.setCancelable(false);

							// Show progress dialog
							mProgDialog.show();
						}
					}
				});
			}
		}).start(); // ... runs the thread this process
	}

	// Hide progress dilaog and unblocking user input
	public static void hideProgressDialog() {
		new Thread(new Runnable() {
			public void run() { // ... runs the following process

				mHandler.post(new Runnable() { // Is synchronized with the UI
												// thread
					public void run() { // ... runs the following process

						if (mProgDialog != null) {
							// Stop blocking user input <-----
							Clog.d(CLASS_TAG, "<--- Progress Hide");
							mProgDialog.dismiss();
							// Clearing the reference lets the next dispProgressDialog show a new
							// dialog.
							mProgDialog = null;

						}
					}
				});
			}
		}).start(); // ... runs the thread this process
	}
}

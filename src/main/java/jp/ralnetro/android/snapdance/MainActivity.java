/*
 * Launches the app and routes between screens. onCreate sets the shared app context and registers
 * itself as the dialog listener, checks the settings and external storage, and starts
 * MxEngActivity at phase 1 for a result. Each result from that screen picks the next step: restart
 * the engine at a returned phase, ask whether to exit, show the storage or error dialog, or
 * finish. The dialog callbacks close the loop: any positive answer finishes, while No on the exit
 * dialog starts the engine again from phase 1. onDestroy releases the Common resources and the
 * listener that onCreate set.
 */
package jp.ralnetro.android.snapdance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

//##########################################################################################
//Class Name	:MainActivity extends FragmentActivity implements CommonDialog.OnDialogListener
//Overview		:ランチャー。ダンス画面(MxEngActivity)を起動し、その結果で次の画面を決める
//##########################################################################################
public class MainActivity extends FragmentActivity implements CommonDialog.OnDialogListener {

	private static final String CLASS_TAG = MainActivity.class.getSimpleName();

	/**
	 * Phase names for the logs, indexed by the phase IDs 0 to 7 that MxEngActivity and
	 * CameraActivity return.
	 */
	public static final String[] tPhaseIdStr = {
		"PHASE_0",
		"PHASE_1",
		"PHASE_PHOTO_EDIT",
		"PHASE_3",
		"PHASE_TAKE_PHOTO",
		"PHASE_5",
		"PHASE_EXIT",
		"PHASE_FINISH",
	};

	//===========================================================
	// ライフサイクル
	//===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Clog.d(CLASS_TAG, "Call");

		Common.setAppContext(this);
		// From here on, onPositiveClick and onNegativeClick below receive the answers of every
		// dialog shown through CommonDialog.
		CommonDialog.setDialogListener(this);

		// 設定ファイルと外部ストレージの確認
		if (!Common.initCommon() || !Common.getSDcardStatus()) {
			CommonDialog.showCommonDialog(getSupportFragmentManager(), CommonDialog.DAIALOG_TYPE_SD_STATE, null);
		} else if (savedInstanceState == null) {
			// Only runs when savedInstanceState is null. A re-created launcher therefore does not
			// start a second engine screen.
			startMxEngActivity(1, null);
		}
	}

	@Override
	protected void onDestroy() {
		Clog.d(CLASS_TAG, "Call");
		CommonDialog.removeDialogListener();
		Common.relCommonResource();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Clog.d(CLASS_TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);

		// Results of any other request code are ignored.
		if (requestCode != Common.LAUNCH_REQUEST_MXE) {
			return;
		}

		switch (resultCode) {
		case RESULT_OK:
			// A missing intent or a missing extra both count as phase 7, which reaches the default
			// case and finishes. For example, data == null gives phase 7, and finish() is called.
			int phase = (data != null) ? data.getIntExtra(Common.KEY_RETURN_PHASE, 7) : 7;
			Clog.d(CLASS_TAG, "Return phase = " + tPhaseIdStr[phase]);
			switch (phase) {
			case 1:
			case 2:
			case 3:
				// The result intent is passed on so that a restart at phase 2 carries the dancer
				// and photo the engine returned.
				startMxEngActivity(phase, data);
				break;
			case 6:
				CommonDialog.showCommonDialog(getSupportFragmentManager(), CommonDialog.DAIALOG_TYPE_EXIT, null);
				break;
			default:
				finish();
				break;
			}
			break;
		// Code 2 is apart from RESULT_OK (-1) and RESULT_CANCELED (0); CameraActivity ends with it
		// when storage is gone on resume.
		case 2:
			// 外部ストレージ異常
			CommonDialog.showCommonDialog(getSupportFragmentManager(), CommonDialog.DAIALOG_TYPE_SD_STATE, null);
			break;
		default:
			// Any other code lands here, including RESULT_CANCELED, which an activity returns when
			// it never set a result.
			CommonDialog.showCommonDialog(getSupportFragmentManager(), CommonDialog.DAIALOG_TYPE_ERROR, null);
			break;
		}
	}

	//===========================================================
	// ダイアログ
	//===========================================================
	@Override
	public void onPositiveClick(int dialogID, int which) {
		Clog.d(CLASS_TAG, CommonDialog.tdialogTypeStr[dialogID]);
		// EXIT の Yes、エラー・ストレージの OK はアプリ終了
		finish();
	}

	@Override
	public void onNegativeClick(int dialogID, int which) {
		Clog.d(CLASS_TAG, CommonDialog.tdialogTypeStr[dialogID]);
		// EXIT の No はダンス画面の最初から
		if (dialogID == CommonDialog.DAIALOG_TYPE_EXIT) {
			// Starts with no result intent, exactly as the first launch does.
			startMxEngActivity(1, null);
		}
	}

	//===========================================================
	// 画面遷移
	//===========================================================
	/**
	 * Starts the engine screen at the given phase. Phase 2 hands on the dancer and photo the
	 * engine returned, which MxEngActivity reads for that phase only.
	 */
	private void startMxEngActivity(int phase, Intent result) {
		Intent intent = new Intent(this, MxEngActivity.class);
		intent.putExtra(Common.KEY_START_PHASE, phase);
		intent.putExtra(Common.KEY_CONTENT_ID, MxEngActivity.CONTENT_ID_MAIN);
		if (phase == 2 && result != null) {
			// Defaults are used when the engine's result lacks an extra: content param 3 and photo
			// ID 0.
			intent.putExtra(Common.KEY_CONTENT_PARAM, result.getIntExtra(Common.KEY_CONTENT_PARAM, 3));
			intent.putExtra(Common.KEY_PHOTO_ID, result.getIntExtra(Common.KEY_PHOTO_ID, 0));
		}
		// Every start uses LAUNCH_REQUEST_MXE, the only request code onActivityResult acts on.
		startActivityForResult(intent, Common.LAUNCH_REQUEST_MXE);
	}
}

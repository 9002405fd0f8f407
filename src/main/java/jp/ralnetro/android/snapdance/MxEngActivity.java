/*
 * Runs a native scripting engine view that plays a content file from the app's assets, and answers
 * the engine script's numbered requests through the callback methods. onCreate reads the start
 * phase, content ID and cast info from the saved state or the launching intent, then builds the
 * engine view and a hidden web view. The script drives most of the rest: it sets the phase and
 * cast info, asks for paths and flags, pushes images into engine textures, shows a license page
 * and starts a screen capture that is posted to a social network. mPhaseID, mCastInfo and mResult
 * are shared by the lifecycle methods, the engine callbacks and finish(), and finish() turns them
 * into the result intent for the caller. While mIsPostSNS is set, onPause and onResume leave the
 * engine running.
 */
package jp.ralnetro.android.snapdance;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.net_dimension.android_jni.mx.MatrixEngineCallback;
import com.net_dimension.android_jni.mx.MatrixEngineSetting;
import com.net_dimension.android_jni.mx.MatrixEngineView;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ralnetro.android.snapdance.dialog.NetworkErrorDialogFragment;
import jp.ralnetro.android.snapdance.dialog.PostSNSCancelDialogFragment;
import jp.ralnetro.android.snapdance.dialog.ProgressBarDialogFragment;
import jp.ralnetro.android.snapdance.dialog.ProgressMsgDialogFragment;
import jp.ralnetro.android.snapdance.dialog.StorageErrorDialogFragment;
import jp.ralnetro.android.snapdance.util.FileUtil;
import jp.ralnetro.android.snapdance.util.MxEngineUtil;
import jp.ralnetro.android.snapdance.util.NetworkUtil;
import jp.ralnetro.android.snapdance.util.ProgressUtil;
import jp.ralnetro.android.snapdance.util.ScreenShotUtil;
import jp.ralnetro.android.snapdance.util.StorageUtil;

/**
 * Passed as the engine callback in setupMxe, so the embedded* and on*Frame methods below run when
 * the engine script or its renderer calls them.
 */
public class MxEngActivity extends Activity implements MatrixEngineCallback<MatrixEngineView>{

	private static final String CLASS_TAG = MxEngActivity.class.getSimpleName();
	/**
	 * Log tag for the text the script sends with ExCommand_OutputCustomLog.
	 */
	private static final String MXE_TAG = "MxEng-Script";

	/* Content File Name */
	private final String CONTENT_FILE_NAME_1 = "SnapDance.mxra";		/* Dance */
	/**
	 * The files are chosen by mContentID through tContentFilenameStr, and setupMxe places them
	 * under the assets folder.
	 */
	private final String CONTENT_FILE_NAME_2 = "PhotoEdit.mxra";		/* PhotoEdit */

	/* ExCommand IDs shared with the engine script */
	private static final int ExCommand_GetDebugFlag = 0x05000011;		/* for C++ */
	private static final int ExCommand_GetDensity = 0x05000012;			/* for C++ */
	private static final int ExCommand_GetPhaseID = 0x05000014;			/* for C++ */
	private static final int ExCommand_SetPhaseID = 0x05000015;			/* for C++ */
	private static final int ExCommand_GetDancerID = 0x05000016;		/* for C++ */
	private static final int ExCommand_SetCastInfo = 0x05000017;		/* for C++ */
	private static final int ExCommand_GetEditPartsID = 0x05000022;		/* for C++ */
	private static final int ExCommand_GetGuideDisp = 0x05000023;		/* for C++ */
	private static final int ExCommand_PostSNS = 0x05000024;			/* for C++ */
	private static final int ExCommand_SetWebViewDisp = 0x05000025;		/* for C++ */
	private static final int ExCommand_GetScreenshotComp = 0x05000026;	/* for C++ */
	/**
	 * Key code passed to the engine in onBackPressed, so the script handles the back key itself.
	 */
	private final int VK_BACK = 0x08;
	private final int PHASE_INFO_ID = 0;
	private static final int ExCommand_OutputCustomLog = 0x05000013;	/* for C++ */
	private static final int ExCommand_GetDancerFilePath = 0x05000020;	/* for C++ */
	private static final int ExCommand_GetImageReload = 0x05000021;		/* for C++ */
	private final int PHASE_INFO_PHOTO_ID = 1;
	private final int PHASE_INFO_DANCER_ID = 2;

	private static final int ExCommand_DelContentResolver = 0x05000027;	/* for C++ */
	/**
	 * Both start in mCastInfo, and setBitmapToCastImage refuses to upload while either is still
	 * present, so the script must send ExCommand_SetCastInfo before ExCommand_SetCastImage.
	 */
	private final int CAST_TYPE_INVALID = 99;
	private final int CAST_NUM_INVALID = 1000;
	private static final int ExCommand_GetPhotoFilePath = 0x05000019;	/* for C++ */
	/**
	 * Bound for file images when both cast width and height are at least 1, which is the thumbnail
	 * case in setCastImage.
	 */
	private final int PHOTO_LIST_THUMBNAIL_W = 128;
	private final int PHOTO_LIST_THUMBNAIL_H = 128;
	/**
	 * Bound for preset resources that are not head parts.
	 */
	private final int PRESET_DATA_RESOURCE_W = 512;
	private final int PRESET_DATA_RESOURCE_H = 512;
	/**
	 * Bound for file images used as dancer textures, where cast width or height is below 1.
	 */
	private final int LOAD_DATE_PHOTO_W = 1024;
	private final int LOAD_DATE_PHOTO_H = 1024;

	private static final int ExCommand_SetCastImage = 0x05000018;		/* for C++ */
	private static final int ExCommand_GetBgmState = 0x05000028;		/* for C++ */
	private static final int ExCommand_GetDancerItemID = 0x05000029;		/* for C++ */
	/**
	 * Indexes into mCastInfo. ExCommand_SetCastInfo replaces the whole array, so these positions
	 * must match the order in which the script sends its values.
	 */
	private final int CAST_INFO_CAST_TYPE   = 0;
	private final int CAST_INFO_CAST_NUM    = 1;
	private final int CAST_INFO_CAST_WIDTH  = 2;
	private final int CAST_INFO_CAST_HEIGHT = 3;
	private final int CAST_INFO_MODEL_NUM   = 4;
	private final int CAST_INFO_PARTS_TYPE  = 5;
	private final int CAST_INFO_PHOTO_ID    = 6;
	/**
	 * Values the script sends with ExCommand_PostSNS; executePostSNS passes them on as the post
	 * type.
	 */
	private final int SNS_TYPE_FACEBOOK = 0;
	private final int SNS_TYPE_TWITTER  = 1;
	/* Web View */
	private final int WEB_VIEW_TYPE_OSL_DISP = 0;
	/**
	 * Values the script sends with ExCommand_SetWebViewDisp.
	 */
	private final int WEB_VIEW_TYPE_HIDE     = 1;
	/**
	 * Loaded into the hidden web view when the script asks for the license page.
	 */
	private final String WEB_VIEW_OSL_URL       = "file:///android_asset/html/osslicense.html";

	/* Content Filename */
	/* 0:Dance */
	/* 1:PhotoEdit */
	private final String[] tContentFilenameStr =
	{
		CONTENT_FILE_NAME_1,
		CONTENT_FILE_NAME_2,
	};

	/* Control variable */
	private boolean mIsDebug = false;

	/* Device information */
	private DisplayMetrics mDispMetrics = null;
	/**
	 * Stored landscape, with the longer side as the width, in onCreate. onSurfaceChanged later
	 * overwrites both with the surface size. Being static, they are shared by all instances of the
	 * activity.
	 */
	private static int mWidth;
	private static int mHeight;
	/**
	 * Compared with the 16:9 constant in setupMxe to decide whether the engine view needs vertical
	 * padding.
	 */
	private float mDispRatio    = 0;
	/**
	 * Top margin in pixels that centres the engine view vertically. When it is 0, setWebViewDisp
	 * leaves the layout parameters alone.
	 */
	private int mOffset         = 0;

	/* Display Engine */
	private MatrixEngineView mMxe;

	/* Control variable */
	private boolean mIsStarted = false;

	/**
	 * Index of the dance content in tContentFilenameStr. It is the only content that forwards the
	 * back key and gets a web view.
	 */
	public static final int CONTENT_ID_MAIN = 0;

	/* Argument */
	private int mResult = RESULT_OK;
	/**
	 * Phase 7 is the fallback that finish() and onActivityResult report when no other phase
	 * applies.
	 */
	private int mPhaseID = 7;
	private int mContentID = MxEngActivity.CONTENT_ID_MAIN;

	/* Cast info */
	/* Photo ID / Guide Dance         : 0           */
	/* Photo ID / Guide AKB48         : 1           */
	/* Photo ID / Photo Edit          : 2 - MAX     */
	/* Cast type                      : CAST_TYPE_* */
	/* Cast number                    : 0 - MAX     */
	/* Cast width / photo height      : 1 - MAX     */
	/* Cast height / photo height     : 1 - MAX     */
	/* Dancer id                      : 0 - MAX     */
	/* Parts type                     : PARTS_*     */
	private boolean mIsImageReload = false;
	/**
	 * Starts with the invalid cast type and number, dancer 3 and photo ID 0. The script replaces
	 * the whole array, and the values at the model and photo positions are saved in
	 * onSaveInstanceState and returned by finish().
	 */
	private int mCastInfo[] = {CAST_TYPE_INVALID, CAST_NUM_INVALID, 0,
									0, 3, 0, 0};

	/* Web View */
	private WebView mWebview = null;

	/* Screen Shot */
	private ScreenShotUtil mScreenShotUtil = null;

	/**
	 * Set when a post starts in executePostSNS and cleared by resultPostSNS or cancelPostSNS.
	 */
	private boolean mIsPostSNS = false;

	/**
	 * The loading dialog is shown first and stays up until onExitDrawFrame hides it after the
	 * first drawn frame. If common init fails, the method returns at once with result 1, and
	 * finish() reports phase 7.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		/* Loading Dialog */
		CommonDialog.dispProgressDialog(this, R.string.progress_loading_msg);

		mIsDebug = Common.isDebuggable();

		/* Common init */
		if(!Common.initCommon()) {
			mResult = 1;
			finish();
			return;
		}

		/* Get Display Metrics */
		mDispMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDispMetrics);
		Clog.d(CLASS_TAG, "DisplayMetrics widthPixels = " + mDispMetrics.widthPixels
				+ ", heightPixels = " + mDispMetrics.heightPixels);
		// Puts the longer side in mWidth. For example, a portrait 1080x1920 display gives mWidth
		// 1920 and mHeight 1080, which matches the landscape orientation that setParamEachContent
		// forces.
		if(mDispMetrics.widthPixels < mDispMetrics.heightPixels) {
			mWidth  = mDispMetrics.heightPixels;
			mHeight = mDispMetrics.widthPixels;
		} else {
			mWidth  = mDispMetrics.widthPixels;
			mHeight = mDispMetrics.heightPixels;
		}

		/* Set displayRatio */
		mDispRatio = Common.getAspectRatio(mWidth, mHeight);

		/* Initialize MatrixEngine */
		if(mMxe == null) {
			// These window calls must come before setupMxe adds content, because Android rejects
			// requestWindowFeature after setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);						/* Hide title bar */
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	/* Allow full screen */
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		/* Hide battery level */

			/* Get argument */
			if(icicle != null) {
				/* Create by re-created */
				mPhaseID = icicle.getInt(Common.KEY_START_PHASE, 1);
				mContentID = icicle.getInt(Common.KEY_CONTENT_ID, MxEngActivity.CONTENT_ID_MAIN);
				mCastInfo[CAST_INFO_MODEL_NUM] = icicle.getInt(Common.KEY_CONTENT_PARAM, 3);
				mCastInfo[CAST_INFO_PHOTO_ID]  = icicle.getInt(Common.KEY_PHOTO_ID, 0);
			} else {
				/* Create by started */
				Intent intent = getIntent();
				mPhaseID = intent.getIntExtra(Common.KEY_START_PHASE, 1);
				mContentID = intent.getIntExtra(Common.KEY_CONTENT_ID, MxEngActivity.CONTENT_ID_MAIN);
				switch(mPhaseID) {
					case 2:
						mCastInfo[CAST_INFO_MODEL_NUM] = intent.getIntExtra(Common.KEY_CONTENT_PARAM, 3);
						mCastInfo[CAST_INFO_PHOTO_ID]  = intent.getIntExtra(Common.KEY_PHOTO_ID, 0);
						break;
				}
			}
			Clog.d(CLASS_TAG, "Content  = " + tContentFilenameStr[mContentID]);
			Clog.d(CLASS_TAG, "DancerID = " + Common.tDancerIdStr[mCastInfo[CAST_INFO_MODEL_NUM]]);
			Clog.d(CLASS_TAG, "PhotoID  = " + mCastInfo[CAST_INFO_PHOTO_ID]);

			/* MxEng setup */
			setupMxe();
			/* Set param each content */
			setParamEachContent();
		} else {
			Clog.d(CLASS_TAG, "Already created!!!");
		}

		// The screen-capture helper gets the landscape size computed above.
		mScreenShotUtil = ScreenShotUtil.getInstance();
		mScreenShotUtil.initScreenShotUtil(this, mWidth, mHeight);
		ProgressUtil.initProgressUtil();
	}

	/**
	 * If external storage is gone, the activity finishes with result 2 and finish() maps the
	 * current phase. Otherwise the engine is resumed and the loading dialog is shown again unless
	 * a post is in progress, mirroring onPause.
	 */
	protected void onResume() {
		super.onResume();
		/* External Storage Recheck */
		Common.checkSDcardStatus(false);
		if(!Common.getSDcardStatus()) {
			mResult = 2;
			finish();
		} else if(!mIsPostSNS){
			/* MxE Resume */
			MxEngineUtil.matrixEngineViewOnResume();
			/* Loading Dialog */
			CommonDialog.dispProgressDialog(this, R.string.progress_loading_msg);
		}
	}

	/**
	 * Pausing is skipped during a post. If a capture is still running when the activity leaves the
	 * screen, the capture is cancelled and the cancel dialog is offered.
	 */
	protected void onPause() {
		if(!mIsPostSNS) {
			/* MxE Pause */
			MxEngineUtil.matrixEngineViewOnPause();
			/* Loading Dialog */
			CommonDialog.hideProgressDialog();
		}

		// Leaving during capture cancels the capture and shows the cancel dialog.
		if(mScreenShotUtil != null && mScreenShotUtil.isCapturing() == true) {
			mScreenShotUtil.executePostSNS(ScreenShotUtil.READ_GLPIXELS_ID_CANCEL);
			showPostSNSCancelDialog();
		}

		super.onPause();
	}

	/**
	 * Drops the web view and engine view before the superclass tears the activity down.
	 */
	protected void onDestroy() {
		/* MxE Release */
		relViewResource();
		/* Loading Dialog */
		CommonDialog.hideProgressDialog();
		super.onDestroy();
	}

	/**
	 * Writes the same four keys that onCreate reads back from the icicle.
	 */
	public void onSaveInstanceState(Bundle holdingState) {
		/*
		 * call superclass to save any view hierarchy.
		 */
		super.onSaveInstanceState(holdingState);

		/*
		 * Save phase, content and cast info
		 */
		holdingState.putInt(Common.KEY_START_PHASE, mPhaseID);
		holdingState.putInt(Common.KEY_CONTENT_ID, mContentID);
		holdingState.putInt(Common.KEY_CONTENT_PARAM, mCastInfo[CAST_INFO_MODEL_NUM]);
		holdingState.putInt(Common.KEY_PHOTO_ID, mCastInfo[CAST_INFO_PHOTO_ID]);
	}

	public void onRestoreInstanceState (Bundle restoreState) {
		super.onRestoreInstanceState(restoreState);
	}

	/**
	 * Does not call the superclass, so back never closes the activity directly. For the main
	 * content the key goes to the engine and the script decides what to do. Before setupMxe
	 * completes, or after finish(), back is ignored.
	 */
	public void onBackPressed() {
		Clog.d(CLASS_TAG, "ContentID = " + tContentFilenameStr[mContentID]);
		if(mIsStarted) {
			switch(mContentID) {
			case CONTENT_ID_MAIN:
				mMxe.eventKeyDown(VK_BACK, 0);
				break;
			default:
				break;
			}
		} else {
			Clog.d(CLASS_TAG, "Not Started!!!");
		}
	}

	/**
	 * Handles returns from the camera activity and from social posts. Any request code that is not
	 * listed forces result 1 and closes the activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// LAUNCH_REQUEST_PHOTO matches startPhoto; the SNS codes return early without touching
		// phase or result.
		final int SNS_TYPE_FACEBOOK = 2001;
		final int SNS_TYPE_TWITTER  = 2002;

		boolean appFinish = false;

		String requestStr = "";
		Clog.d(CLASS_TAG, "resultCode = " + resultCode);
		switch (requestCode) {
		case Common.LAUNCH_REQUEST_PHOTO:
			requestStr = "LAUNCH_REQUEST_PHOTO";
			break;
		case SNS_TYPE_FACEBOOK:
			resultPostSNS();
			return;
		case SNS_TYPE_TWITTER:
			resultPostSNS();
			return;
		default:
			requestStr = "LAUNCH_REQUEST_INVALID";
			resultCode = 1;
			appFinish = true;
			break;
		}
		Clog.d(CLASS_TAG, "requestCode = " + requestStr);

		/* Override */
		super.onActivityResult(requestCode, resultCode, intent);

		/* Get return phase */
		if(resultCode == RESULT_OK) {
			mPhaseID = intent.getIntExtra(Common.KEY_RETURN_PHASE, 7);
		} else {
			mPhaseID = 7;
		}
		mResult = resultCode;

		// Phase 2 stays in the activity and reloads, phase 6 closes it, and any other phase
		// becomes 7 and closes it. For example, phase 2 with KEY_PHOTO_UPDATE true stores each
		// non-null path by part type for the current dancer, then saves the settings once.
		switch(mPhaseID) {
		case 2:
			/* Loading Dialog */
			CommonDialog.dispProgressDialog(this, R.string.progress_loading_msg);
			/* Photo update flag */
			if(intent.getBooleanExtra(Common.KEY_PHOTO_UPDATE, false))
			{
				Clog.d(CLASS_TAG, "Photo updated");
				String[] tFilePathStr = intent.getStringArrayExtra(Common.KEY_FILE_PATH);
				if(tFilePathStr != null)
				{
					// Assumes the returned array has at least PARTS_TYPE_MAX_NUM entries.
					for(int type = 0; type < Common.PARTS_TYPE_MAX_NUM; type++)
					{
						if(tFilePathStr[type] != null) {
							Common.setDancerFilePath(mCastInfo[CAST_INFO_MODEL_NUM], type, tFilePathStr[type]);
						}
					}
					Common.saveSettingData();
				}
			}
			break;
		case 6:
			appFinish = true;
			break;
		default:
			mPhaseID = 7;
			appFinish = true;
			break;
		}

		Clog.d(CLASS_TAG, "Return phase = " + MainActivity.tPhaseIdStr[mPhaseID]);
		if(appFinish) {
			finish();
		}
	}

	/**
	 * Every exit path ends here, including engine callbacks and error handlers, so this method
	 * builds the result. Phases 1, 3 and 6 are returned unchanged. Phase 4 is reported as 2.
	 * Phases 2 and 4 also carry the dancer and photo ID. Any other phase becomes 7. For example,
	 * the script setting phase 5 triggers finish(), which returns phase 7.
	 */
	public void finish() {
		Intent intent = new Intent();

		switch(mContentID) {
		case CONTENT_ID_MAIN:
			switch(mPhaseID) {
			case 1:
			case 3:
			case 6:
				break;
			case 4:
				mPhaseID = 2;
				/* fall through: return cast info as well */
			case 2:
				intent.putExtra(Common.KEY_CONTENT_PARAM, mCastInfo[CAST_INFO_MODEL_NUM]);
				intent.putExtra(Common.KEY_PHOTO_ID, mCastInfo[CAST_INFO_PHOTO_ID]);
				break;
			default:
				mPhaseID = 7;
				break;
			}
			break;
		default:
			mPhaseID = 7;
			mResult = 1;
			break;
		}
		intent.putExtra(Common.KEY_RETURN_PHASE, mPhaseID);
		setResult(mResult, intent);

		Clog.d(CLASS_TAG, "<------- " + this.getString(R.string.app_name) +
				" " + CLASS_TAG + " Finish -------");

		super.finish();
		// Clearing these after super.finish stops onBackPressed from forwarding keys, and makes
		// onPause and onExitDrawFrame skip the capture checks.
		mIsStarted = false;
		mScreenShotUtil = null;
	}

	/**
	 * relViewResource runs first so that any earlier engine view and web view are dropped before
	 * the new view is built. The text mode is set only in debug builds.
	 */
	private void setupMxe() {
		/* MxE already create check */
		relViewResource();

		/* MatrixEngine setting */
		MatrixEngineSetting setting = new MatrixEngineSetting();
		// For content 0 this gives "/assets/SnapDance.mxra", since File.separator is "/" on
		// Android.
		setting.filename = File.separator + "assets" + File.separator + tContentFilenameStr[mContentID];
		setting.callback = this;
		setting.scalingMode = 1;
		setting.maxMultiTouch = 2;
		if(mIsDebug) {
			setting.textMode = 1;
		}
		setting.textureRestoreMode = 2;

		/* MatrixEngine create */
		mMxe = new MatrixEngineView(this, setting);
		mMxe.setDebug(mIsDebug);

		/* Padding Area (screens other than 16:9) */
		if (mDispRatio != Common.MXE_ASPECT_RATIO_16_9) {
			FrameLayout frameLayout = new FrameLayout(getApplicationContext());
			setContentView(frameLayout);

			LinearLayout.LayoutParams paramTextureView = new LinearLayout.LayoutParams(
																ViewGroup.LayoutParams.MATCH_PARENT, mHeight);

			// This is the content height scaled to the screen width. If it is shorter than the
			// screen, half the difference becomes the top margin. For instance, if the content
			// constants were 16:9, a 1280x960 screen would give dispHeight 720 and mOffset 120. A
			// taller content height leaves the offset at 0.
			int dispHeight = Math.round((mWidth * Common.MXE_CONTENT_HEIGHT) / Common.MXE_CONTENT_WIDTH);
			mOffset = 0;
			if(dispHeight < mHeight) {
				mOffset = Math.round((mHeight - dispHeight) / 2);
			}
			Clog.d(CLASS_TAG, "setMargins dispHeight = " + dispHeight + ", offset = " + mOffset);
			paramTextureView.setMargins(0, mOffset, 0, 0);
			mMxe.setLayoutParams(paramTextureView);

			// The wrapper is a LinearLayout because the margins are set through
			// LinearLayout.LayoutParams, which take effect inside a LinearLayout parent.
			LinearLayout lp = new LinearLayout(getApplicationContext());
			lp.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			lp.addView(mMxe);
			addContentView(lp,
					new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			/* MatrixEngine show */
			setContentView(mMxe);
		}

		/* Set MxE */
		MxEngineUtil.initMxEngingUtil(mMxe);
		// Enables back-key forwarding in onBackPressed.
		mIsStarted = true;
	}

	/**
	 * Releases the engine view and the web view it holds.
	 */
	private void relViewResource() {
		// The web view was added inside mMxe by setParamEachContent. Both references are nulled so
		// that setupMxe and setParamEachContent create fresh views.
		if(mWebview != null) {
			mWebview.destroy();
			mWebview = null;
		}
		if(mMxe != null) {
			mMxe.removeAllViews();
			mMxe = null;
		}
	}

	/**
	 * Every content is locked to landscape. Only the main content gets the web view, which starts
	 * invisible until setWebViewDisp shows it.
	 */
	private void setParamEachContent() {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		switch(mContentID) {
		case CONTENT_ID_MAIN:
			if(mWebview == null) {
				/* Set Web View */
				mWebview = new WebView(this.getApplicationContext());
				mWebview.setVisibility(WebView.INVISIBLE);
				mMxe.addView(mWebview);
			}
			break;
		default:
			break;
		}

		setRequestedOrientation(orientation);
	}

	/**
	 * Returns true at once, before the change is made. The view work is posted to the UI thread
	 * from a new thread. Showing the license removes the top margin so the engine view, and the
	 * web view inside it, start at the top of the screen. Hiding it puts mOffset back. Unknown
	 * types change nothing but still return true.
	 */
	private boolean setWebViewDisp(int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MxEngActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LinearLayout.LayoutParams paramTextureView = null;
						if(mOffset != 0) {
							paramTextureView = (LinearLayout.LayoutParams)mMxe.getLayoutParams();
						}
						switch(type) {
						case WEB_VIEW_TYPE_OSL_DISP:
							/* OSS License URL set */
							Clog.d(CLASS_TAG, "setWebViewDisp loadUrl = " + WEB_VIEW_OSL_URL);
							if(paramTextureView != null) {
								/* setMargins ( left,top,right,bottom ) */
								Clog.d(CLASS_TAG, "setMargins mOffset = " + 0);
								paramTextureView.setMargins(0, 0, 0, 0);
								mMxe.setLayoutParams(paramTextureView);
							}
							mWebview.loadUrl(WEB_VIEW_OSL_URL);
							mWebview.setVisibility(WebView.VISIBLE);
							break;
						case WEB_VIEW_TYPE_HIDE:
							Clog.d(CLASS_TAG, "setWebViewDisp invisible");
							mWebview.setVisibility(WebView.INVISIBLE);
							if(paramTextureView != null) {
								/* setMargins ( left,top,right,bottom ) */
								Clog.d(CLASS_TAG, "setMargins mOffset = " + mOffset);
								paramTextureView.setMargins(0, mOffset, 0, 0);
								mMxe.setLayoutParams(paramTextureView);
							}
							break;
						default:
							break;
						}
					}
				});
			}
		}).start();

		return true;
	}

	/**
	 * The camera's result comes back in onActivityResult under LAUNCH_REQUEST_PHOTO. If the launch
	 * fails, the activity closes with result 1.
	 */
	private void startPhoto(int camPhase) {
		try {
			Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
			intent.putExtra(Common.KEY_CAMERA_PHASE, camPhase);
			/* Set Cast Info */
			intent.putExtra(Common.KEY_PHOTO_ID, mCastInfo[CAST_INFO_PHOTO_ID]);
			startActivityForResult(intent, Common.LAUNCH_REQUEST_PHOTO);
		} catch(Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
			mResult = 1;
			finish();
		}
	}

	/**
	 * An empty path loads a preset; any other path decodes that file. Presets exist only for cast
	 * type 1, so other types leave the bitmap null and the method returns false. A cast width and
	 * height of at least 1 marks a thumbnail, which is uploaded but not saved. In the other case,
	 * once the upload succeeds, the path (empty for a preset) and the preset ID are stored for the
	 * dancer. Any exception closes the activity with result 1.
	 */
	private boolean setCastImage(String filePath) {
		boolean ret = false;
		int photoID = mCastInfo[CAST_INFO_PHOTO_ID];
		int presetID = -1;

		Bitmap srcBmp = null;
		try {
			if(filePath.isEmpty()) {
				/* Load Preset image */
				Clog.d(CLASS_TAG, "Load preset");
				switch(mCastInfo[CAST_INFO_CAST_TYPE]) {
				case 1:
					if(mCastInfo[CAST_INFO_CAST_WIDTH] >= 1 &&
						mCastInfo[CAST_INFO_CAST_HEIGHT] >= 1) {
							/* Guide images  */
							srcBmp = BitmapFactory.decodeResource(getResources(),
																		R.drawable.thumbnail);
						} else {
							// A negative photo ID uses the dancer's default preset. Otherwise the
							// photo ID indexes tPreTextureID; for example, the default photo ID 0
							// uses entry 0.
							if(photoID < 0) {
								/* Default Texture ID */
								presetID = Common.getPresetTextureID(mCastInfo[CAST_INFO_MODEL_NUM]);
							} else {
								/* Use Texture ID */
								presetID = Common.tPreTextureID[photoID];
							}
							/* Load preset data */
							int partsID = mCastInfo[CAST_INFO_PARTS_TYPE];
							int resourceID = Common.getPresetDataResourceID(presetID, partsID);
							// Head parts are decoded at their full resource size. Other parts are
							// resized within the 512x512 bound.
							if((partsID == Common.PARTS_TYPE_HEAD_F) ||
								(partsID == Common.PARTS_TYPE_HEAD_B)) {
								/* Load without scaling */
								srcBmp = BitmapFactory.decodeResource(getResources(), resourceID);
							} else {
								/* Load resource image set memory saving */
								srcBmp = Common.getResizeBitmapFromResID(Common.SCALE_FIT_POWER_OF_2_TOP_MATCH, getResources(), resourceID,
										PRESET_DATA_RESOURCE_W,
										PRESET_DATA_RESOURCE_H);
							}
						}
					break;
				default:
					break;
				}
			} else {
				/* Load set image */
				Clog.d(CLASS_TAG, "Load photo = " + filePath);
				if(mCastInfo[CAST_INFO_CAST_WIDTH] >= 1 &&
					mCastInfo[CAST_INFO_CAST_HEIGHT] >= 1) {
					/* Resize */
					srcBmp = Common.getResizeBitmapFromPath(Common.SCALE_FIT_POWER_OF_2_CENTER, filePath,
							PHOTO_LIST_THUMBNAIL_W, PHOTO_LIST_THUMBNAIL_H);
				} else {
					srcBmp = Common.getResizeBitmapFromPath(Common.SCALE_FIT_POWER_OF_2_TOP_MATCH, filePath,
							LOAD_DATE_PHOTO_W, LOAD_DATE_PHOTO_H);
				}
			}

			if(srcBmp != null) {
				ret = setBitmapToCastImage(srcBmp);
				/* Bitmap is sucess, and use edit texture */
				if(ret) {
					// Only dancer textures, not thumbnails, are remembered. The setting file is
					// written once, after both values are set.
					if((mCastInfo[CAST_INFO_CAST_WIDTH] < 1 ||
						mCastInfo[CAST_INFO_CAST_HEIGHT] < 1)) {
						Common.setDancerFilePath(mCastInfo[CAST_INFO_MODEL_NUM],
								mCastInfo[CAST_INFO_PARTS_TYPE],
								filePath);
						/* Preset Texture ID */
						if(presetID > -1) {
							Common.setPresetTextureID(mCastInfo[CAST_INFO_MODEL_NUM], presetID);
						}
						/* Save path(Setting data file) */
						Common.saveSettingData();
					}
				}
			}
		} catch(Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
			mResult = 1;
			finish();
		}
		return ret;
	}

	/**
	 * Uploads the bitmap into the engine texture chosen by cast type and cast number, using the
	 * engine's current GL context. The bitmap is recycled after the upload, so callers must not
	 * use it again; on the early-return paths it is not recycled. The method returns true only
	 * when the upload raises no GL error.
	 */
	private boolean setBitmapToCastImage(Bitmap srcBmp) {
		boolean ret = false;

		if(srcBmp == null) return false;

		int srcW = srcBmp.getWidth();
		int srcH = srcBmp.getHeight();
		Clog.d(CLASS_TAG, "Bitmap Width = " + srcW + ", Height = " + srcH);
		if(srcW == 0 || srcH == 0) return false;

		int err;
		GL10 gl= mMxe.getCurrentGL();

		switch(mCastInfo[CAST_INFO_CAST_TYPE]) {
		case CAST_TYPE_INVALID:
			Clog.e(CLASS_TAG, "CastType Invalid Value");
			break;
		default:
			if(mCastInfo[CAST_INFO_CAST_NUM] == CAST_NUM_INVALID) {
				Clog.e(CLASS_TAG, "CastIndex Invalid Value");
			} else {
				/* Get texture ID */
				int texid = mMxe.getTextureId(mCastInfo[CAST_INFO_CAST_TYPE],
						mCastInfo[CAST_INFO_CAST_NUM]);
				// A texture ID of 0 means the engine has no texture for this cast.
				if(texid == 0) {
					Clog.e(CLASS_TAG, "texid Invalid Value");
				} else {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texid);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, srcBmp, 0);
					srcBmp.recycle();
					err = gl.glGetError();
					if(err != GL10.GL_NO_ERROR) {
						Clog.e(CLASS_TAG, "GL error = " + err);
					} else {
						ret = true;
					}
				}
			}
			break;
		}
		return ret;
	}

	/**
	 * Photo IDs of 1 and above map to a file in the dancer image directory, named after the
	 * current part type and ending in ".jpg". Lower IDs give null, and embeddedGetString then
	 * reports false.
	 */
	private String getPhotoFilePath() {
		String filePath = null;
		if(mCastInfo[CAST_INFO_PHOTO_ID] >= 1) {
			filePath =
					Common.getDataDirPath(Common.DIR_TYPE_DANCER_IMAGE, mCastInfo[CAST_INFO_PHOTO_ID])
					+ File.separator
					+ this.getString(Common.tPartsNameID[mCastInfo[CAST_INFO_PARTS_TYPE]]) + ".jpg";
		}

		return filePath;
	}

	/**
	 * Removes MediaStore image rows whose DATA column matches the given path. Failures are only
	 * logged, so the engine script is never told about them.
	 */
	private void deleteContentResolver(String[] bgmUpdatePathStr) {
		Clog.d(CLASS_TAG, "Call");
		try {
			ContentResolver cr = this.getContentResolver();
			String where = MediaStore.Images.Media.DATA + "=?";
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where , bgmUpdatePathStr);
		} catch(Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
		}
		Clog.d(CLASS_TAG, "paths.length = " + bgmUpdatePathStr.length);
	}

	/**
	 * Looks up the item ID for the current dancer and always reports success.
	 */
	private boolean exCommand_GetDancerItemID(int[] value) {
		boolean ret = true;
		value[0] = Common.getDancerItemID(getDancerID());
		return ret;
	}

	private int getDancerID() {
		return mCastInfo[CAST_INFO_MODEL_NUM];
	}

	/**************************
	 *      Callback          *
	 **************************/
	/* MxE Exit */
	public void contentsFinished(MatrixEngineView mMxe, int err) {
		Clog.e(CLASS_TAG, "err = " + err);
		mResult = 1;
		finish();
	}

	/**
	 * Returns 0 for every command; none of the byte-string, float-array or int-array requests in
	 * these stubs are answered.
	 */
	public int embeddedGetByteString(MatrixEngineView p, int command, byte[] value) {
		return 0;
	}

	/**
	 * Only the display density is supplied. Other commands return false and leave value untouched.
	 */
	public boolean embeddedGetFloat(MatrixEngineView p, int command, float[] value) {
		boolean ret = false;
		switch (command) {
		case ExCommand_GetDensity:
			value[0] = mDispMetrics.density;
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	public int embeddedSetFloatArray(MatrixEngineView p, int command, float[] values) {
		return 0;
	}

	public int embeddedGetFloatArray(MatrixEngineView mMxe, int command, float[] values){
		return 0;
	}

	public int embeddedGetIntArray(MatrixEngineView mMxe, int command, int[] values){
		return 0;
	}

	/**
	 * For phase, dancer and item ID, the answer is written to value[0]. For the flag commands, the
	 * returned boolean itself is the answer. The image-reload flag reads true once after each
	 * onSurfaceChanged. The guide flag reads true once ever, because the first true clears and
	 * saves it.
	 */
	public boolean embeddedGetState(MatrixEngineView p, int command, int[] value) {
		boolean ret = false;
		switch (command) {
		case ExCommand_GetPhaseID:
			value[0] = mPhaseID;
			ret = true;
			break;
		case ExCommand_GetDebugFlag:
			ret = mIsDebug;
			break;
		case ExCommand_GetDancerID:
			value[0] = mCastInfo[CAST_INFO_MODEL_NUM];
			ret = true;
			break;
		case ExCommand_GetDancerItemID:
			ret = exCommand_GetDancerItemID(value);
			break;
		case ExCommand_GetImageReload:
			ret = mIsImageReload;
			mIsImageReload = false;
			break;
		case ExCommand_GetBgmState:
			ret = false;
			break;
		case ExCommand_GetGuideDisp:
			ret = Common.getGuideDispFlag(Common.DATA_TAG_GUIDE_DANCE);
			if(ret) {
				Common.setGuideDispFlag(Common.DATA_TAG_GUIDE_DANCE, false);
				Common.saveSettingData();
			}
			break;
		case ExCommand_GetScreenshotComp :
			ret = mScreenShotUtil.isScreenShotComplited();
			break;
		default:
			break;
		}
		return ret;
	}

	public boolean embeddedSetFloat(MatrixEngineView p, int command, float value) {
		return false;
	}

	/**
	 * ExCommand_SetCastInfo stores a copy of the array, which must hold at least seven entries
	 * since indexes up to 6 are read. For ExCommand_SetPhaseID, phases 1 to 3 are only recorded,
	 * phase 4 also opens the camera, and any other phase closes the activity. For example, {4, 5,
	 * 2} sets photo ID 5 and dancer 2, then starts the camera.
	 */
	public int embeddedSetIntArray(MatrixEngineView p, int command, int[] value) {
		int size = 0;
		switch (command) {
		case ExCommand_SetCastInfo:
			mCastInfo = value.clone();
			size = mCastInfo.length;
			break;
		case ExCommand_SetPhaseID:
			mPhaseID = value[0];
			switch(mPhaseID) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
				/* Take photo */
				mCastInfo[CAST_INFO_PHOTO_ID]  = value[1];
				mCastInfo[CAST_INFO_MODEL_NUM] = value[2];
				startPhoto(Common.PHASE_CAMERA_SELECT);
				break;
			default:
				finish();
				break;
			}
			size = value.length;
			break;
		default:
			break;
		}
		return size;
	}

	/**
	 * ExCommand_PostSNS returns true even for a post type that is not recognised; only types 0 and
	 * 1 start a post.
	 */
	public boolean embeddedSetState(MatrixEngineView p, int command, int value) {
		boolean ret = false;
		switch (command) {
		case ExCommand_SetWebViewDisp:
			ret = setWebViewDisp(value);
			break;
		case ExCommand_PostSNS:
			switch(value) {
			case SNS_TYPE_FACEBOOK:
				executePostSNS(SNS_TYPE_FACEBOOK);
				break;
			case SNS_TYPE_TWITTER:
				executePostSNS(SNS_TYPE_TWITTER);
				break;
			default:
				break;
			}
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * The bytes are decoded with the platform default charset. ExCommand_SetCastImage with an
	 * empty string selects the preset path in setCastImage.
	 */
	public boolean embeddedSetString(MatrixEngineView p, int command, byte[] byteStr) {
		String str = new String(byteStr);
		boolean ret = false;

		switch (command) {
		case ExCommand_OutputCustomLog:
			Clog.d(MXE_TAG, str);
			ret = true;
			break;
		case ExCommand_SetCastImage:
			ret = setCastImage(str);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * The path goes back to the engine in byteStr[0]. A null path leaves the array untouched and
	 * returns false.
	 */
	public boolean embeddedGetString(MatrixEngineView p, int command, byte[][] byteStr) {
		String filePath = null;

		boolean ret = false;

		switch (command) {
		case ExCommand_GetDancerFilePath:
			filePath = Common.getDancerFilePath(
					mCastInfo[CAST_INFO_MODEL_NUM],
					mCastInfo[CAST_INFO_PARTS_TYPE]);
			break;
		case ExCommand_GetPhotoFilePath:
			filePath = getPhotoFilePath();
			break;
		default:
			break;
		}

		if(filePath != null)
		{
			byteStr[0] = filePath.getBytes();
			ret = true;
		}

	  return ret;
	}

	/**
	 * Null entries stay null in the converted array. The count of non-null entries is returned,
	 * and the command runs only when at least one entry is present.
	 */
	public int embeddedSetStringArray(MatrixEngineView p, int command, byte[][] bgmUpdatePathByteStr) {
		/* 0:File path */
		int size = 0;
		/* Convert the byte strings to a string array */
		String[] bgmUpdatePathStr = new String[bgmUpdatePathByteStr.length];
		for(int type = 0; type < bgmUpdatePathByteStr.length; type++)	{
			if(bgmUpdatePathByteStr[type] != null) {
				bgmUpdatePathStr[type] = new String(bgmUpdatePathByteStr[type]);
				size++;
			}
		}

		if(size != 0) {
			switch(command) {
			case ExCommand_DelContentResolver:
				deleteContentResolver(bgmUpdatePathStr);
				break;
			default:
				break;
			}
		}

		return size;
	}

	public int embeddedGetStringArray(MatrixEngineView p, int command, byte[][] stringArray) {
		return 0;
	}

	/* Begin frame rendering */
	public void onEnterDrawFrame(MatrixEngineView p, GL10 gl){
	}

	/* End frame rendering */
	public void onExitDrawFrame(MatrixEngineView p, GL10 gl){
		// Runs after every drawn frame. It closes the loading dialogs opened in onCreate, onResume
		// and onActivityResult once the engine has drawn again.
		CommonDialog.hideProgressDialog();

		// After the screen shot, you can now postSNS.
		if(mScreenShotUtil != null && mScreenShotUtil.isCapturing() == true) {
			// A frame is captured only after it has been drawn; executePostSNS only starts the
			// capture.
			mScreenShotUtil.executePostSNS(ScreenShotUtil.READ_GLPIXELS_ID_CAPTURE);
		}
	}

	/* Create or Resume */
	public void onSurfaceChanged(MatrixEngineView p, GL10 gl, int width, int height) {
		Clog.d(CLASS_TAG, "Image Reload = true");
		// Tells the script, through ExCommand_GetImageReload, to send its images again after the
		// surface is recreated. The static size becomes the surface size.
		mIsImageReload = true;
		mWidth = width;
		mHeight = height;
	}

	/* Create or Resume */
	public void onSurfaceCreated(MatrixEngineView p, GL10 gl, EGLConfig config) {
	}

	/*************************************
	 *        Screen Shot Section        *
	 ************************************/

	private void setStateForPostSNS(boolean state) {
		mIsPostSNS = state;
	}

	/**
	 * Network and free storage are checked in that order, and either failure only shows a dialog.
	 * On success, the post flag keeps the engine running across the social app's screens, and
	 * later frames in onExitDrawFrame continue the capture started here.
	 */
	void executePostSNS(int postType) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			NetworkErrorDialogFragment.show(this);
		} else {
			if( !StorageUtil.isFreeSpace(postType) ) {
				StorageErrorDialogFragment.show(this);
			} else {
				setStateForPostSNS(true);
				mScreenShotUtil.setPostType(postType);
				mScreenShotUtil.setCaptureVideoSpec();
				mScreenShotUtil.executePostSNS(ScreenShotUtil.READ_GLPIXELS_ID_START);
			}
		}
	}

	/**
	 * Runs when the social post activity returns. It saves the captured video to the gallery,
	 * deletes the temporary audio, video and GIF files, and lets onPause and onResume manage the
	 * engine again.
	 */
	private void resultPostSNS() {
		ProgressBarDialogFragment.hideProgressDialog();
		ProgressMsgDialogFragment.hideProgressDialog();

		mScreenShotUtil.saveScreenShotVideoToGalleryAndMediaScan();
		mScreenShotUtil.deleteToFile(FileUtil.getScreenShotAudioPath());
		mScreenShotUtil.deleteToFile(FileUtil.getScreenShotVideoPath());
		mScreenShotUtil.deleteToFile(FileUtil.getScreenShotGifPath());

		setStateForPostSNS(false);
	}

	/**
	 * Shown by onPause when a capture is cut short, for the post type that was in progress.
	 */
	private void showPostSNSCancelDialog() {
		PostSNSCancelDialogFragment fragment = PostSNSCancelDialogFragment.show(this,
				mScreenShotUtil.getPostType());
		fragment.setOnUserEventListener(
				new PostSNSCancelDialogFragment.OnUserEventListener() {
					@Override
					public void onUserEventReceived(int userEventId) {
						switch(userEventId) {
						// Only the OK event cancels the post; other events are ignored.
						case PostSNSCancelDialogFragment.USER_EVENT_ID_POSTSNS_CANCEL_OK:
							cancelPostSNS();
							break;
						default:
							break;
						}
					}
		});
	}

	/**
	 * Closes both progress dialogs and clears the post flag, so onPause and onResume pause and
	 * resume the engine again.
	 */
	private void cancelPostSNS() {
		ProgressBarDialogFragment.hideProgressDialog();
		ProgressMsgDialogFragment.hideProgressDialog();

		setStateForPostSNS(false);
	}
}

/*
 * Runs a capture screen in three phases: a grid of body-part thumbnails for choosing a part, a
 * live shooting view, and a preview of a captured or gallery image. The outcome goes back to the
 * calling activity through finish(). Every phase switch goes through changeCameraPhase, which
 * first tears down the previous layout with relViewResource and then inflates the new one.
 * Lifecycle callbacks rebuild the shooting phase on resume and release the camera on pause. A
 * gallery pick decodes into mCaptureBmp and sets mIsGalleryBack, so the next onResume rebuilds the
 * preview. Bitmaps are recycled by hand, so each field is nulled after recycling and checked
 * before reuse.
 */
package jp.ralnetro.android.snapdance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.ralnetro.android.snapdance.util.CameraUtil;

public class CameraActivity extends Activity implements View.OnClickListener {
	private final static String CLASS_TAG = CameraActivity.class.getSimpleName();

	/**
	 * 1 marks a failure and 2 marks a storage error; finish() keeps the 2.
	 */
	public int mResult = RESULT_OK;	// 結果ステータス
	/**
	 * Log calls index Common.tCameraPhaseStr with this value, so it must always hold a valid
	 * index, PHASE_CAMERA_INVALID included.
	 */
	public int mCamPhase = Common.PHASE_CAMERA_INVALID;	// カメラフェーズ 
	/**
	 * Target phase read by changeCameraPhaseCB, which resets it to PHASE_CAMERA_INVALID once the
	 * switch is done.
	 */
	public int mChangePhase = Common.PHASE_CAMERA_INVALID;	// カメラフェーズ(遷移先）
	public String mDirPath = null;	// データ保存ディレクトリのパス
	/**
	 * Index into mThumbnailBmp and mPath; changeCameraPhaseCB recycles the thumbnail at this index
	 * so that the selection grid decodes it again.
	 */
	public int mShotParts = Common.PARTS_TYPE_BODY_F;	// 撮影部位
	public Bitmap mCaptureBmp = null;
	public Bitmap mPreviewBmp = null;
	/**
	 * finish() sends this as KEY_PHOTO_UPDATE and, only when true, also sends the mPath array.
	 */
	public boolean mUpdate = false;
	public boolean mIsFlashON = false;	// フラッシュON状態
	/**
	 * Set only after a successful gallery decode so that onResume rebuilds PREVIEW; cleared on a
	 * decode exception or on any other activity result.
	 */
	public boolean mIsGalleryBack = false;

	/**
	 * Request code matched in onActivityResult to recognise the return from launchGallary.
	 */
	private final static int LAUNCH_REQUEST_GALLERY = 1000;
	
	private LinearLayout mSelLayout = null;
	private RelativeLayout mCamLayout = null;
	private FrameLayout mOverlayLayout = null;
	private CameraView mCamView = null;
	private Bitmap[] mThumbnailBmp = new Bitmap[Common.PARTS_TYPE_MAX_NUM]; // サムネイルイメージ
	/**
	 * An entry is filled only when that part's JPEG exists and decodes, so the array finish()
	 * returns may hold nulls.
	 */
	private String[] mPath = new String[Common.PARTS_TYPE_MAX_NUM];	// 写真ファイル名
	/**
	 * Reset to 0 each time the selection grid is built.
	 */
	public int mCameraID = 0;	// カメラID

	// アニメーション 
	public int ANIMATION_INTERVAL_SURFACE = 400;	// cameraSurfaceView内のAnimation Interval
	public int ANIMATION_INTERVAL_LAYOUT = 500;		// cameraPreviewLayout Interval

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Clog.d(CLASS_TAG, "Call");

		// フルスクリーン・タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature is requested before any setContentView call, which changeCameraPhase
		// makes later in onCreate; the framework requires that order.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 共通情報の初期化
		if (Common.initCommon() == false) {
			// mCamPhase is still PHASE_CAMERA_INVALID here, so finish() takes its default branch,
			// keeps 1 and returns phase 7.
			mResult = 1;
			finish();
		}

		// Intentからデータを取得する
		Intent getIntent = getIntent();
		// Without the extra the activity opens on the selection grid; photoID defaults to 0.
		mCamPhase = getIntent.getIntExtra(Common.KEY_CAMERA_PHASE, Common.PHASE_CAMERA_SELECT);
		int photoID = getIntent.getIntExtra(Common.KEY_PHOTO_ID, 0);
		// Thumbnail files are looked up as mDirPath + separator + part name + ".jpg".
		mDirPath = Common.getDataDirPath(Common.DIR_TYPE_DANCER_IMAGE, photoID);
		mUpdate = false;
		mIsFlashON = false;
		// カメラフェーズ変更
		changeCameraPhase(mCamPhase);
	}

	@Override
	protected void onResume() {
		Clog.d(CLASS_TAG, "Call");
		super.onResume();

		Common.checkSDcardStatus(false);
		// ストレージ異常チェック
		if (Common.getSDcardStatus() == false) {
			// アプリ終了
			mCamPhase = Common.PHASE_CAMERA_INVALID;
			// Setting the phase to INVALID first sends finish() to its default branch, which keeps
			// this 2 rather than overwriting it with 1.
			mResult = 2;
			finish();
		} else {
			// SHOOTING is rebuilt on every resume because onPause released the camera. PREVIEW is
			// rebuilt only after a gallery return, so an ordinary resume keeps the preview layout
			// already on screen.
			switch (mCamPhase) {
			case Common.PHASE_CAMERA_SHOOTING:
				changeCameraPhase(mCamPhase);
				break;

			case Common.PHASE_CAMERA_PREVIEW:
				if (mIsGalleryBack == true) {
					// ギャラリーからの復帰時の場合
					changeCameraPhase(mCamPhase);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		Clog.d(CLASS_TAG, "Call");
		super.onPause();
		// Only the shooting phase holds the camera through mCamView, so other phases release
		// nothing here.
		switch (mCamPhase) {
		case Common.PHASE_CAMERA_SHOOTING:
			// カメラリソースの開放
			mCamView.relCamera();
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		Clog.d(CLASS_TAG, "Call");
		// Bitmaps are recycled before the views that may still show them are detached.
		relThumbnailBmp();
		relCaptureBmp();
		// 画面リソースの開放
		relViewResource();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Clog.d(CLASS_TAG, "Current phase = " + Common.tCameraPhaseStr[mCamPhase]);
		// Back walks PREVIEW to SHOOTING to SELECT and then leaves; an unknown phase leaves with
		// result 1 and return phase 7.
		switch (mCamPhase) {
		case Common.PHASE_CAMERA_SELECT:
			// 写真保存フェーズに戻る
			finish();
			break;
		case Common.PHASE_CAMERA_SHOOTING:
			// 撮影部位選択画面へ
			changeCameraPhase(Common.PHASE_CAMERA_SELECT);
			break;
		case Common.PHASE_CAMERA_PREVIEW:
			// PHASE: SHOOTING へ
			changeCameraPhase(Common.PHASE_CAMERA_SHOOTING);
			break;
		default:
			mCamPhase = Common.PHASE_CAMERA_INVALID;
			mResult = 1;
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// A click on a view whose id matches none of the cases leaves this false and does nothing.
		boolean isChangePhase = false;
		int id = v.getId(); 
		Resources r = getResources();
		Clog.d(CLASS_TAG, "Resource ID = " + r.getResourceEntryName(id));

		// リソースのIDを利用し、分岐
		switch (id) {

		// The phase is still SELECT, so finish() reports return phase 2 along with mUpdate.
		case R.id.ok_icon:
			isChangePhase = false;
			// PHASE: SAVE_PHOTO へ
			finish();
			break;

		// 右横　正面
        case R.id.hf_image:
			isChangePhase = true;
			// The PARTS_TYPE values select the part. They index tPartsNameID and the thumbnail
			// arrays.
			mShotParts = Common.PARTS_TYPE_HEAD_F;
			break;

			// 左横　背面
        case R.id.hb_image:
			isChangePhase = true;
			mShotParts = Common.PARTS_TYPE_HEAD_B;
			break;

			// 後方　正面
        case R.id.bf_image:
			isChangePhase = true;
			mShotParts = Common.PARTS_TYPE_BODY_F;
			break;

			// 前方　背面
        case R.id.bb_image:
			isChangePhase = true;
			mShotParts = Common.PARTS_TYPE_BODY_B;
			break;
		}

		// Each thumbnail tap records the part first, then opens the camera for that part.
		if( isChangePhase ){
			Clog.d(CLASS_TAG, "ShotParts = " + getString(Common.tPartsNameID[mShotParts]));
			// PHASE: SHOOTING へ
			changeCameraPhase(Common.PHASE_CAMERA_SHOOTING);
		}
	}

	@Override
	public void finish() {

		// Extras are always KEY_RETURN_PHASE, plus KEY_PHOTO_UPDATE for the three camera phases.
		Intent returnIntent = new Intent();
		// アップデートの情報を渡す
		boolean isUpdate = false;
		// 7 is returned only when the phase is outside SELECT to PREVIEW. The camera phases all
		// return the caller to phase 2.
		int returnPhaseId = 7;

		Clog.d(CLASS_TAG, "mCamPhase = " + Common.tCameraPhaseStr[mCamPhase]);

		// 現在のフェーズより、前回フェーズを設定する
		switch (mCamPhase) {
		case Common.PHASE_CAMERA_SELECT:
		case Common.PHASE_CAMERA_SHOOTING:
		case Common.PHASE_CAMERA_PREVIEW:
			returnPhaseId = 2;

			// Example: with only the front-body file present, mPath holds one path and nulls in
			// the other slots.
			isUpdate = mUpdate;
			returnIntent.putExtra(Common.KEY_PHOTO_UPDATE, isUpdate);
			if(isUpdate){
				returnIntent.putExtra(Common.KEY_FILE_PATH, mPath);
			}
			
			break;
		default:
			if (mResult != 2) {
				mResult = 1;
			}
			break;
		}

		returnIntent.putExtra(Common.KEY_RETURN_PHASE, returnPhaseId);

		Clog.d(CLASS_TAG, "Return phase = " + MainActivity.tPhaseIdStr[returnPhaseId]);

		// mResult is RESULT_OK unless a failure path set it to 1 or 2.
		setResult(mResult, returnIntent);
		Clog.d(CLASS_TAG, "Call");
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Clog.d(CLASS_TAG, "Current phase = " + Common.tCameraPhaseStr[mCamPhase]);
		
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a foreign request code lands in the else branch and only clears
		// mIsGalleryBack.
		if ( requestCode == LAUNCH_REQUEST_GALLERY && resultCode == RESULT_OK ){
			Clog.d(CLASS_TAG, "requestCode = " + requestCode);
			Clog.d(CLASS_TAG, "resultCode = " + resultCode);
			
			try {
				Uri uri = data.getData();
				Context context = getApplicationContext();
				InputStream is = null;
				// ギャラリーに存在するかで処理を分岐
				if (CameraUtil.isExistInGalleryImage(context, uri)) {
					is = getContentResolver().openInputStream(uri);
					if (is == null) {
						Clog.e(CLASS_TAG, "failed to get an InputStream");
						return;
					}
				} else {
					// URIs that isExistInGalleryImage rejects are resolved to a file path through
					// getUriContent; when that gives null, is stays null.
					File file = getUriContent(uri);
					if( file != null ){
						is = new FileInputStream(file);
					}
				}

				// The old capture is recycled before decoding, so a failed decode leaves
				// mCaptureBmp null.
				if (mCaptureBmp != null) {
					mCaptureBmp.recycle();
					mCaptureBmp = null;
				}

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The decoded bitmap is requested mutable.
				opt.inMutable = true;
				Bitmap srcBmp = BitmapFactory.decodeStream(is, null, opt);
				if (is != null) {
					is.close();
				}
				// This early return leaves mCamPhase and mIsGalleryBack as they were, so onResume
				// does not switch to the preview.
				if (srcBmp == null) {
					Clog.e(CLASS_TAG, "failed to decodeStream");
					return;
				}
				
				// カメラフェーズ変更
				mCamPhase = Common.PHASE_CAMERA_PREVIEW;
				// プレビュー表示のサイズに変更
				mCaptureBmp = getBitmapForPreview(srcBmp);
				// The stream is closed right after the decode. Any exception lands in the catch,
				// which clears mIsGalleryBack so onResume does not switch phases.
				mIsGalleryBack = true;
				// onResumeで変更する
				mCamView.changePhase();
			} catch (Exception e) {
				// On a failure the user is told, and the activity stays in its current phase.
				CommonDialog.dispToast(getApplicationContext(), R.string.toast_save_file_error, Toast.LENGTH_LONG);
				// The catch also covers exceptions from getUriContent, openInputStream and
				// close().
				mIsGalleryBack = false;
			}
		}else{
			mIsGalleryBack = false;
		}	
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private File getUriContent(Uri uri) {
		File file = null;
		Context context = getApplicationContext();

			// The document id is split on ':' and its second part is used as the MediaStore _ID;
			// for example "image:42" gives "42". Below KITKAT the method shows a toast and returns
			// null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String documentId = DocumentsContract.getDocumentId(uri);
				String selection = MediaStore.Images.ImageColumns._ID + "=?";
				String[] selectionArgs = { documentId.split(":")[1] };
                // Only the DATA column is asked for; the first row's value becomes the file path.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														   new String[] { MediaStore.MediaColumns.DATA },
														   selection,
														   selectionArgs,
														   null);
				
                if (cursor.moveToFirst()) {
					file = new File(cursor.getString(0));
				}else{
					// エラーダイアログ
					CommonDialog.dispToast(context, R.string.toast_save_file_error, Toast.LENGTH_LONG);
				}
				cursor.close();
			} else {
					// エラーダイアログ
					CommonDialog.dispToast(context, R.string.toast_save_file_error, Toast.LENGTH_LONG);
			}
		
		return file;
	}

	/**
	 * Every phase change tears down the old views before building new ones. A builder that throws
	 * ends the activity through the invalid handler with result 1.
	 */
	public void changeCameraPhase(int phase) {
		Clog.d(CLASS_TAG, "Request Phase = " + Common.tCameraPhaseStr[phase]);
		try {
			// リソースを初期化
			relViewResource();
			switch (phase) {
			case Common.PHASE_CAMERA_SELECT:
				changeCameraPhaseToCameraSelect();
				break;

			case Common.PHASE_CAMERA_SHOOTING:
				changeCameraPhaseToCameraShooting();
				break;

			case Common.PHASE_CAMERA_PREVIEW:
				changeCameraPhaseToCameraPreview();
				break;

			default:
				changeCameraPhaseToCameraInvalid();
				break;
			}
			// The phase is recorded only when the builder returned normally; the catch below never
			// reaches this line.
			mCamPhase = phase;
			Clog.d(CLASS_TAG, "Change Phase = " + Common.tCameraPhaseStr[mCamPhase]);
		} catch (Exception ex) {
			Clog.e(CLASS_TAG, "error = " + ex.getMessage());
			ex.printStackTrace();
			changeCameraPhaseToCameraInvalid();
		}
	}

	// 撮影部位選択画面
	private void changeCameraPhaseToCameraSelect() {
		// Slot i of the grid is found by Common.tPartsResourceID[i], and the same i indexes the
		// thumbnail and path arrays.
		ImageView[] thumbnailImg = new ImageView[Common.PARTS_TYPE_MAX_NUM];
		//メインレイアウトをインフレートする
		LayoutInflater inflater = getLayoutInflater();
		mSelLayout = (LinearLayout)inflater.inflate(R.layout.parts_sel_view, null);
		setContentView(mSelLayout);

        ImageView sel_ok_icon = (ImageView)findViewById(R.id.ok_icon);
		sel_ok_icon.setOnClickListener(this);
		
		for (int i = 0; i < Common.PARTS_TYPE_MAX_NUM; i++) {
			// サムネイル用ImageViewを取得
			thumbnailImg[i] = (ImageView)findViewById(Common.tPartsResourceID[i]);
			// ImageViewにサムネイルの画像を取得して設定
			loadThumbnail(thumbnailImg, i);
			// Each thumbnail shares this activity's onClick, which maps the view id back to a part
			// type.
			thumbnailImg[i].setOnClickListener(this);
		}
		mCameraID = 0;
	}

	// 写真撮影画面(保存ボタン表示）
	private void changeCameraPhaseToCameraShooting() {
		// Leftover capture and preview bitmaps are freed before the live camera starts.
		relCaptureBmp();
		//メインレイアウトをインフレートする
		LayoutInflater inflater = getLayoutInflater();

		mCamLayout = (RelativeLayout)inflater.inflate(R.layout.camera_base, null);
		setContentView(mCamLayout);
		
		// カメラViewを設定
		mCamView = new CameraView(this);
		// Both flags keep the camera surface below the overlay added next.
		mCamView.setZOrderMediaOverlay(false);
		mCamView.setZOrderOnTop(false);
		mCamLayout.addView(mCamView);
		
		// オーバーレイレイアウトを設定
		mOverlayLayout = (FrameLayout)inflater.inflate(R.layout.camera_view, null);
		// addContentView places the overlay above the base layout, so relViewResource has to hide
		// it separately.
		addContentView(mOverlayLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// 選択した写真確認画面(ここでは保存はしないのでリテイクボタンあり）
	private void changeCameraPhaseToCameraPreview() {
		LayoutInflater inflater = getLayoutInflater();
		
		// Unlike the shooting builder, this one does not call relCaptureBmp, so a bitmap decoded
		// from the gallery stays in mCaptureBmp for the preview.
		mCamLayout = (RelativeLayout)inflater.inflate(R.layout.camera_base, null);
		setContentView(mCamLayout);
		
		// カメラViewを設定（点滅するためデータなし）
		mCamView = new CameraView(this);
		mCamView.setZOrderMediaOverlay(false);
		mCamView.setZOrderOnTop(false);
		mCamLayout.addView(mCamView);
		
		// プレビューレイアウトを設定
		mOverlayLayout = (FrameLayout)inflater.inflate(R.layout.camera_preview, null);
		addContentView(mOverlayLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}


	/**
	 * Fades mCamView in over 400 ms and the preview layout over 500 ms with acceleration. The
	 * lookup needs the current content view to hold camera_preview_layout.
	 */
	public void startAnimationForCameraPreView()
	{
		// cameraSurfaceViewのアニメーション
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1); 
		fadeIn.setDuration(ANIMATION_INTERVAL_SURFACE); 
		mCamView.setAnimation(fadeIn);

		AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1); 
		fadeIn2.setDuration(ANIMATION_INTERVAL_LAYOUT); 
		fadeIn2.setInterpolator(new AccelerateInterpolator()); 
		
		FrameLayout cameraPreview = (FrameLayout)findViewById(R.id.camera_preview_layout);
		cameraPreview.setAnimation(fadeIn2);
		mCamView.startAnimation(fadeIn);
		cameraPreview.startAnimation(fadeIn2);
	}
	
	// カメラフェーズ不正
	private void changeCameraPhaseToCameraInvalid() {
		mCamPhase = Common.PHASE_CAMERA_INVALID;
		// ↓この画面、ひとまずは失敗は無いけど一応エラーを設定しておきます。
		mResult = 1;
		finish();
	}

	// サムネイル画像読み込み（引数はimageViewを取得したもの）
	private void loadThumbnail(ImageView[] thumbnailImg, int partsType) {
		try {
			// A cached bitmap is reused as is; a decode happens only when the slot is empty.
			if( mThumbnailBmp[partsType] == null ) {
				String path = mDirPath + File.separator + getString(Common.tPartsNameID[partsType]) + ".jpg";
				// The target size is the intrinsic size of the placeholder drawable in the layout,
				// so the ImageView must already have one.
				int dstWidth = thumbnailImg[partsType].getDrawable().getIntrinsicWidth();
				int dstHeight = thumbnailImg[partsType].getDrawable().getIntrinsicHeight();
				
				File file = new File(path);
	 			// A missing file leaves the placeholder drawable showing and the mPath slot null.
	 			if( file.exists() ){
					Clog.d(CLASS_TAG, "path = " + path);
					// リサイズ済み画像をファイルから読み込む
					mThumbnailBmp[partsType] = Common.getResizeBitmapFromPath(Common.SCALE_FIT_HEIGHT_CENTER, path, dstWidth, dstHeight);
					if( mThumbnailBmp[partsType] != null ){
						thumbnailImg[partsType].setImageBitmap(mThumbnailBmp[partsType]);
						mPath[partsType] = path;
					}
				}
			}else{
				// すでにデコード済みのBitmapを設定する
				thumbnailImg[partsType].setImageBitmap(mThumbnailBmp[partsType]);
			}
			
		} catch (Exception e) {
			Clog.e(CLASS_TAG, "error = " + e.getMessage());
			e.printStackTrace();
			// Any load error ends the whole activity with result 1, not only the one thumbnail.
			mResult = 1;
			finish();
		}
	}
	

	private void relThumbnailBmp() {
		Clog.d(CLASS_TAG, "Call");
		for (int i = 0; i < Common.PARTS_TYPE_MAX_NUM; i++) {
			if (mThumbnailBmp[i] != null) {
				// Nulling after recycle lets loadThumbnail see an empty slot and decode it again.
				mThumbnailBmp[i].recycle();
				mThumbnailBmp[i] = null;
				Clog.d(CLASS_TAG, getString(Common.tPartsNameID[i]));
			}
		}
	}
	
	private void relCaptureBmp(){
		Clog.d(CLASS_TAG, "Call");
		if (mCaptureBmp != null) {
			Clog.d(CLASS_TAG, "Release mCaptureBmp");
			mCaptureBmp.recycle();
			mCaptureBmp = null;
		}
		if (mPreviewBmp != null) {
			Clog.d(CLASS_TAG, "Release mPreviewBmp");
			mPreviewBmp.recycle();
			mPreviewBmp = null;
		}

	}

	// 画像表示アクティビティのリソース開放
	private void relViewResource() {
		Clog.d(CLASS_TAG, "Call");
		// The overlay hangs off the content root rather than mCamLayout, so it is hidden here
		// instead of being removed with the other children.
		if (mOverlayLayout != null) {
			mOverlayLayout.setVisibility(View.GONE);
			mOverlayLayout = null;
		}
		if (mCamLayout != null) {
			mCamLayout.removeAllViews();
			mCamLayout = null;
		}
		if (mSelLayout != null) {
			mSelLayout.removeAllViews();
			mSelLayout = null;
		}

		// Only the reference is dropped; the camera itself is released in onPause.
		mCamView = null;
	}

	// ギャラリーアプリ起動
	public void launchGallary() {
		// 使いたいアプリケーションを指定する
		Intent intent = new Intent();
		// Any image type is offered through ACTION_GET_CONTENT; the result arrives in
		// onActivityResult with LAUNCH_REQUEST_GALLERY.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// 取得後に戻ってきてほしいので
		// startActivityForResult を利用する
		startActivityForResult(intent, LAUNCH_REQUEST_GALLERY);
	}

	/**
	 * Switches to mChangePhase after recycling the thumbnail for the part just shot, so the
	 * selection grid shows the new file.
	 */
	class changeCameraPhaseCB implements Runnable {
		@Override
		public void run() {
			Clog.d(CLASS_TAG, "changeCameraPhaseCB " + Common.tCameraPhaseStr[mChangePhase]);
			if (mThumbnailBmp[mShotParts] != null) {
				mThumbnailBmp[mShotParts].recycle();
				mThumbnailBmp[mShotParts] = null;

				Clog.d(CLASS_TAG, "Release Bitmap = " + getString(Common.tPartsNameID[mShotParts]));
			}

			changeCameraPhase(mChangePhase);
			mChangePhase = Common.PHASE_CAMERA_INVALID;
		}
	}
	
	// LoadでリサイズしてきたBitmapとリサイズが異なるのでここでリサイズを行う
	private Bitmap getBitmapForPreview(Bitmap in) {
		// Fits the image inside the display keeping its aspect ratio and centres it on a black
		// bitmap the size of the screen. Example: a 1080x1920 screen and a 3000x2000 image give
		// 3000*1920 >= 2000*1080, so w=1080, h=720, marginH=0 and marginV=600. An image smaller on
		// both sides keeps its size and is only centred.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		Clog.d(CLASS_TAG, "DisplayMetrics widthPixels = " + displayMetrics.widthPixels + ", heightPixels = " + displayMetrics.heightPixels);

		float width = in.getWidth();
		float height = in.getHeight();
		float w, h;

		// 画面サイズ以下の場合はそのまま
		float marginH, marginV, ratio;
		if ((width >= displayMetrics.widthPixels) || (height >= displayMetrics.heightPixels)) {
			// 縦横はみ出しの場合画面に収まるようサイズ変更
			// An image at least as wide as the screen's aspect fits the width, a taller one the height.
			if (width * displayMetrics.heightPixels >= height * displayMetrics.widthPixels) {
				ratio = height / width;
				w = displayMetrics.widthPixels;
				h = w * ratio;
			} else {
				ratio = width / height;
				h = displayMetrics.heightPixels;
				w = h * ratio;
			}
		} else {
			// そのまま
			w = width;
			h = height;
		}

		Clog.d(CLASS_TAG, "dstW = " + (int)w + " dstH = " + (int)h);

		// 画面中央に配置するための余白
		marginH = (float)((displayMetrics.widthPixels - (int)w) / 2.0);
		marginV = (float)((displayMetrics.heightPixels - (int)h) / 2.0);

		// 背景黒で表示エリアと同サイズ用意
		Bitmap retBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(retBitmap);
		c.drawColor(Color.BLACK);


		// リサイズ
		Bitmap bmp = Bitmap.createScaledBitmap(in, (int)w, (int)h, false);
		c.drawBitmap(bmp, marginH, marginV, null);

		// The input and the scaled copy are recycled, so callers must not touch the bitmap they
		// passed in.
		in.recycle();
		bmp.recycle();
		return retBitmap;

	}
}

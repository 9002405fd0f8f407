/*
 * A SurfaceView that runs an Android camera through three phases read from the hosting
 * CameraActivity. In the selection phase it does nothing. In the shooting phase it shows a live
 * preview with tap-to-focus, torch toggling and front/back switching. In the preview phase the
 * captured or gallery image can be dragged and pinch-zoomed, then saved as a JPEG and registered
 * in the MediaStore. Surface callbacks dispatch on mCamActivity.mCamPhase, and phase changes are
 * requested by storing the target phase on the activity and posting its changeCameraPhaseCB
 * runnable. The captured bitmap lives in mCamActivity.mCaptureBmp, shared by capture, drawing and
 * saving, while mIsWait and mIsAutofocus gate input during camera work; every failure path sets
 * the activity's mResult to 1 and finishes it.
 */
package jp.ralnetro.android.snapdance;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 画像合成アプリの写真選択時のカメラ制御管理
 */
public class CameraView extends SurfaceView implements OnClickListener, SurfaceHolder.Callback, Camera.AutoFocusCallback,
        Camera.ShutterCallback, PictureCallback {
    /**
     * Tag passed to every Clog call so log lines identify this view.
     */
    private static final String CLASS_TAG = CameraView.class.getSimpleName();

    /**
     * Largest allowed difference between a size's aspect ratio and the requested one in
     * getBestPreviewSize; at zero, only sizes whose ratio equals the request exactly pass the
     * first search.
     */
    private final float ASPECT_TOLERANCE            = 0.0f; 
    /**
     * JPEG quality passed to Bitmap.compress when saving, on its 0 to 100 scale.
     */
    private final int   SAVE_JPEG_QUALITY           = 100;
    /**
     * Pinch-zoom limits copied into mMinScale and mMaxScale when the preview shows a picture taken
     * with the camera.
     */
    private final float SCALE_RANGE_MIN            = 0.5f;
    private final float SCALE_RANGE_MAX            = 2.0f;
    /**
     * Wider zoom limits used instead when the preview shows an image returned from the gallery.
     */
    private final float SCALE_RANGE_MIN_GALLERY    = 0.25f;
    private final float SCALE_RANGE_MAX_GALLERY    = 4.0f;
    
    /**
     * Hosting activity, cast from the constructor's context; its public fields (phase, captured
     * bitmap, camera ID, flash flag, result, directory) are the state this view reads and writes.
     */
    private CameraActivity mCamActivity  = null; 
    /**
     * Display size, read once in the constructor and used as the view size for gallery images.
     */
    private DisplayMetrics mDispMetrics  = null;
    /**
     * Surface size from the last surfaceChanged; in the shooting phase the width is forced to the
     * longer side, in the preview phase it is stored as given.
     */
    private int mSurfaceWidth  = 0;
    private int mSurfaceHeight = 0;
    /**
     * True between surfaceCreated and surfaceDestroyed; touches are passed to the superclass while
     * it is false.
     */
    private boolean mSurfaceCreated = false;
    /**
     * Set after a layout change so the surfaceChanged that the change causes proceeds instead of
     * resizing again; cleared once the work runs.
     */
    private boolean mChangeSfcRetry = false;
    
    /**
     * Chosen preview size; also the decode target for the JPEG in getCaptureImageBitmap.
     */
    private Size mPreviewSize = null;
    /**
     * Chosen picture size, written into the camera parameters by setCameraParam.
     */
    private Size mPhotoSize   = null;
    
    private SurfaceHolder mHolder = null;
    private Camera        mCamera = null;
    /**
     * Parameters read when the camera opens and reread in setCameraParam; the support checks read
     * it and setFlashMode modifies and reapplies this same instance.
     */
    private Parameters    mCameraParams = null;
    /**
     * Capability flags filled by setCameraSwitching from the supported-mode lists; when a flag is
     * false the related camera calls and icon are skipped.
     */
    private boolean       mSupportAF    = false;
    private boolean       mSupportFlash = false;
    private boolean       mSupportWB    = false;
    /**
     * Busy flag, set while the preview is starting, a picture is being taken, the gallery is open
     * or a save runs. It blocks touches, shooting, gallery, flash and OK. It is cleared by the
     * first preview frame, retakePicture, changePhase, surfaceCreated and the end of a successful
     * save.
     */
    private boolean       mIsWait         = false;
    /**
     * True from autoFocus until onAutoFocus or stopAutoFocus; touches and the flash button are
     * ignored meanwhile.
     */
    private boolean       mIsAutofocus    = false;
    private ImageView     mFocusImage     = null;
    private ImageView     mSwitchingIcon  = null;
    private ImageView     mFlashIcon      = null;
    private ImageView     mGallaryIcon    = null;
    
    /**
     * Anti-aliased paint and destination rectangle used by drawPreview; mRect is recomputed before
     * each draw.
     */
    private Paint   mPaint    = null;
    private RectF   mRect     = null;
    
    /**
     * Reference size of the preview image: the bitmap size for a camera shot, the display size for
     * a gallery image.
     */
    private int     mViewWidth   = 0;
    private int     mViewHeight  = 0;
    /**
     * Average of image width and height, used as the divisor that turns a change in pinch distance
     * into a change in scale.
     */
    private int     mViewLength  = 0;
    /**
     * Offset of the drawn image, moved by dragging and clamped by setPositionForCamera or
     * setPositionForGallery.
     */
    private PointF  mImagePos    = null;
    /**
     * Previous raw touch position for drag deltas; (0,0) means unset, and the next event's
     * position replaces it.
     */
    private PointF  mOldPos      = null;
    /**
     * Position frozen when a pointer lifts mid-gesture; while it is not (0,0) it replaces incoming
     * raw coordinates.
     */
    private PointF  mLastPos     = null;
    /**
     * Finger distance from the previous two-pointer move; 0 means the next two-pointer event
     * starts a new pinch.
     */
    private float   mOldDist     = 0F;
    /**
     * Current zoom, kept within mMinScale to mMaxScale.
     */
    private float   mScale       = 1.0f;
    private int     mImgWidth    = 0;
    private int     mImgHeight   = 0;
    /**
     * Active zoom limits, set by surfaceCreated from the camera or gallery constants before any
     * pinch is handled.
     */
    private float   mMinScale    = 0.5f;
    private float   mMaxScale    = 2.0f;
    /**
     * Selects gallery drawing and clamping; set in initCaptureImagePreview when the preview
     * follows a return from the gallery.
     */
    private boolean mIsGallery   = false;
    
    /**
     * コンストラクタ
     * 
     * @param		context		コンテキスト
     */
    public CameraView(Context context){
        super(context);
        mIsGallery   = false;
        // The cast fails for any context that is not a CameraActivity, so this view only works
        // inside one.
        mCamActivity = (CameraActivity)context;
        
        // ディスプレイ情報から描画サイズを取得
        mDispMetrics = new DisplayMetrics();
        // Only the default display's metrics are read; they later size gallery images.
        mCamActivity.getWindowManager().getDefaultDisplay().getMetrics(mDispMetrics);
        Clog.d(CLASS_TAG, "DisplayMetrics widthPixels = " + mDispMetrics.widthPixels +
                ", heightPixels = " + mDispMetrics.heightPixels);

        // SurfaceHolderの設定
        mHolder = getHolder();
        // Registering this view as the holder callback makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive all camera and drawing work.
        mHolder.addCallback(this);
    }
    
    /**
     * SurfaceView Created callback
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Only set-up that does not need the final surface size happens here; sizing and
            // drawing wait for surfaceChanged.
            switch(mCamActivity.mCamPhase) {
            case Common.PHASE_CAMERA_SELECT: // カメラ撮影指示処理
                break;
            case Common.PHASE_CAMERA_SHOOTING: // カメラ撮影処理
                // The shooting phase opens the camera and wires the icons here; the preview is
                // sized and started in surfaceChanged.
                this.createSurfaceShooting();
                break;
            case Common.PHASE_CAMERA_PREVIEW:
                // A camera shot is prepared here. A gallery image only gets its zoom limits, and
                // its preview set-up runs in surfaceChanged while mIsGalleryBack is still true.
                if (!mCamActivity.mIsGalleryBack) {     // プレビュー表示処理(カメラで撮影画像)
                    this.startAnimationForCameraPreView();
                    mMinScale = SCALE_RANGE_MIN;
                    mMaxScale = SCALE_RANGE_MAX;
                    this.createSurfacePreview();
                } else {                                // プレビュー表示処理(ギャラリーで取り込み画像)
                    mMinScale = SCALE_RANGE_MIN_GALLERY;
                    mMaxScale = SCALE_RANGE_MAX_GALLERY;
                }
                break;
            // An unknown phase is marked invalid and the activity ends with result 1.
            default:
                mCamActivity.mCamPhase = Common.PHASE_CAMERA_INVALID;
                mCamActivity.mResult = 1;
                mCamActivity.finish();
                break;
            }
            
            // This log indexes the phase-name table with the current phase, including the invalid
            // value set by the default branch.
            Clog.d(CLASS_TAG, "phase = " + Common.tCameraPhaseStr[mCamActivity.mCamPhase]);

            // Reset gating flags so a new surface starts with input allowed and no pending layout
            // retry.
            mIsWait = false;
            mSurfaceCreated = true;
            mChangeSfcRetry = false;
        } catch (Exception e) {
            // Any failure during set-up ends the activity with result 1.
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        }
    }

    /**
     * SurfaceView Changed callback
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Clog.d(CLASS_TAG, "W = " + width + ", H = " + height);
        // The size is stored first; the shooting branch may swap it, and the clamping methods
        // later read it.
        mSurfaceWidth  = width;
        mSurfaceHeight = height;

        try {
            switch(mCamActivity.mCamPhase) {
            case Common.PHASE_CAMERA_SELECT: // カメラ撮影指示処理
                break;
            case Common.PHASE_CAMERA_SHOOTING: // カメラ撮影処理
                // In shooting, the stored width is made the longer side, so 1080x1920 becomes
                // 1920x1080 and changeSurfaceLayout and setCameraParam see the camera's landscape
                // axes.
                if (width < height) {
                    mSurfaceWidth  = height;
                    mSurfaceHeight = width;
                }
                this.updateSurfaceShooting();
                break;
            case Common.PHASE_CAMERA_PREVIEW: // プレビュー表示処理(カメラ/ギャラリー)
                // A gallery return builds the preview here, before the flag is cleared at the end
                // of this method, because initCaptureImagePreview reads mIsGalleryBack.
                if (mCamActivity.mIsGalleryBack) {
                    this.createSurfacePreview();
                }
                this.updateSurfacePreview();
                break;
            default:
                mCamActivity.mCamPhase = Common.PHASE_CAMERA_INVALID;
                mCamActivity.mResult = 1;
                mCamActivity.finish();
                break;
            }
        } catch (Exception e) {
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        }
        
        // ギャラリー復帰フラグのクリア
        mCamActivity.mIsGalleryBack = false;
    }

    /**
     * SurfaceView Destroyed callback
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Clog.d(CLASS_TAG, "Call");
        // Releasing here also hides any progress dialog; the cleared flag then stops touch
        // handling until a new surface exists.
        this.relAllResource();
        mSurfaceCreated = false;
    }
    
    /**
     * ボタンOnClickイベント
     * 
     * @param		v			押されたボタンのView情報
     */
    @Override public void onClick(View v) {
        int itemID = v.getId();
        // The entry name is only logged; the switch below dispatches on the numeric ID.
        String item = mCamActivity.getResources().getResourceEntryName(itemID);
        Clog.d(CLASS_TAG, "item = " + item);

        switch(itemID) {
        case R.id.photo_guide:      // カメラ指示画面のガイド表示ON/OFFイベント
            onClickToPhotoGuide();
            break;
        case R.id.cancel_icon:      // 「NG」ボタンタップイベント
            onClickToCancelIcon();
            break;
        case R.id.ok_icon:          // 「OK」ボタンタップイベント
            onClickToOKIcon();
            break;
        case R.id.flash_icon:       // 「フラッシュ有効制御」ボタンタップイベント
            onClickToFlashIcon();
            break;
        case R.id.switching_icon:   // 「カメラ切替」ボタンタップイベント
            onClickToSwitchingIcon();
            break;
        case R.id.shooting_icon:
            onClickToShootingIcon();
            break;
        case R.id.gallary_icon:
            onClickToGallaryIcon();
            break;
        default:
            break;
        }
    }
    
    /**
     * 「カメラ切替」ボタンタップイベント
     */
    private void onClickToSwitchingIcon() {
        // Toggle the stored camera ID, then ask the activity to enter the shooting phase with it.
        this.setReverseActivityCameraID();
        mCamActivity.changeCameraPhase(Common.PHASE_CAMERA_SHOOTING);
    }
    
    /**
     * 「フラッシュ有効制御」ボタンタップイベント
     */
    private void onClickToFlashIcon() {
        if (mCamera != null) {
            // Ignored while busy or focusing; the activity flag picks the opposite mode, and
            // setFlashMode then updates the flag and icon.
            if (!mIsWait && !mIsAutofocus) {
                if (mCamActivity.mIsFlashON) {   // OFFにする
                    this.setFlashMode(Parameters.FLASH_MODE_OFF);
                } else {                         // ONにする
                    // Torch mode gives continuous light, so the flash stays on during preview and
                    // capture.
                    this.setFlashMode(Parameters.FLASH_MODE_TORCH);
                }
            } else {
                Clog.d(CLASS_TAG, "Processing");
            }
        }
    }
    
    /**
     * 「撮影ボタン」ボタンタップイベント
     */
    private void onClickToShootingIcon() {
        if (mCamera != null) {
            // Taps while a picture or other operation is pending are dropped.
            if (mIsWait) {
                Clog.d(CLASS_TAG, "mIsWait = true");
            } else {
                // Pending autofocus is cancelled before capture. This view is passed as the
                // shutter and JPEG callback with no raw callback, so onShutter and onPictureTaken
                // follow.
                this.stopAutoFocus();
                mCamera.takePicture(this, null, this);
                // mIsWait stays set until the preview restarts or the picture is retaken.
                mIsWait = true;
            }
        }
    }
    
    /**
     * 「ギャラリーボタン」ボタンタップイベント
     */
    private void onClickToGallaryIcon() {
        if (mCamera != null) {
            if (mIsWait) {
                Clog.d(CLASS_TAG, "mIsWait = true");
            } else {
                // Focus is cancelled and the gallery launched; mIsWait stays set until a new
                // surface is created.
                this.stopAutoFocus();
                mCamActivity.launchGallary();
                mIsWait = true;
            }
        }
    }
    
    /**
     * カメラ指示画面のイラスト部分タップイベント
     */
    private void onClickToPhotoGuide() {
        // Hiding the guide and saving the flag keeps createSurfacePreview from showing it again.
        ImageView guideImage = (ImageView)mCamActivity.findViewById(R.id.photo_guide);
        guideImage.setVisibility(View.INVISIBLE);
        Common.setGuideDispFlag(Common.DATA_TAG_GUIDE_PHOTO, false);
        Common.saveSettingData();
    }
    
    /**
     * 「OK」ボタンタップイベント
     */
    private void onClickToOKIcon() {
        // OK is ignored while a save is already running.
        if (mIsWait) {
            Clog.d(CLASS_TAG, "Processing");
        } else {
            this.saveCaptureImage();
        }
    }
    
    /**
     * 「NG」ボタンタップイベント
     */
    private void onClickToCancelIcon() {
        // NG clears the busy flag and goes back to the shooting phase.
        this.retakePicture();
    }
    
    /**
     * 画面タップイベント
     * 
     * @param		event		イベント情報
     * 
     * @return      true (実装されたことを通知) / false (実装されていないことを通知)
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        
        // Touches before surfaceCreated or after surfaceDestroyed leave ret false and go to the
        // superclass.
        if (mSurfaceCreated) {
            // While busy or focusing the event is consumed and dropped.
            if (mIsWait || mIsAutofocus) {
                Clog.d(CLASS_TAG, "Processing");
                ret = true;
            } else {
                // The selection phase leaves ret false.
                switch(mCamActivity.mCamPhase) {
                case Common.PHASE_CAMERA_SHOOTING:   // カメラ撮影画面
                    ret = this.touchShooting(event);
                    break;
                case Common.PHASE_CAMERA_PREVIEW:   // プレビュー表示画面
                    ret = this.touchPreview(event);
                    break;
                default:
                    break;
                }
            }
        }
        
        // Unhandled events fall back to the superclass.
        return ret ? ret : super.onTouchEvent(event);
    }
    
    /**
     * オートフォーカスをかけた際に呼ばれるコールバック
     * 
     * @param		success		true:オートフォーカス成功 / false:オートフォーカス失敗
     * @param		camera		Camera情報
     */
    @Override public void onAutoFocus(boolean success, Camera camera) {
        // Shows the focused or out-of-focus image, then clears mIsAutofocus so touches and the
        // flash button work again.
        if (success) {
            Clog.d(CLASS_TAG, "Success!!");
            mFocusImage.setImageResource(R.drawable.setfocus);
        } else {
            Clog.d(CLASS_TAG, "Failure!!");
            mFocusImage.setImageResource(R.drawable.outoffocus);
        }
        
        mFocusImage.setVisibility(View.VISIBLE);
        mIsAutofocus = false;
    }
    
    /**
     * シャッター時に呼ばれるコールバック
     */
    @Override public void onShutter() {

    }

    /**
     * jpegデータ保存時に呼ばれるコールバック
     * 
     * @param		data		jpegイメージデータ
     * @param		camera		Camera情報
     */
    @Override public void onPictureTaken(byte[] data, Camera camera) {
        // mShotParts must be a valid index into the parts-name table.
        Clog.d(CLASS_TAG, "ShotParts = " + getPartsName(mCamActivity.mShotParts));
        
        try {
            mFocusImage.setVisibility(View.INVISIBLE);
            
            // Null data or a released camera sends the user back to shooting. Otherwise the
            // preview stops, the JPEG is decoded, clipped and rotated into the shared bitmap, and
            // the preview phase is posted.
            if (mCamera != null && data != null) {
                mCamera.stopPreview();
                mCamActivity.mCaptureBmp = this.getCaptureImageBitmap(data);
                this.postCameraPhaseChange(Common.PHASE_CAMERA_PREVIEW);
                // Only the front camera hides the camera frame layout; see
                // setCameraViewFrameLayoutVisibility.
                this.setCameraViewFrameLayoutVisibility(View.INVISIBLE);
            } else {
                this.retakePicture();
            }
        } catch (Exception e) {
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        }
    }
    
    /**
     * カメラ撮影画面作成
     * １）フレーム画像のセット
     * ２）カメラのオープン
     * ３）AF非対応時のフォーカスイメージ非表示
     * ４）フラッシュアイコンの表示とイベント設定
     * ５）撮影／ギャラリーのイベント設定
     * ６）カメラ切り替えボタン表示非表示制御
     */
    private void createSurfaceShooting() {
        Clog.d(CLASS_TAG, "Call");
        ImageView shutterIcon   = (ImageView)mCamActivity.findViewById(R.id.shooting_icon);
        // Icons are looked up before setCameraSwitching, because updateSupportFlashWithFlashOnOff
        // uses mFlashIcon while the camera opens.
        mFocusImage             = (ImageView)mCamActivity.findViewById(R.id.focus_image);
        mFlashIcon              = (ImageView)mCamActivity.findViewById(R.id.flash_icon);
        mGallaryIcon            = (ImageView)mCamActivity.findViewById(R.id.gallary_icon);
        
        // Clear any focus state left from an earlier camera.
        mIsAutofocus = false;
        
        // フレーム画像のセット
        this.setFrameImageForShotPart();
        
        // カメラID設定
        this.setCameraSwitching(this.getActivityCameraID());
        
        // AFの有効/無効判定(無効な場合、AFアイコンを非表示)
        if (!mSupportAF)   mFocusImage.setVisibility(View.INVISIBLE);

        // フラッシュ有効／無効判定
        if (mSupportFlash) {
            // The icon follows the saved flag and gets the click listener only when both torch and
            // off modes are supported.
            if (mCamActivity.mIsFlashON) {
                mFlashIcon.setImageResource(R.drawable.lighton);
            } else {
                mFlashIcon.setImageResource(R.drawable.lightoff);
            }
            mFlashIcon.setOnClickListener(this);
        } else {
            mFlashIcon.setVisibility(View.INVISIBLE);
        }
        
        // Shutter and gallery icons are always wired; the switch icon depends on the shot part and
        // the camera count.
        shutterIcon.setOnClickListener(this);
        mGallaryIcon.setOnClickListener(this);
        this.setCameraSwitchingIcon();
    }
    
    /**
     * カメラ処理モード変更
     * 
     * @param		changePhase		変更するカメラ処理モード
     */
    private void postCameraPhaseChange(int changePhase) {
        Clog.d(CLASS_TAG, "Call");
        // The target phase is stored on the activity and changeCameraPhaseCB is posted through a
        // Handler on the calling thread's looper, so the switch runs after the current callback
        // returns rather than inside it.
        mCamActivity.mChangePhase = changePhase;
        Handler handler = new Handler();
        handler.post(mCamActivity.new changeCameraPhaseCB());
    }
    
    /**
     * カメラ撮影結果表示画面作成
     * １）キャプチャー画像プレビューの初期化
     * ２）マスク画像の設定
     * ３）保存・破棄のイベント設定
     * ４）ガイド表示の設定
     */
    private void createSurfacePreview() {
        Clog.d(CLASS_TAG, "Call");
        // Resets drag and zoom state from mCaptureBmp, which must be non-null at this point.
        this.initCaptureImagePreview();

        // マスク画像の設定
        this.setMaskImageForShotPart();
        
        // OK／NGボタンの設定
        ImageView saveIcon = (ImageView)mCamActivity.findViewById(R.id.ok_icon);
        // Each icon is wired only if it exists in the current layout.
        if (saveIcon != null) {
            saveIcon.setOnClickListener(this);
        }
        ImageView cancelIcon = (ImageView)mCamActivity.findViewById(R.id.cancel_icon);
        if (cancelIcon != null) {
            cancelIcon.setOnClickListener(this);
        }
        
        // カメラ指示画面のガイド表示・非表示判定
        if (Common.getGuideDispFlag(Common.DATA_TAG_GUIDE_PHOTO)) {
            // The guide shows only while its stored flag is true; tapping it clears the flag.
            ImageView guideImage = (ImageView)mCamActivity.findViewById(R.id.photo_guide);
            if (guideImage != null) {
                guideImage.setVisibility(View.VISIBLE);
                guideImage.setOnClickListener(this);
            }
        }
    }
    
    /**
     * カメラ撮影中画面の変更通知
     */
    private void updateSurfaceShooting() {
        // Runs only with an open camera; the preview is stopped before parameters and layout
        // change.
        if (mCamera != null) {
            Clog.d(CLASS_TAG, "Call");
            try {
                mCamera.stopPreview();
                this.setCameraParam();
                Clog.d(CLASS_TAG, "mPreviewSize w = " + mPreviewSize.width + " h = " + mPreviewSize.height);
                // A resize here causes another surfaceChanged. The first time, this returns and
                // lets that later call continue with mChangeSfcRetry set; on the retry the preview
                // starts even if the layout changed again.
                if (this.changeSurfaceLayout(mPreviewSize.width, mPreviewSize.height)) {
                    mIsWait = true;
                    if (!mChangeSfcRetry) {
                        Clog.d(CLASS_TAG, "Retry changeSurfaceLayout");
                        mChangeSfcRetry = true;
                        return;
                    }
                }
                mChangeSfcRetry = false;
                // A one-shot preview callback starts autofocus at the first frame; mIsWait stays
                // true until then, so taps cannot start focus or capture before frames arrive.
                mCamera.startPreview();
                Clog.d(CLASS_TAG, "startPreview");
                mCamera.setPreviewCallback(new StartPreviewCB());   // プレビュー開始コールバックでオートフォーカスをかける
                mIsWait = true;
            } catch (Exception e) {
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
            }
        }
    }
    
    /**
     * カメラ撮影結果画面の変更通知
     */
    private void updateSurfacePreview() {
        Clog.d(CLASS_TAG, "Call");
        // Draws when the layout already matched, or on the retry call after a resize; otherwise it
        // only marks the retry and waits for the surfaceChanged the resize causes.
        if (!this.changeSurfaceLayout(mViewWidth, mViewHeight) || mChangeSfcRetry) {
            mChangeSfcRetry = false;
            this.drawCanvas();
        } else {
            Clog.d(CLASS_TAG, "Retry changeSurfaceLayout");
            mChangeSfcRetry = true;
        }
    }
    
    /**
     * カメラパラメーターのセット
     * 
     * １）プレビューサイズの設定
     * ２）保存画像のサイズの設定
     * ３）フォーカスモードの設定
     * ４）フラッシュモードのセット
     * ５）ホワイトバランスの設定
     */
    private void setCameraParam() {
        if (mCamera != null) {
            Clog.d(CLASS_TAG, "Call");
            try {
                // Parameters are reread, so setFlashMode below works on the same instance and the
                // final setParameters applies everything at once.
                mCameraParams = mCamera.getParameters();
                
                // プレビューサイズの設定(16：9)
                List<Size> listSize = mCameraParams.getSupportedPreviewSizes();
                // The preview targets 16:9 with the height nearest the surface's shorter side,
                // e.g. 1080 on a 1920x1080 surface.
                float ratio = Common.MXE_ASPECT_RATIO_16_9;
                mPreviewSize = this.getBestPreviewSize(listSize, ratio, mSurfaceHeight);
                mCameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                Clog.d(CLASS_TAG, "setPreviewSize W = " + mPreviewSize.width + ", H = " + mPreviewSize.height);

                // 保存画像のサイズの設定
                listSize  = mCameraParams.getSupportedPictureSizes();
                // The picture size uses the chosen preview's aspect ratio and the height nearest
                // the preview height, so the JPEG has the framing of the preview.
                ratio     = Common.getAspectRatio(mPreviewSize.width, mPreviewSize.height);
                mPhotoSize = this.getBestPreviewSize(listSize, ratio, mPreviewSize.height);
                mCameraParams.setPictureSize(mPhotoSize.width, mPhotoSize.height);
                Clog.d(CLASS_TAG, "setPictureSize W = " + mPhotoSize.width + ", H = " + mPhotoSize.height);
                
                // フォーカスモードの設定
                if (mSupportAF) {
                    mCameraParams.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                    Clog.d(CLASS_TAG, "setFocusMode AUTO");
                }
                
                // フラッシュモードの設定
                if (mSupportFlash) {
                    // Flash is reapplied from the saved flag each time parameters are rebuilt.
                    if (mCamActivity.mIsFlashON) {
                        this.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    } else {
                        this.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }
                }
                
                // ホワイトバランスの設定
                if (mSupportWB)  {
                    mCameraParams.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
                    Clog.d(CLASS_TAG, "setWhiteBalance AUTO");
                }
                
                mCamera.setParameters(mCameraParams);
            } catch (Exception e) {
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                // A failure releases the camera and ends the activity with result 1.
                this.relCamera();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
            }
        }
    }
    
    /**
     * プレビューのサーフェイスレイアウトの再設定
     * 
     * @param		w			横幅
     * @param		h			縦幅
     * 
     * @return      true:レイアウト変更あり / false:レイアウト変更なし
     */
    private boolean changeSurfaceLayout(int w, int h) {
        int dispW, dispH;
        float pvW, pvH;

        // Landscape sizes are turned to portrait so display and preview are compared in one
        // orientation: the preview's dimensions swap, and the display takes the stored surface
        // dimensions swapped.
        if (w > h) {
            dispW = mSurfaceHeight;
            dispH = mSurfaceWidth;
            pvW   = h;
            pvH   = w;
        } else {
            dispW = mSurfaceWidth;
            dispH = mSurfaceHeight;
            pvW   = w;
            pvH   = h;
        }
        
        // The smaller ratio fits the whole preview inside the display. Example: display 1080x1776
        // with preview 1080x1920 gives ratios 1.0 and 0.925, so the layout becomes about 999x1776.
        float ratioW = dispW / pvW;
        float ratioH = dispH / pvH;
        float scale = (ratioH < ratioW) ? ratioH : ratioW;
        Clog.d(CLASS_TAG, "Scale    = " + scale);
        
        // The cast needs this view to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
        
        int layoutW = (int) (pvW * scale);
        int layoutH = (int) (pvH * scale);
        Clog.d(CLASS_TAG, "Layout w = " + layoutW + ", h = " + layoutH);
        boolean layoutChanged = false;
        // Params change only when the computed size differs from the current view size; the return
        // value drives the retry logic in both update methods.
        if (layoutW != getWidth() || layoutH != getHeight()) {
            params.height = layoutH;
            params.width  = layoutW;
            
            // Margins centre the view. Integer division runs before Math.round, so (1080-999)/2
            // gives 40; a margin is left as it was when there is no gap on that axis.
            if (layoutW < dispW) {
                params.leftMargin = Math.round((dispW - layoutW) / 2);
            }
            if (layoutH < dispH) {
                params.topMargin = Math.round((dispH - layoutH) / 2);
            }
            Clog.d(CLASS_TAG, "leftMargin = " + params.leftMargin + ", topMargin = " + params.topMargin);
            setLayoutParams(params);
            layoutChanged = true;
        }
        Clog.d(CLASS_TAG, "layoutChanged = " + layoutChanged);
        
        return layoutChanged;
    }
    
    /**
     * キャプチャーイメージプレビューの初期処理
     */
    private void initCaptureImagePreview() {
        Clog.d(CLASS_TAG, "Call");
        
        mRect     = new RectF();
        mPaint    = new Paint();
        mPaint.setAntiAlias(true);
        
        // Offsets start at zero; in touchPreview (0,0) in mOldPos and mLastPos means unset.
        mImagePos = new PointF(0F, 0F);
        mOldPos   = new PointF(0F, 0F);
        mLastPos  = new PointF(0F, 0F);
        
        mImgWidth  = mCamActivity.mCaptureBmp.getWidth();
        mImgHeight = mCamActivity.mCaptureBmp.getHeight();
        // A camera shot uses the bitmap size as view size and starts at offset zero.
        if (!mCamActivity.mIsGalleryBack) {   // プレビュー表示処理(カメラで撮影画像)
            mViewWidth   = mCamActivity.mCaptureBmp.getWidth();
            mViewHeight  = mCamActivity.mCaptureBmp.getHeight();
        } else {                              // プレビュー表示処理(ギャラリーで取り込み画像)
            mIsGallery   = true;
            mViewWidth   = mDispMetrics.widthPixels;
            mViewHeight  = mDispMetrics.heightPixels;
            Clog.d(CLASS_TAG, "mViewWidth = " + mViewWidth + " mViewHeight = " + mViewHeight);
            // A gallery image is centred on the display, e.g. 720x1280 on a 1080x1920 display
            // starts at (180, 320).
            mImagePos.x = (float)((double)(mViewWidth - mImgWidth) / 2.0);
            mImagePos.y = (float)((double)(mViewHeight - mImgHeight) / 2.0);
            Clog.d(CLASS_TAG, "mImagePos.x = " + mImagePos.x + " mImagePos.y = " + mImagePos.y);
        }
        // Example: a 1080x1920 image gives 1500, so a pinch that widens by 150 px raises the scale
        // by 0.1.
        mViewLength = (int)(((float)mImgWidth + (float)mImgHeight) / 2.0F);
    }
    
    /**
     * 指定の描画領域に描画情報を転送する
     */
    private void drawCanvas() {
        Canvas canvas = null;
        try {
            // lockCanvas returns null when the surface is not available, and then nothing is
            // drawn.
            canvas = mHolder.lockCanvas();
            
            if (canvas != null) {
                // Only the preview phase draws.
                switch(mCamActivity.mCamPhase) {
                case Common.PHASE_CAMERA_PREVIEW:  // プレビュー表示処理(カメラ/ギャラリー)
                    this.drawPreview(canvas);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        } finally {
            // The canvas is posted in finally, so a drawing exception still releases the lock.
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
    
    /**
     *  アクションに応じたプレビューの情報を転送する
     *  
     *  @param       canvas           指定の描画領域
     */
    private void drawPreview(Canvas canvas) {
        // Nothing is drawn without a captured bitmap.
        if (mCamActivity.mCaptureBmp != null) {
            if (!mIsGallery) {   // カメラで撮影画像
                this.updateCanvasForCamera(canvas);
            } else {             // ギャラリーで取り込み画像
                this.updateCanvasForGallery();
            }
            Clog.d(CLASS_TAG, "mRect.left = " + mRect.left + ", mRect.top= " + mRect.top);
            Clog.d(CLASS_TAG, "mRect.right = " + mRect.right + ", mRect.bottom= " + mRect.bottom);
            // Clearing to black keeps old pixels out of areas a shrunk or moved image no longer
            // covers; the whole bitmap is then scaled into mRect.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mCamActivity.mCaptureBmp, null, mRect, mPaint);
        }
    }
    
    /**
     * 指定のアスペクト比と一致する一番いいプレビューの画面サイズを取得する
     * 
     * @param		listPreviewSize		サポートしているプレビュー画面サイズの一覧
     * @param		ratio				指定のアスペクト比
     * @param		bestHeight			指定の縦サイズ
     * @return                          一番いいプレビューの画面サイズ
     */
    private Size getBestPreviewSize(List<Size> listPreviewSize, float ratio, int bestHeight) {
        Size bestSize = null;
        
        // A null list yields null.
        if (listPreviewSize != null) {
            float minHeightDiff = java.lang.Float.MAX_VALUE;
            Clog.d(CLASS_TAG, "Request ratio = " + ratio + ", bestHeight = " + bestHeight);
            
            for(Size currSize : listPreviewSize) {
                Clog.d(CLASS_TAG, "currSize W = " + currSize.width + ", H = " + currSize.height);
                // The first pass keeps sizes within ASPECT_TOLERANCE of the ratio and takes the
                // height nearest bestHeight; strict < keeps the earliest of equal candidates.
                // Example: 16:9 and 1080 over 1280x720, 1920x1080, 640x480 picks 1920x1080.
                if (ASPECT_TOLERANCE < Math.abs(Common.getAspectRatio(currSize.width, currSize.height) - ratio)) {
                    continue;
                }
                
                if (Math.abs(currSize.height - bestHeight) < minHeightDiff) {
                    bestSize = currSize;
                    minHeightDiff = Math.abs(currSize.height - bestHeight);
                }
            }
            
            // 無い場合、近くのサイズを取得する
            if (bestSize == null) {
                // No size matched the ratio, so the second pass ignores ratio and takes the
                // nearest height alone.
                minHeightDiff = java.lang.Float.MAX_VALUE;
                for(Size currSize : listPreviewSize) {
                    if (Math.abs(currSize.height - bestHeight) < minHeightDiff) {
                        bestSize = currSize;
                        minHeightDiff = Math.abs(currSize.height - bestHeight);
                    }
                }
                Clog.d(CLASS_TAG, "Nearest size W = " + bestSize.width + ", H = " + bestSize.height);
            } else {
                Clog.d(CLASS_TAG, "bestSize W = " + bestSize.width + ", H = " + bestSize.height);
            }
        }
        
        return bestSize;
    }
    
    /**
     * カメラがオートフォーカスに対応してかどうかを取得する
     * 
     * @return		true : サポートする / false:サポートしません
     */
    private boolean getSupportAutoFocus() {
        boolean ret = false;
        if (mCamera != null) {
            // mCameraParams must be loaded before this call, as setCameraSwitching does; a null
            // mode list gives false.
            List<String> listStr = mCameraParams.getSupportedFocusModes();
            if (listStr != null) {
                for(String str : listStr) {
                    if (str.equals(Parameters.FOCUS_MODE_AUTO)) {
                        ret = true;
                        break;
                    }
                }
            }
            Clog.d(CLASS_TAG, "" + ret);
        }
        return ret;
    }
    
    /**
     * オートフォーカスを開始する
     */
    private void startAutoFocus() {
        // Skipped without AF support. mIsAutofocus is set after autoFocus, and onAutoFocus clears
        // it on success or failure.
        if (mCamera != null && mSupportAF) {
            Clog.d(CLASS_TAG, "Call");
            try {
                mFocusImage.setImageResource(R.drawable.focus);
                mCamera.autoFocus(this);
                mIsAutofocus = true;
            } catch (Exception e) {
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                // A failure releases the camera and ends the activity with result 1.
                this.relCamera();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
            }
        }
    }
    
    /**
     * オートフォーカスを停止する
     */
    private void stopAutoFocus() {
        if (mCamera != null && mSupportAF) {
            Clog.d(CLASS_TAG, "Call");
            // Cancels only while focus is in progress, then resets the indicator to the neutral
            // focus image.
            if (!mIsAutofocus) {
                Clog.d(CLASS_TAG, "Not focus operation");
            } else {
                try {
                    mCamera.cancelAutoFocus();
                    mFocusImage.setImageResource(R.drawable.focus);
                    mIsAutofocus = false;
                } catch (Exception e) {
                    Clog.e(CLASS_TAG, "error = " + e.getMessage());
                    e.printStackTrace();
                    this.relCamera();
                    mCamActivity.mResult = 1;
                    mCamActivity.finish();
                }
            }
        }
    }
    
    /**
     * カメラがフラッシュに対応でかどうかを取得する
     * 
     * @return		true : 対応する / false:対応しません
     */
    private boolean getSupportFlash() {
        boolean ret = false;
        if (mCamera != null) {
            boolean isTorch = false;
            boolean isOff   = false;
            // Flash counts as supported only when both TORCH and OFF are listed, the two modes the
            // toggle uses; [off, auto, on, torch] gives true and [off, on] gives false. The loop
            // stops once both are seen.
            List<String> listStr = mCameraParams.getSupportedFlashModes();
            if (listStr != null) {
                for(String str : listStr) {
                    if (str.equals(Parameters.FLASH_MODE_TORCH)) {
                        isTorch = true;
                        ret = (isTorch && isOff);
                    }
                    if (str.equals(Parameters.FLASH_MODE_OFF)) {
                        isOff   = true;
                        ret = (isTorch && isOff);
                    }
                    if (ret) {
                        break;
                    }
                }
            }
            Clog.d(CLASS_TAG, "" + ret);
        }
        return ret;
    }
    
    /**
     * フラッシュ制御のフラグ変更
     * 
     * @param		flashMode	セットするフラッシュモード
     */
    private void setFlashMode(String flashMode) {
        // No effect without an open camera or flash support.
        if (mCamera != null && mSupportFlash) {
            Clog.d(CLASS_TAG, "" + flashMode);
            try {
                // The mode is set on the cached parameters and applied immediately.
                mCameraParams.setFlashMode(flashMode);
                mCamera.setParameters(mCameraParams);
                // The OFF mode clears the activity flag and shows the off icon; any other mode is
                // treated as on.
                if (flashMode == Parameters.FLASH_MODE_OFF) {
                    mFlashIcon.setImageResource(R.drawable.lightoff);
                    mCamActivity.mIsFlashON = false;
                } else {
                    mFlashIcon.setImageResource(R.drawable.lighton);
                    mCamActivity.mIsFlashON = true;
                }
            } catch (Exception e) {
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                this.relCamera();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
            }
        }
    }
    
    /**
     * カメラがホワイトバランスに対応でかどうかを取得する
     * 
     * @return		true : 対応する / false:対応しません
     */
    private boolean getSupportWhiteBalance() {
        boolean ret = false;
        if (mCamera != null) {
            // True only when automatic white balance is listed; a null list gives false.
            List<String> listStr = mCameraParams.getSupportedWhiteBalance();
            if (listStr != null) {
                for(String str : listStr) {
                    if (str.equals(Parameters.WHITE_BALANCE_AUTO)) {
                        ret = true;
                        break;
                    }
                }
            }
            Clog.d(CLASS_TAG, "" + ret);
        }
        return ret;
    }
    
    /**
     * 撮影処理時のタッチ処理
     * 
     * @param		event		イベント情報
     * 
     * @return		true:実装されたことを通知 / false:実装されていないことを通知
     */
    private boolean touchShooting(MotionEvent event) {
        boolean ret = false;
        // Only ACTION_DOWN with an open camera starts focus and is consumed; other actions return
        // false and reach the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mCamera != null) {
                this.startAutoFocus();
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * 編集処理時のタッチ処理
     * 
     * @param		event		イベント情報
     * 
     * @return		true:実装されたことを通知 / false:実装されていないことを通知
     */
    private boolean touchPreview(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        // Dragging uses screen-absolute raw coordinates; the pinch distance uses the view-local
        // coordinates of pointers 0 and 1.
        float x = event.getRawX();
        float y = event.getRawY();
        boolean isDraw = false;
        
        // The first event after a reset seeds the previous position, so the first move has zero
        // delta; a real touch at exactly (0,0) is treated the same way.
        if (mOldPos.x == 0F && mOldPos.y == 0F) {
            mOldPos.set(x, y);
        }
        
        // While mLastPos is set, the incoming position becomes mLastPos (x - (x - last) = last),
        // so after one finger of a pinch lifts, the remaining finger drags nothing until the
        // gesture ends.
        if (mLastPos.x != 0F || mLastPos.y != 0F) {
            x -= x - mLastPos.x;
            y -= y - mLastPos.y;
        }
        
        switch (event.getAction()) {
        // DOWN and UP clear the frozen position so a new gesture starts unfrozen.
        case MotionEvent.ACTION_DOWN:
            mLastPos.set(0F, 0F);
            break;
        case MotionEvent.ACTION_UP:
            mLastPos.set(0F, 0F);
            break;
        // ACTION_POINTER_UP freezes the current position.
        case MotionEvent.ACTION_POINTER_UP:
            mLastPos.set(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            // One pointer moves the offset by the raw delta, then it is clamped; mOldDist is reset
            // so a later pinch starts from its own distance.
            if (pointerCount == 1) {            // 移動
                mImagePos.x += (x - mOldPos.x);
                mImagePos.y += (y - mOldPos.y);
                if (!mIsGallery) {   // カメラで撮影画像
                    this.setPositionForCamera();
                } else {             // ギャラリーで取り込み画像
                    this.setPositionForGallery();
                }
                mOldDist = 0F;
                isDraw = true;
            } else if (pointerCount == 2) {     // ズーム
                // Pointer indices 0 and 1 give the two finger positions.
                PointF srcPt1 = new PointF(event.getX(0), event.getY(0));
                PointF srcPt2 = new PointF(event.getX(1), event.getY(1));
                float deffDist = this.getDistance(srcPt1, srcPt2);
                // The first two-pointer move only records the distance, so the scale does not
                // jump.
                if (mOldDist == 0F) mOldDist = deffDist;
                float moveDiff = deffDist - mOldDist;   // 差分を取る
                // Example: with mViewLength 1500, fingers moving from 300 to 450 px apart raise
                // the scale by 0.1.
                mScale += moveDiff / mViewLength;
                mOldDist = deffDist;
                
                // Clamp to the range chosen in surfaceCreated.
                if (mScale < mMinScale) mScale = mMinScale;
                if (mScale > mMaxScale) mScale = mMaxScale;
                Clog.d(CLASS_TAG, "Scale = " + mScale);
                isDraw = true;
            } else {
                mOldDist = 0F;
                isDraw = true;
            }
            break;
        default:
            break;
        }
        // Every event, frozen ones included, becomes the previous position for the next delta.
        mOldPos.set(x, y);
        
        if (isDraw)  this.drawCanvas();
        
        // Always consumed, so preview-phase touches never reach the superclass.
        return true;
    }
    
    /**
     * 二つ点間の距離を取得する
     * 
     * @param		srcPt1		一つ目の点の位置
     * @param		srcPt2		二つ目の点の位置
     */
    private float getDistance(PointF srcPt1, PointF srcPt2) {
        // Euclidean distance; (0,0) to (3,4) gives 5.
        float x = srcPt1.x - srcPt2.x;
        float y = srcPt1.y - srcPt2.y;
        float dist = (float)Math.sqrt(x * x + y * y);
        Clog.d(CLASS_TAG, "" + dist);
        return dist;
    }
    
    /**
     * jpegデータから保存用のイラストBitmapに変換する
     * 
     * @param		data		jpeg形式のデータ
     * 
     * @return		機種依存の角度補正したBitmap
     */
    private Bitmap getCaptureImageBitmap(byte[] data) {
        Bitmap retBmp = null;
        if (data != null) {
            try {
                // Bitmapデータ構造作成
                Options option = new Options();
                // サイズを取得
                option.inJustDecodeBounds = true;
                // A bounds-only decode reads the JPEG size without allocating pixels.
                BitmapFactory.decodeByteArray(data, 0, data.length, option);
                int srcW = option.outWidth;
                int srcH = option.outHeight;
                // The preview size is the decode target.
                int dstW = mPreviewSize.width;
                int dstH = mPreviewSize.height;
                Clog.d(CLASS_TAG, "src W = " + srcW + ", H = " + srcH);
                Clog.d(CLASS_TAG, "dst W = " + dstW + ", H = " + dstH);
                
                // 読み込むサイズを算出
                int sampleSize = 1;
                // The sample size stays 1 unless the preview is larger than the JPEG on either
                // axis; in that case it is the floor of the width ratio.
                if (dstW > srcW || dstH > srcH) { 
                    double widthRatio  = (double)srcW / dstW;
                    sampleSize = (int)(Math.floor(widthRatio));
                }
                Clog.d(CLASS_TAG, "sampleSize = " + sampleSize);
                
                // サイズ指定で読み込み
                option.inJustDecodeBounds = false;
                option.inSampleSize       = sampleSize;
                
                // Full decode with the chosen sample size; a null result leaves retBmp null.
                Bitmap dstBimp = BitmapFactory.decodeByteArray(data, 0, data.length, option);
                
                if (dstBimp != null) {
                    dstW = dstBimp.getWidth();
                    dstH = dstBimp.getHeight();
                    Clog.d(CLASS_TAG, "decode W = " + dstW + ", H = " + dstH);
                    
                    // The ratio is compared exactly with the 16:9 constant.
                    float ratio = Common.getAspectRatio(dstW, dstH);
                    int ofsY = 0;
                    
                    // 16：9に合わせる
                    boolean isClip = false;
                    // The decoded image is clipped to 16:9 unless its ratio is exactly 16:9.
                    // The new height uses integer arithmetic: a 1920x1440 decode gives dstH =
                    // 1920*9/16 = 1080 and ofsY = (1440-1080)/2 = 180, so the clip takes the
                    // vertical middle.
                    if (ratio != Common.MXE_ASPECT_RATIO_16_9) {
                        srcH = dstH;
                        dstH = Math.round(dstW * 9 / 16);
                        ofsY = Math.round((srcH - dstH) / 2);
                        isClip = true;
                        Clog.d(CLASS_TAG, "Clip" +
                                " srcH = " + srcH + ", dstH = " + dstH + ", ofsY = " + ofsY);
                    }
                    
                    // A landscape bitmap is cropped and rotated in one createBitmap call by
                    // getCameraDegrees (90 back, 270 front), so 1920x1080 becomes 1080x1920; the
                    // decoded source is then recycled.
                    if (dstW > dstH) {  // 縦を回転
                        Clog.d(CLASS_TAG, "Rotate Bitmap");
                        Matrix mat = new Matrix();
                        mat.postRotate(this.getCameraDegrees());
                        retBmp = Bitmap.createBitmap(dstBimp, 0, ofsY, dstW, dstH, mat, true);
                        dstBimp.recycle();
                        dstW = retBmp.getWidth();
                        dstH = retBmp.getHeight();
                    } else {
                        // Portrait or square bitmaps are only clipped when needed; otherwise the
                        // decoded bitmap is returned as is.
                        if (isClip) {   // 16：9補正のみ
                            retBmp = Bitmap.createBitmap(dstBimp, 0, ofsY, dstW, dstH);
                            dstBimp.recycle();
                            dstW = retBmp.getWidth();
                            dstH = retBmp.getHeight();
                        } else {
                            retBmp = dstBimp;
                        }
                    }
                    Clog.d(CLASS_TAG, "Width = " + dstW + ", Height = " + dstH);
                }
            } catch (Exception e) {
                // Any failure here ends the activity with result 1.
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
            }
        }
        return retBmp;
    }
    
    //============================= イメージ保存処理 ====================================
    /**
     * 取り込み画像のイメージ保存（JPEG化）処理
     */
    private void saveCaptureImage() {
        Clog.d(CLASS_TAG, "Save Start --->");
        // Without a captured bitmap, saving ends the activity with result 1.
        if (mCamActivity.mCaptureBmp == null) {
            Clog.e(CLASS_TAG, "captuerBmp = null");
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        } else {
            // mIsWait blocks input during the save; the progress dialog stays until
            // CaptureImageSavedCB or the failure branch hides it.
            mIsWait = true;
            CommonDialog.dispProgressDialog(mCamActivity, R.string.progress_saving_msg);
            Clog.d(CLASS_TAG, "ShotParts = " + getPartsName(mCamActivity.mShotParts));
            Bitmap capturedBmp = null;
            FileOutputStream stream = null;
            boolean ret = true;
            try {
                capturedBmp = Bitmap.createBitmap(mCamActivity.mCaptureBmp);
                Clog.d(CLASS_TAG, "capturedBmp = " + capturedBmp.getWidth() + " : " + capturedBmp.getHeight());
                // The current preview, with its drag and zoom, is drawn onto a canvas at the
                // bitmap's own size, so the saved image has the framing the user set.
                Canvas canvas = new Canvas(capturedBmp);
                drawPreview(canvas);
                
                // フロントカメラの場合は半分に縮小して中央に配置する
                int cameraID = getActivityCameraID();
                // Front-camera shots are halved and centred on a transparent ARGB canvas of the
                // same size, e.g. 1080x1920 becomes 540x960 drawn at (270, 480).
                if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    int width  = capturedBmp.getWidth();
                    int height = capturedBmp.getHeight();
                    Bitmap remakeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Bitmap newBitmap = Bitmap.createScaledBitmap(capturedBmp, width/2, height/2, false);
                    int newWidth  = newBitmap.getWidth();
                    int newHeight = newBitmap.getHeight();
                    Canvas reCanvas = new Canvas(remakeBitmap);
                    reCanvas.drawBitmap(newBitmap, (width - newWidth)/2, (height - newHeight)/2, null);
                    newBitmap.recycle();
                    capturedBmp = remakeBitmap;
                }
                
                // 保存名を取得
                File imageFile = this.getOutputImageFile();
                // A null file means the directory could not be created, and the save fails.
                if (imageFile != null) {
                    stream = new FileOutputStream(imageFile, false);
                    // The file is overwritten (append is false) with a JPEG at SAVE_JPEG_QUALITY;
                    // a false compress result counts as failure.
                    if (capturedBmp.compress(CompressFormat.JPEG, SAVE_JPEG_QUALITY, stream)) {
                        stream.flush();
                    } else {
                        Clog.e(CLASS_TAG, "Bitmap compress error");
                        ret = false;
                    }
                } else  {
                    Clog.e(CLASS_TAG, "imageFile = null");
                    ret = false;
                }
            } catch (FileNotFoundException e) {
                Clog.e(CLASS_TAG, e.getMessage());
                e.printStackTrace();
                ret = false;
            } catch (IOException e) {
                Clog.e(CLASS_TAG, e.getMessage());
                e.printStackTrace();
                ret = false;
            } catch (Exception e) {
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                ret = false;
            } finally {
                // The stream is closed in every case, and a close failure also fails the save.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Clog.e(CLASS_TAG, e.getMessage());
                        e.printStackTrace();
                        ret = false;
                    }
                }
            }
            
            // The saved bitmap is recycled whether or not the write succeeded.
            if (capturedBmp != null) {
                capturedBmp.recycle();
            }
            
            // Success posts MediaStore registration; failure hides progress, shows a toast and
            // returns to the selection phase.
            if (ret) {
                Handler handler = new Handler();
                handler.post(new CaptureImageSavedCB());
            } else {
                CommonDialog.hideProgressDialog();
                CommonDialog.dispToast(mCamActivity.getApplicationContext(), R.string.toast_save_file_error, Toast.LENGTH_LONG);
                postCameraPhaseChange(Common.PHASE_CAMERA_SELECT);
            }
        }
    }

    //============================= イメージ保存ファイル名取得 ====================================
    /**
     * 取り込み画像のイメージのJPEGファイル生成
     * @return			JPEGファイルの生成のFileインスタンス
     */
    private File getOutputImageFile() {
        File imageFile = null;
        try {
            // 保存先ディレクトリ
            File SnapDanceDir = new File(getImageSaveDirPath());
            // The directory is created if needed; if that fails, null is returned.
            if (!Common.createDirectory(getImageSaveDirPath())) {
                Clog.e(CLASS_TAG, "Failed to create directory");
            } else{
                // 画像の保存領域指定
                String fileName = getPartsName(mCamActivity.mShotParts);
                
                // 保存先のフルパスを取得する
                String path = SnapDanceDir.getPath() + File.separator + fileName + ".jpg";
                // The file is named after the shot part, so each part has one file and a repeated
                // save replaces it.
                Clog.d(CLASS_TAG, "path = " + path);

                // メディアストアへの取り込みはすでに画像がある場合
                // 削除してから追加する
                imageFile = new File(path);
                // The MediaStore row of an existing file is deleted by matching its DATA path, so
                // the insert after saving does not add a second entry; a delete failure only sets
                // mResult to 1 and the file is still returned.
                if (imageFile.exists()) {
                    try {
                        ContentResolver cr = mCamActivity.getContentResolver();
                        String where = Images.Media.DATA + " = ?";
                        String[] selectionArgs = { path };
                        cr.delete(Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
                    } catch (Exception e) {
                        Clog.e(CLASS_TAG, "error = " + e.getMessage());
                        e.printStackTrace();
                        mCamActivity.mResult = 1;
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure sets mResult to 1 and returns imageFile as it stands, null if it
            // was never assigned.
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
        }
        return imageFile;
    }
    
    //============================= イメージ保存処理 ====================================
    /**
     * 保存完了後のメディアストアへの登録
     */
    class CaptureImageSavedCB implements Runnable {
        @Override
        public void run() {
            Clog.d(CLASS_TAG, "CaptureImageSavedCB");
            // Runs from the Handler after the JPEG is written; the path is rebuilt the way
            // getOutputImageFile builds it, and SIZE is read from the written file.
            try {
                ContentValues values = new ContentValues();
                ContentResolver cr = mCamActivity.getContentResolver();

                String path = getImageSaveDirPath() + File.separator + getPartsName(mCamActivity.mShotParts) + ".jpg";
                // One timestamp fills all three date columns.
                long   date = System.currentTimeMillis();
                values.put(Images.Media.TITLE,         getPartsName(mCamActivity.mShotParts));
                values.put(Images.Media.MIME_TYPE,     "image/jpeg");
                values.put(Images.Media.DATA,          path);
                values.put(Images.Media.DATE_ADDED,    Long.valueOf(date));
                values.put(Images.Media.SIZE,          new File(path).length());
                values.put(Images.Media.DATE_TAKEN,    Long.valueOf(date));
                values.put(Images.Media.DATE_MODIFIED, Long.valueOf(date));
                cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                // mUpdate tells the activity a new image was stored.
                mCamActivity.mUpdate = true;
            } catch (Exception e) {
                // On failure the activity ends with result 1 and the steps after the catch are
                // skipped.
                Clog.e(CLASS_TAG, "error = " + e.getMessage());
                e.printStackTrace();
                mCamActivity.mResult = 1;
                mCamActivity.finish();
                return;
            }
            
            // After registration: clear busy, hide progress, release the camera and go to the
            // selection phase.
            mIsWait = false;
            CommonDialog.hideProgressDialog();
            Clog.d(CLASS_TAG, "<--- Save end");
            relAllResource();
            postCameraPhaseChange(Common.PHASE_CAMERA_SELECT);
        }
    }
    
    /**
     * 撮影のやり直し
     */
    private void retakePicture() {
        Clog.d(CLASS_TAG, "Call");
        // Busy is cleared before the shooting phase is posted.
        mIsWait = false;
        this.postCameraPhaseChange(Common.PHASE_CAMERA_SHOOTING);
    }
    
    /**
     * 撮影パーツ名の取得
     * 
     * @param		partsType	パーツ種別
     * @return		パーツ名
     */
    private String getPartsName(int partsType) {
        // partsType must be a valid index into the parts-name table.
        return mCamActivity.getString(Common.tPartsNameID[partsType]);
    }
    
    /**
     * プレビュー開始通知コールバック
     */
    class StartPreviewCB implements Camera.PreviewCallback {
        /**
         * 最初のプレビューフレームで通知を解除し、オートフォーカスを開始する
         * 
         * @param		data		プレビューデータ
         * @param		camera		Camera情報
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Clog.d(CLASS_TAG, "size = " + data.length);
            // Runs on the first preview frame: it removes itself so later frames are not delivered
            // here, clears mIsWait and starts autofocus.
            mCamera.setPreviewCallback(null);
            mIsWait = false;
            startAutoFocus();
        }
    }
    
    /**
     * カメラの解放
     */
    public void relCamera() {
        if (mCamera != null) {
            Clog.d(CLASS_TAG, "Call");
            // Order: cancel focus while the camera is usable, remove the preview callback, stop,
            // release, then null; once mCamera is null, further calls do nothing.
            stopAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    
    /**
     * リソースの解放
     */
    private void relAllResource() {
        Clog.d(CLASS_TAG, "Call");

        // Releases the camera and hides any progress dialog; called when the surface is destroyed
        // and after a save.
        this.relCamera();
        
        CommonDialog.hideProgressDialog();
    }
    
    /**
     * 保存フォルダ名
     * 
     * @return      保存先の文字列パス名
     */
    private String getImageSaveDirPath() {
        // The save directory comes from the activity's mDirPath.
        return mCamActivity.mDirPath;
    }

    /**
     * カメラ状態変更時に呼ばれる
     */
    public void changePhase() {
        Clog.d(CLASS_TAG, "Call");
        // Clears busy, hides the focus indicator and stops the preview but leaves the camera open;
        // errors end the activity with result 1.
        mIsWait = false;
        try {
            mFocusImage.setVisibility(View.INVISIBLE);
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        } catch (Exception e) {
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            mCamActivity.mResult = 1;
            mCamActivity.finish();
        }
    }
    
    /**
     * 更新中のカメラで撮影した画像の描画領域情報の更新
     * 
     * @param		canvas		Canvas情報
     */
    private void updateCanvasForCamera(Canvas canvas) {
        // The rectangle grows by half the scale change on each side of the offset: width 1080 at
        // scale 1.5 adds 540, so left is x-270 and right is canvas width + x + 270. Right and
        // bottom are based on the canvas size, not mViewWidth and mViewHeight.
        float rectWidth = (mViewWidth * mScale) - mViewWidth;
        float rectHeight =  (mViewHeight * mScale) - mViewHeight;
        float rectWidthHalf = 0F;
        float rectHeightHalf = 0F;
        
        if (rectWidth != 0F) {
            rectWidthHalf = rectWidth / 2F;
        }
        
        if (rectHeight != 0F) {
            rectHeightHalf = rectHeight / 2F; 
        }
        
        float startX1 = mImagePos.x - rectWidthHalf;
        float startY1 = mImagePos.y - rectHeightHalf;
        float startX2 = canvas.getWidth() + mImagePos.x + rectWidthHalf;
        float startY2 = canvas.getHeight() + mImagePos.y + rectHeightHalf;
        Clog.d(CLASS_TAG, "mImagePos.x = " + mImagePos.x + ", mImagePos.y = " + mImagePos.y);
        Clog.d(CLASS_TAG, "rectWidthHalf = " + rectWidthHalf + ", rectHeightHalf = " + rectHeightHalf);
        Clog.d(CLASS_TAG, "startX1 = " + startX1 + ", startY1 = " + startY1);
        Clog.d(CLASS_TAG, "startX2 = " + startX2 + ", startY2= " + startY2);
        mRect.set(startX1, startY1, startX2, startY2);
    }
    
    /**
     * 更新中のギャラリーから取り込んだ画像の描画領域情報の更新
     */
    private void updateCanvasForGallery() {
        // Same centred growth based on the image size: a 720x1280 image at (180, 320) with scale 2
        // spans -180 to 1260 horizontally, 1440 wide.
        float rectWidth = (mImgWidth * mScale) - mImgWidth;
        float rectHeight =  (mImgHeight * mScale) - mImgHeight;
        float rectWidthHalf = 0F;
        float rectHeightHalf = 0F;
        
        if (rectWidth != 0F) {
            rectWidthHalf = rectWidth / 2F;
        }
        
        if (rectHeight != 0F) {
            rectHeightHalf = rectHeight / 2F; 
        }
        
        float startX1 = mImagePos.x - rectWidthHalf;
        float startY1 = mImagePos.y - rectHeightHalf;
        float startX2 = mImgWidth + mImagePos.x + rectWidthHalf;
        float startY2 = mImgHeight + mImagePos.y + rectHeightHalf;
        Clog.d(CLASS_TAG, "mImagePos.x = " + mImagePos.x + ", mImagePos.y = " + mImagePos.y);
        Clog.d(CLASS_TAG, "rectWidthHalf = " + rectWidthHalf + ", rectHeightHalf = " + rectHeightHalf);
        Clog.d(CLASS_TAG, "startX1 = " + startX1 + ", startY1 = " + startY1);
        Clog.d(CLASS_TAG, "startX2 = " + startX2 + ", startY2= " + startY2);
        mRect.set(startX1, startY1, startX2, startY2);
    }
    
    /**
     * カメラで撮影した画像の位置情報の補正（はみ出し防止）
     */
    private void setPositionForCamera() {
        // The drag offset is clamped using the scaled view size against the stored surface size.
        int dstW = (int)(Math.floor(mViewWidth * mScale));
        int dstH = (int)(Math.floor(mViewHeight * mScale));
        PointF minPos = new PointF();
        PointF maxPos = new PointF();
        Clog.d(CLASS_TAG, "dst W = " + dstW + ", H = " + dstH);
        Clog.d(CLASS_TAG, "srf W = " + mSurfaceWidth + ", H = " + mSurfaceHeight);
        
        // A scaled image narrower than the surface stays within half the gap either way; surface
        // 1080, view 1080 and scale 0.5 give dstW 540 and the range -270 to 270.
        if (dstW < mSurfaceWidth) {
            minPos.x = -(mSurfaceWidth - dstW) * 0.5f;
            if (mImagePos.x < minPos.x) {
                mImagePos.x = minPos.x;
            }
            
            maxPos.x = (mSurfaceWidth - dstW) * 0.5f;
            if (mImagePos.x > maxPos.x) {
                mImagePos.x = maxPos.x;
            }
        } else {
            // A wider image gets a range tied to the scale; surface 1080, view 1080 and scale 2
            // give dstW 2160 and the range -1080 to 1080.
            minPos.x = (mSurfaceWidth * mScale) * 0.5f - dstW;
            if (mImagePos.x < minPos.x) {
                mImagePos.x = minPos.x;
            }
            
            maxPos.x = (mSurfaceWidth * mScale) * 0.5f;
            if (mImagePos.x > maxPos.x) {
                mImagePos.x = maxPos.x;
            }
        }
        
        // The vertical axis uses the same two cases with heights.
        if (dstH < mSurfaceHeight) {
            minPos.y = -(mSurfaceHeight - dstH) * 0.5f;
            if (mImagePos.y < minPos.y) {
                mImagePos.y = minPos.y;
            }
            
            maxPos.y = (mSurfaceHeight - dstH) * 0.5f;
            if (mImagePos.y > maxPos.y) {
                mImagePos.y = maxPos.y;
            }
        } else {
            minPos.y = (mSurfaceHeight * mScale) * 0.5f - dstH;
            if (mImagePos.y < minPos.y) {
                mImagePos.y = minPos.y;
            }
            
            maxPos.y = (mSurfaceHeight * mScale) * 0.5f;
            if (mImagePos.y > maxPos.y) {
                mImagePos.y = maxPos.y;
            }
        }
        Clog.d(CLASS_TAG, "Pos X    = " + mImagePos.x + ", Y = " + mImagePos.y);
        Clog.d(CLASS_TAG, "minPos X = " + minPos.x + ", Y = " + minPos.y);
        Clog.d(CLASS_TAG, "maxPos X = " + maxPos.x + ", Y = " + maxPos.y);
    }
    
    /**
     * ギャラリーから取り込んだ画像の位置情報の補正（はみ出し防止）
     */
    private void setPositionForGallery() {
        // Both gallery branches use the same limits. dw is half the scale growth, so at minPos the
        // scaled right edge meets the surface's left edge and at maxPos the scaled left edge meets
        // its right edge; width 720 at scale 2 gives dstW 1440, dw 360 and min -1080.
        int dstW = (int)(Math.floor(mImgWidth * mScale));
        int dstH = (int)(Math.floor(mImgHeight * mScale));
        PointF minPos = new PointF();
        PointF maxPos = new PointF();
        Clog.d(CLASS_TAG, "dst W = " + dstW + ", H = " + dstH);
        Clog.d(CLASS_TAG, "srf W = " + mSurfaceWidth + ", H = " + mSurfaceHeight);
        
        if (dstW < mSurfaceWidth) {
            float dw = (float)(((double)mImgWidth * mScale - (double)mImgWidth) / 2.0);
            minPos.x = -(dstW - dw);
            if (mImagePos.x < minPos.x) {
                mImagePos.x = minPos.x;
            }
            
            maxPos.x = mSurfaceWidth + dw;
            if (mImagePos.x > maxPos.x) {
                mImagePos.x = maxPos.x;
            }
        } else {
            float dw = (float)(((double)mImgWidth * mScale - (double)mImgWidth) / 2.0);
            minPos.x = -(dstW - dw);
            if (mImagePos.x < minPos.x) {
                mImagePos.x = minPos.x;
            }
            
            maxPos.x = mSurfaceWidth + dw;
            if (mImagePos.x > maxPos.x) {
                mImagePos.x = maxPos.x;
            }
        }
        
        // The vertical axis uses the same limits with heights.
        if (dstH < mSurfaceHeight) {
            float dh = (float)(((double)mImgHeight * mScale - (double)mImgHeight) / 2.0);
            minPos.y = -(dstH - dh);
            if (mImagePos.y < minPos.y) {
                mImagePos.y = minPos.y;
            }
            
            maxPos.y = mSurfaceHeight  + dh;
            if (mImagePos.y > maxPos.y) {
                mImagePos.y = maxPos.y;
            }
        } else {
            float dh = (float)(((double)mImgHeight * mScale - (double)mImgHeight) / 2.0);
            minPos.y = -(dstH - dh);
            if (mImagePos.y < minPos.y) {
                mImagePos.y = minPos.y;
            }
            
            maxPos.y = mSurfaceHeight  + dh;
            if (mImagePos.y > maxPos.y) {
                mImagePos.y = maxPos.y;
            }
        }
        Clog.d(CLASS_TAG, "Pos X    = " + mImagePos.x + ", Y = " + mImagePos.y);
        Clog.d(CLASS_TAG, "minPos X = " + minPos.x + ", Y = " + minPos.y);
        Clog.d(CLASS_TAG, "maxPos X = " + maxPos.x + ", Y = " + maxPos.y);
    }
    
    /**
     * 選択したポーズ画像に合わせてカメラ切り替えボタンの表示/非表示
     */
    private void setCameraSwitchingIcon() {
        mSwitchingIcon  = (ImageView)mCamActivity.findViewById(R.id.switching_icon);
        
        // The switch icon is removed from layout (GONE) for every shot part except HEAD_F.
        if (mCamActivity.mShotParts != Common.PARTS_TYPE_HEAD_F) {
            mSwitchingIcon.setVisibility(View.GONE);
        } else {
            if (mSwitchingIcon != null) {
                mSwitchingIcon.setOnClickListener(this);
            }
            // For HEAD_F it is visible only when more than one camera exists.
            if (1 < this.getNumberOfCameras()) {     // ２つ以上のカメラがある場合
                mSwitchingIcon.setVisibility(View.VISIBLE);
            } else {                                 // ２つ未満のカメラしかない場合
                mSwitchingIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * カメラのオープン処理
     * 
     * @param		cameraID	使用するカメラID
     */
    private void setCameraSwitching(int cameraID) {
        try {
            // カメラ切り替え
            this.relCamera();
            // Any previous camera was released just before this; the new one opens by ID and its
            // parameters load before the support checks, which read mCameraParams.
            mCamera         = Camera.open(cameraID);
            mCameraParams   = mCamera.getParameters();
            mSupportAF      = this.getSupportAutoFocus();
            mSupportFlash   = this.getSupportFlash();
            // Applies the saved flash state and icon; mFlashIcon must already be looked up.
            this.updateSupportFlashWithFlashOnOff();
            mSupportWB      = this.getSupportWhiteBalance();
            // The preview is rotated 90 degrees for the portrait layout; the holder is attached
            // before startPreview.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (java.io.IOException ioE) {
            // A failure to open or set up releases the camera and ends the activity with result 1.
            Clog.e(CLASS_TAG, "" + ioE.getMessage());
            ioE.printStackTrace();
            this.relCamera();
            this.setActivityFinishWithResultNG();
        } catch (Exception e) {
            Clog.e(CLASS_TAG, "error = " + e.getMessage());
            e.printStackTrace();
            this.relCamera();
            this.setActivityFinishWithResultNG();
        }
    }
    
    /**
     * Activityクラスのカメラ切替対応のインデックスを取得
     * 
     * @return		Activityクラスのカメラ切替対応のインデックス
     */
    private int getActivityCameraID() {
        return mCamActivity.mCameraID;
    }
    
    /**
     * Activityクラスのカメラ切替対応のインデックスを設定
     * 
     * @param		cameraID	Activityクラスのカメラ切替対応のインデックス
     */
    private void setActivityCameraID(int cameraID) {
        mCamActivity.mCameraID = cameraID;
    }
    
    /**
     * Activityクラスのカメラ切替対応のインデックスを反転
     *  BACK : 0 ⇔ FRONT : 1
     */
    private void setReverseActivityCameraID() {
        int cameraID = getActivityCameraID();
        // BACK becomes FRONT; any other ID becomes BACK.
        this.setActivityCameraID((cameraID == Camera.CameraInfo.CAMERA_FACING_BACK)
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    
    /**
     * フラッシュON/OFF対応にアイコン表示を変更
     */
    private void updateSupportFlashWithFlashOnOff() {
        if (mSupportFlash) {
            mFlashIcon.setVisibility(View.VISIBLE);
            mFlashIcon.setOnClickListener(this);
            if (mCamActivity.mIsFlashON) {
                this.setFlashMode(Parameters.FLASH_MODE_TORCH);
            } else {
                this.setFlashMode(Parameters.FLASH_MODE_OFF);
            }
        } else {
            mFlashIcon.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * カメラの台数を取得
     * 
     * @return		カメラの数
     */
    private int getNumberOfCameras() {
        return android.hardware.Camera.getNumberOfCameras();
    }
    
    /**
     * カメラの機種依存、角度の補正
     * 
     * @return		カメラの機種依存、角度の補正(９０、２７０)
     */
    private int getCameraDegrees() {
        int   cameraID  = this.getActivityCameraID();
        // 90 for the back camera and for any other ID, 270 for the front; used to rotate the
        // decoded JPEG upright.
        int   degrees   = 90;
        if (cameraID == Camera.CameraInfo.CAMERA_FACING_BACK)   degrees = 90;
        if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT)  degrees = 270;
        return degrees;
    }
    
    /**
     * 結果NGでActivityを終了する
     * 
     */
    private void setActivityFinishWithResultNG() {
        // Shared exit path for camera open failures.
        mCamActivity.mResult = 1;
        mCamActivity.finish();
    }

    /**
     * ポーズ画像に合わせた枠画像のセット
     * 
     */
    private void setFrameImageForShotPart() {
        int   cameraID = this.getActivityCameraID();
        ImageView frameImage = (ImageView)mCamActivity.findViewById(R.id.farame_image);

        if (frameImage != null) {
            // The front camera uses a fixed frame and the back camera's frame is chosen by shot
            // part; any other ID leaves the frame unchanged.
            if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT)    frameImage.setImageResource(R.drawable.framehf2);
            if (cameraID == Camera.CameraInfo.CAMERA_FACING_BACK)     frameImage.setImageResource(Common.tFrameImageID[mCamActivity.mShotParts]);
        }
    }
    
    /**
     * ポーズ画像に合わせたマスク画像のセット
     * 
     */
    private void setMaskImageForShotPart() {
        int   cameraID = this.getActivityCameraID();
        ImageView maskImage = (ImageView)mCamActivity.findViewById(R.id.mask_image);

        if (maskImage != null) {
            // The mask follows the same rule as the frame.
            if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT)    maskImage.setImageResource(R.drawable.maskhf2);
            if (cameraID == Camera.CameraInfo.CAMERA_FACING_BACK)     maskImage.setImageResource(Common.tMaskImageID[mCamActivity.mShotParts]);
        }
    }
    
    /**
     * カメラのデザインレイアウトの表示／非表示
     * 
     * @param		visibility	View.VISIBLE / View.INVISIBLE
     */
    private void setCameraViewFrameLayoutVisibility(int visibility) {
        int   cameraID = this.getActivityCameraID();
        // Only the front camera toggles this layout; for the back camera the call does nothing.
        if (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            FrameLayout frameLayout = (FrameLayout)mCamActivity.findViewById(R.id.camera_view_layout);
            frameLayout.setVisibility(visibility);
        }
    }
    
    /**
     * カメラ撮影結果表示用のアニメーションの開始
     * 
     */
    private void startAnimationForCameraPreView() {
        // Delegates to the activity; called when a camera shot enters the preview phase.
        mCamActivity.startAnimationForCameraPreView();
    }

}

/*
 * Singleton that drives a screen recording for a social post. executePostSNS(START) writes the
 * audio (Facebook only), shows the progress dialog and resets the frame index. Each CAPTURE reads
 * GL pixels on the caller's thread and queues a JPEG write on mHandler. When the index reaches
 * mCaptureImageMax, ScreenShotAsyncTask builds the mp4 (and the GIF for Twitter), then
 * postSNSDialogOnUiHandler deletes the temporary audio and JPEGs and shows the share dialog.
 * initScreenShotUtil must run first, and setPostType followed by setCaptureVideoSpec before START,
 * because every step reads mActivity, the screen size, mPostType and the capture limits.
 */
package jp.ralnetro.android.snapdance.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.Common;
import jp.ralnetro.android.snapdance.dialog.ProgressBarDialogFragment;
import jp.ralnetro.android.snapdance.dialog.ProgressMsgDialogFragment;
import jp.ralnetro.android.snapdance.sns.GLES10Util;
import jp.ralnetro.android.snapdance.sns.ShareUtil;

public final class ScreenShotUtil {
	private static final String TAG = ScreenShotUtil.class.getSimpleName();

	public static final int READ_GLPIXELS_ID_START = 0;
	public static final int READ_GLPIXELS_ID_CAPTURE = READ_GLPIXELS_ID_START + 1;
	public static final int READ_GLPIXELS_ID_FINISH = READ_GLPIXELS_ID_START + 2;
	public static final int READ_GLPIXELS_ID_CANCEL = READ_GLPIXELS_ID_START + 3;

	private static final int SNS_POST_ID_FACEBOOK = 0;
	private static final int SNS_POST_ID_TWITTER = 1;

	private static final int FB_CAPTURE_VIDEO_PLAY_TIME = 10;	// 再生時間 10秒
	private static final int FB_CAPTURE_VIDEO_FPS = 15;			// 再生フレーム 15fps
	/**
	 * 15 fps × 10 s = 150 frames.
	 */
	private static final int FB_CAPTURE_IMAGE_MAX = FB_CAPTURE_VIDEO_FPS * FB_CAPTURE_VIDEO_PLAY_TIME;	// 全体フレーム数
	private static final int TW_CAPTURE_VIDEO_PLAY_TIME = 5;	// 再生時間 5秒
	private static final int TW_CAPTURE_VIDEO_FPS = 15;			// 再生フレーム 15fps
	/**
	 * 15 fps × 5 s = 75 frames.
	 */
	private static final int TW_CAPTURE_IMAGE_MAX = TW_CAPTURE_VIDEO_FPS * TW_CAPTURE_VIDEO_PLAY_TIME;	// 全体フレーム数
	private static final int TW_ANIMATED_GIF_PLAY_TIME = 5;	// 再生時間 5秒
	private static final int TW_ANIMATED_GIF_FPS = 10;			// 再生フレーム 10fps
	private static final int TW_ANIMATED_GIF_DELAY = 100;		// 10Frame = 100ms間隔
	/**
	 * 10 × 5 = 50 frames at 100 ms each, so the GIF uses only JPEGs 0 to 49 of the 75 Twitter
	 * captures.
	 */
	private static final int TW_ANIMATED_GIF_IMAGE_MAX = TW_ANIMATED_GIF_FPS * TW_ANIMATED_GIF_PLAY_TIME;// 全体フレーム数

	private static final int CAPTURE_VIDEO_WIDTH  = 480;
	private static final int CAPTURE_VIDEO_HEIGHT = 270;
	private static final int ANIMATED_GIF_WIDTH  = 340;
	private static final int ANIMATED_GIF_HEIGHT = 190;

	private static ScreenShotUtil singletonInstance;
	private Activity mActivity = null;
	private AssetManager mAssetManager = null;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mCapturingIndex = 0;			// 現在保存ファイルidx
	private Bitmap mCapturedBitmap = null;
	private boolean mIsCapturing = false;
	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, and every
	 * queued write, the async-task start and the dialog run on that thread.
	 */
	private Handler mHandler = new Handler();

	private int mCaptureVideoPlayTimeSec = FB_CAPTURE_VIDEO_PLAY_TIME;
	private int mCaptureVideoFps = FB_CAPTURE_VIDEO_FPS;
	/**
	 * Starts at the Facebook value 150 until setCaptureVideoSpec runs.
	 */
	private int mCaptureImageMax = mCaptureVideoFps * mCaptureVideoPlayTimeSec;
	private int mPostType;

	public static ScreenShotUtil getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new ScreenShotUtil();
		}
		return singletonInstance;
	}

	/**
	 * Stores the screen size that every pixel read and bitmap uses, then creates the internal and
	 * external output directories.
	 */
	public void initScreenShotUtil(Activity act, int screenWidth, int screenHeight) {
		Clog.d(TAG, "Initialization");
		mActivity = act;
		mAssetManager = mActivity.getAssets();
		mScreenWidth  = screenWidth;
		mScreenHeight = screenHeight;

		writeToDirectoryScreenShot();
	}

	public void setPostType(int type) {
		mPostType = type;
	}

	public int getPostType() {
		return mPostType;
	}

	/**
	 * A type other than Facebook or Twitter leaves the previous values in place.
	 */
	public void setCaptureVideoSpec() {
		if (mPostType == SNS_POST_ID_FACEBOOK) {
			mCaptureVideoPlayTimeSec = FB_CAPTURE_VIDEO_PLAY_TIME;
			mCaptureVideoFps = FB_CAPTURE_VIDEO_FPS;
			mCaptureImageMax = FB_CAPTURE_IMAGE_MAX;
		}
		if (mPostType == SNS_POST_ID_TWITTER) {
			mCaptureVideoPlayTimeSec = TW_CAPTURE_VIDEO_PLAY_TIME;
			mCaptureVideoFps = TW_CAPTURE_VIDEO_FPS;
			mCaptureImageMax = TW_CAPTURE_IMAGE_MAX;
		}
	}

	/**
	 * Always returns true. READ_GLPIXELS_ID_FINISH has no branch here, because the end of capture
	 * is detected by frame count in the JPEG writer.
	 */
	public boolean executePostSNS(int command) {
		if (command == READ_GLPIXELS_ID_START) {
			//wavファイルの書き込み
			writeToScreenShotAudio();
			//ダイアログの表示
			ProgressBarDialogFragment.showProgressDialog(mActivity);
			// Resetting the index makes a new recording overwrite files from index 0.
			mCapturingIndex = 0;
			mIsCapturing = true;
		}

		if (command == READ_GLPIXELS_ID_CAPTURE) {
			//jpegファイルの書き込み
			writeToScreenShotImage();
		}

		if (command == READ_GLPIXELS_ID_CANCEL) {
			//処理のキャンセル
			cancelToScreenShotImage();
		}

		return true;
	}

	//------------------------------------------------------------------------
	// 音声wavファイルの保存
	//------------------------------------------------------------------------
	private void writeToScreenShotAudio() {
		if (isSetAudioOnOff() == true) {
			writeToScreenShotAudioOnUiHandler();
		}
	}

	/**
	 * The worker thread only posts to mHandler, so the asset copy itself runs on the handler's
	 * thread.
	 */
	private void writeToScreenShotAudioOnUiHandler() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Clog.d(TAG, "Write to the audio. Start!");
						AssetsUtil.writeToFileAudio(mAssetManager,
								FileUtil.getScreenShotSoundName(),
								FileUtil.getScreenShotAudioPath());
						Clog.d(TAG, "Write to the audio. Finished!");
					}
				});
			}
		}).start();
	}

	//------------------------------------------------------------------------
	// キャプチャの取得
	//------------------------------------------------------------------------
	private void writeToScreenShotImage() {
		// Pixels are read now on the calling thread. Conversion and the JPEG write happen later on
		// mHandler's thread, with the pixels of this capture, which a later capture can't replace.
		int[] readBuffer = GLES10Util.screenCaptureBitmap(mScreenWidth, mScreenHeight);	// glReadPixelsバッファ
		writeToScreenShotImageOnUiHandler(readBuffer);
	}

	private void writeToScreenShotImageOnUiHandler(final int[] readBuffer) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Captures that arrive after the limit is reached are dropped without
						// writing. Indices are assigned here on the handler thread, so the files
						// are numbered consecutively.
						if (mCapturingIndex < mCaptureImageMax) {
							// The previous bitmap is recycled before it is replaced, so a Bitmap
							// obtained from getCapturedBitmap becomes unusable at the next
							// capture.
							if (mCapturedBitmap != null) {
								mCapturedBitmap.recycle();
								mCapturedBitmap = null;
							}
							mCapturedBitmap = GLES10Util.createBitmap(readBuffer,
									mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);

							writeToFileJPEG(mCapturedBitmap, mCapturingIndex);

							mCapturingIndex++;
							if (mPostType == SNS_POST_ID_FACEBOOK) {
								// Facebook fills up to 150/2 = 75% and Twitter up to 75%. The
								// async task's onPreExecute then sets the bar to 70.
								ProgressBarDialogFragment.setProgressBarPercentage(mCapturingIndex/2);
							}
							if (mPostType == SNS_POST_ID_TWITTER) {
								ProgressBarDialogFragment.setProgressBarPercentage(mCapturingIndex);
							}
							// An equality test fires exactly once per recording, when the last
							// frame is written, and starts the video task.
							if (mCapturingIndex == mCaptureImageMax) {
								Clog.d(TAG, "Write to the jpeg. Finished!");
								mIsCapturing = false;

								writeToScreenShotVideo();
							}
						}
					}
				});
			}
		}).start();
	}

	private void writeToFileJPEG(Bitmap bmp, int index) {
		String file = FileUtil.getScreenShotImagePath(index);
		try (FileOutputStream fout = new FileOutputStream(file)) {

			// The frame is scaled to 480×270 whatever the screen's aspect ratio, with filtering
			// off. Only the scaled copy is recycled; the caller still owns bmp.
			Bitmap resizeBitmap = Bitmap.createScaledBitmap(bmp, CAPTURE_VIDEO_WIDTH, CAPTURE_VIDEO_HEIGHT, false);
			resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);

			fout.flush();
			resizeBitmap.recycle();

			Clog.d(TAG, "Write to the jpeg. index: " + index);
		} catch (Exception e) {
			Clog.e(TAG, "Error: Write to the jpeg.");
		}
	}

	//------------------------------------------------------------------------
	// 動画mp4ファイルの保存
	//------------------------------------------------------------------------
	private void writeToScreenShotVideo() {
		writeToScreenShotVideoAsyncTask();
	}

	private void writeToScreenShotVideoAsyncTask() {
		// The native writer gets the JPEG path pattern, the audio path and the current spec, e.g.
		// Twitter 5 s at 15 fps with 75 frames and audio off.
		ScreenShotAsyncTask asyncTask = new ScreenShotAsyncTask(FileUtil.getScreenShotImagePathForNDK(),
																FileUtil.getScreenShotAudioPath(),
																FileUtil.getScreenShotVideoPath(),
																CAPTURE_VIDEO_WIDTH, CAPTURE_VIDEO_HEIGHT,
																mCaptureVideoPlayTimeSec,
																mCaptureVideoFps,
																mCaptureImageMax,
																isSetAudioOnOff());
		asyncTask.execute();
	}

	//------------------------------------------------------------------------
	// Twitterの場合、Gifアニメを保存
	//------------------------------------------------------------------------
	public void writeToScreenShotGIF() {
		if (mPostType == SNS_POST_ID_TWITTER) {
			Clog.d(TAG, "Write to the gif. Start!");
			createAnimationGIF();
			Clog.d(TAG, "Write to the gif. Finished!");
		}
	}

	/**
	 * Runs one second after the async task finishes, on mHandler's thread. The video and GIF are
	 * kept for sharing, while the audio and every JPEG up to mCaptureImageMax are deleted first.
	 */
	public void postSNSDialogOnUiHandler() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						deleteToFile(FileUtil.getScreenShotAudioPath());
						deleteToFileJPEG(mCaptureImageMax);
						executePostSNSDialog();
					}
				}, 1000);
			}
		}).start();
	}

	private void createAnimationGIF() {
		String outputPath = FileUtil.getScreenShotGifPath();

		// Any GIF from an earlier run is deleted before encoding into the same path.
		deleteToFile(outputPath);
		GifUtil encoder = new GifUtil();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < TW_ANIMATED_GIF_IMAGE_MAX; i++){
			String filePath = FileUtil.getScreenShotImagePath(i);
			list.add(filePath);
		}
		// The encoder reads the JPEGs by path and writes a 340×190 GIF with a 100 ms frame delay.
		encoder.encode(mActivity,
				outputPath,
				ANIMATED_GIF_WIDTH, ANIMATED_GIF_HEIGHT,
				list, TW_ANIMATED_GIF_DELAY);
	}

	//------------------------------------------------------------------------
	// 作成済みのmp4ファイルを各ディレクトリへ保存
	//------------------------------------------------------------------------
	public void writeToFileMP4(String srcPath, String dstPath){
		// Both streams are closed by try-with-resources even when the copy fails.
		try (FileInputStream inputStream = new FileInputStream(srcPath);
				FileOutputStream outputStream = new FileOutputStream(dstPath)) {
			FileChannel iChannel = inputStream.getChannel();
			FileChannel oChannel = outputStream.getChannel();
			// Copies the whole source file from offset 0 over the channel. An IOException is only
			// logged; both files are closed either way.
			iChannel.transferTo(0, iChannel.size(), oChannel);
		} catch (IOException e) {
			Clog.e(TAG, "ERROR: Failed to copy file", e);
		}
	}

	//------------------------------------------------------------------------
	// 処理のキャンセル
	//------------------------------------------------------------------------
	private void cancelToScreenShotImage() {
		Clog.d(TAG, "Cancel to the Capturing!");
		// Only the flag is cleared here. Frame writes already queued still check the index, not
		// this flag.
		mIsCapturing = false;
		//処理キャンセル
		ProgressBarDialogFragment.hideProgressDialog();
		ProgressMsgDialogFragment.hideProgressDialog();
		//キャンセル時、ファイルの削除
		deleteToFile(FileUtil.getScreenShotAudioPath());
		deleteToFile(FileUtil.getScreenShotVideoPath());
		deleteToFile(FileUtil.getScreenShotGifPath());
		deleteToFileJPEG(mCaptureImageMax);
	}

	//------------------------------------------------------------------------
	// ディレクトリの作成
	//------------------------------------------------------------------------
	private void writeToDirectoryScreenShot() {
		// アプリ内部のディレクトリ
		Common.createDirectory(FileUtil.getScreenShotDirPath());
		// 外部SDカードのディレクトリ
		Common.createDirectory(FileUtil.getStorageMovieSnapdanceDirPath());
	}

	//------------------------------------------------------------------------
	// 動画自動保存
	//------------------------------------------------------------------------
	public void saveScreenShotVideoToGalleryAndMediaScan() {
		// 外部SDカードへのmp4ファイルの保存
		String createPath = FileUtil.getStorageMovieAutoRenamePath();
		// Copies the finished video to an auto-named external path and has the media scanner index
		// it so it appears in the gallery.
		writeToFileMP4(FileUtil.getScreenShotVideoPath(), createPath);
		MediaScanUtil.sendMediaScan(mActivity.getApplicationContext(),
									createPath);
	}

	//------------------------------------------------------------------------
	// SnapDanceで作成されたファイルの削除
	//------------------------------------------------------------------------
	public void deleteToFile(String path) {
		// A null path is ignored and the delete result is not checked.
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void deleteToFileJPEG(int count) {
		// Deletes indices 0 to count-1. A missing file is skipped, so passing the maximum is valid
		// after a partial recording.
		for (int i = 0; i < count; i++) {
			String path = FileUtil.getScreenShotImagePath(i);
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// 音声保存のオンオフ管理
	//------------------------------------------------------------------------
	private boolean isSetAudioOnOff() {
		//Facebookのみ、true: 音声オン、false: 音声オフ
		boolean setting = false;
		// Audio is written and muxed only for Facebook posts; Twitter movies are silent.
		if (mPostType == SNS_POST_ID_FACEBOOK) {
			setting = true;
		}
		return setting;
	}

	//------------------------------------------------------------------------
	// キャプチャー取得後にダイアログを表示
	//------------------------------------------------------------------------
	private void executePostSNSDialog() {
		if (mPostType == SNS_POST_ID_FACEBOOK) {
			//Facebookダイアログの表示
			ShareUtil.showFacebookDialog(mActivity);
		}
		if (mPostType == SNS_POST_ID_TWITTER) {
			//Twitterダイアログの表示
			ShareUtil.showTwitterDialog(mActivity);
		}
	}

	//------------------------------------------------------------------------
	// キャプチャー取得も呼び出し制御
	//------------------------------------------------------------------------
	public Bitmap getCapturedBitmap() {
		// May return null before the first frame, or a bitmap that the next capture will recycle.
		return mCapturedBitmap;
	}

	public boolean isCapturing() {
		return mIsCapturing;
	}

	/**
	 * The inverse of isCapturing, so it is also true before any recording has started and after a
	 * cancel.
	 */
	public boolean isScreenShotComplited() {
		boolean status = false;
		if (isCapturing() == true) {
			status = false;
		}else{
			status = true;
		}
		return status;
	}
}

/*
 * Runs the last stage of a capture off the main thread. onPreExecute sets the progress bar to 70,
 * and doInBackground has the native movie writer combine the numbered JPEGs and the optional WAV
 * into the movie file, then sets 80 and asks ScreenShotUtil for the GIF. onPostExecute, back on
 * the main thread, sets 100 and hands over to ScreenShotUtil for cleanup and the share dialog.
 */
package jp.ralnetro.android.snapdance.util;

import android.os.AsyncTask;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.dialog.ProgressBarDialogFragment;
import jp.ralnetro.android.snapdance.sns.GLES10Util;

public class ScreenShotAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = ScreenShotUtil.class.getSimpleName();

	private String mImageFileName = null;
	private String mSoundFileName = null;
	private String mMovieFileName = null;
	private int mImageWidth;
	private int mImageHeight;
	private int mMovieSeconds;
	private int mFps;
	/**
	 * Number of JPEG frames the native writer reads. ScreenShotUtil passes its mCaptureImageMax,
	 * e.g. 150 for Facebook (15 fps × 10 s).
	 */
	private int mCount;
	private boolean mSetAudioOnOff;

	public ScreenShotAsyncTask(String image, String sound, String movie,
			int imageWidth, int imageHeight, int movieSeconds, int fps,
			int count, boolean setAudioOnOff) {
		mImageFileName = image;
		mSoundFileName = sound;
		mMovieFileName = movie;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mMovieSeconds = movieSeconds;
		mFps = fps;
		mCount = count;
		mSetAudioOnOff = setAudioOnOff;
	}

	@Override
	protected void onPreExecute() {
		ProgressBarDialogFragment.setProgressBarPercentage(70);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		//動画ファイルの書き込み
		Clog.d(TAG, "Write to the mp4. Start!");
		GLES10Util gles10Util = new GLES10Util();
		// The native return code is only logged, so the GIF step and the later dialog run whatever
		// its value.
		int ret = gles10Util.createMovieNDK(mImageFileName, mSoundFileName, mMovieFileName,
											mImageWidth, mImageHeight, mMovieSeconds,
											mFps, mCount, mSetAudioOnOff);
		Clog.d(TAG, "NDK result = " + ret);
		Clog.d(TAG, "Write to the mp4. Finished!");

		ProgressBarDialogFragment.setProgressBarPercentage(80);

		//gifの書き込み
		// This does work only for the Twitter post type. For Facebook it returns at once.
		ScreenShotUtil.getInstance().writeToScreenShotGIF();

		// onPostExecute never reads its argument, so returning null changes nothing there.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		ProgressBarDialogFragment.setProgressBarPercentage(100);
		ScreenShotUtil.getInstance().postSNSDialogOnUiHandler();
	}
}

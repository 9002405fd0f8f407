/*
 * Turns a share request into a launch of an in-app share screen for Facebook or Twitter. A caller
 * builds a plain-text ACTION_SEND intent with getShareIntentToMedia, then passes it to
 * doShareIntent, which routes by network to a private post method. Each post method turns the
 * intent into a Bundle holding the text under four keys plus a JPEG of the current screen capture.
 * It then starts that network's activity for a result on the held activity.
 */
package jp.ralnetro.android.snapdance.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import jp.ralnetro.android.snapdance.Clog;
import jp.ralnetro.android.snapdance.activity.FacebookShareActivity;
import jp.ralnetro.android.snapdance.activity.TwitterShareActivity;
import jp.ralnetro.android.snapdance.util.FileStreamUtil;
import jp.ralnetro.android.snapdance.util.ScreenShotUtil;

/**
 * Shareに関してのクラス
 */
public class ShareExecutor {

	/** ログ出力用タグ */
	private static final String TAG = ShareUtil.class.getSimpleName();

	/** Activity */
	private final Activity mActivity;

	/**
	 * Selects the target that doShareIntent routes to.
	 */
	public static enum Network {
		FACEBOOK,
		TWITTER,
	}

	/**
	 * The activity both starts the share screens and receives their results.
	 */
	public ShareExecutor(Activity activity) {
		mActivity = activity;
	}

	/**
	 * SNSごとに投稿処理を振り分ける
	 * @param intent
	 * @param socialNetwork
	 */
	public void doShareIntent(Intent intent, Network socialNetwork) {
		// Any value other than TWITTER is logged as postToFacebook. The switch below needs a
		// non-null network, since switching on a null enum throws NullPointerException.
		final String method = (socialNetwork == Network.TWITTER) ? "postToTwitter" : "postToFacebook";
		Clog.d(TAG, method);

		switch (socialNetwork) {
		case TWITTER:
			postToTwitter(intent);
			break;
		case FACEBOOK:
			postToFacebook(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Shere用のinttetを返す
	 * @param postText
	 * @return
	 */
	public Intent getShareIntentToMedia(String postText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, postText);
		intent.putExtra(Intent.EXTRA_TEXT, postText);
		return intent;
	}

	/**
	 * ShereしたもののBundleを返す
	 * @param intent
	 * @return
	 */
	public Bundle getShareBundleToMedia(Intent intent) {
		// Only EXTRA_TEXT is read, and the same text is stored under name, message, caption and
		// description.
		String postText = intent.getStringExtra(Intent.EXTRA_TEXT);
		Bundle params = new Bundle();
		params.putString("name", postText);
		params.putString("message", postText);
		params.putString("caption", postText);
		params.putString("description", postText);

		Bitmap fileBitmap = null;
		try {
			// Any exception from the capture is logged and treated as no image, so sharing goes
			// ahead with text only.
			fileBitmap = ScreenShotUtil.getInstance().getCapturedBitmap();
		} catch (Exception e) {
			Clog.d(TAG, "Error while attempting to acquire bitmap from URI.");
		}

		// The source key is always present: it holds JPEG bytes when a capture exists, otherwise
		// null.
		if (fileBitmap != null) {
			// 画像ファイルをScreenUtilから直接読み込んでByteArray化する
			byte[] bmpData = FileStreamUtil.getJPEGByteArray(fileBitmap);
			params.putByteArray("source", bmpData);
		} else {
			params.putByteArray("source", null);
		}

		return params;
	}

	/**
	 * Faceboookを投稿要求する
	 * @param intent
	 */
	private void postToFacebook(Intent intent) {
		Clog.d(TAG, "Converting intent to facebook");
		Bundle params = getShareBundleToMedia(intent);
		Intent fbShareIntent = new Intent(mActivity, FacebookShareActivity.class);
		fbShareIntent.putExtras(params);
		Clog.d(TAG, "Starting twShare facebook");
		// The result returns to mActivity's onActivityResult under request code 2001.
		mActivity.startActivityForResult(fbShareIntent, 2001);
	}

	/**
	 * Twitterを投稿リクエストする
	 * @param intent
	 */
	private void postToTwitter(Intent intent) {
		Clog.d(TAG, "Converting intent to twitter");
		Bundle params = getShareBundleToMedia(intent);
		Intent twShareIntent = new Intent(mActivity, TwitterShareActivity.class);
		twShareIntent.putExtras(params);
		Clog.d(TAG, "Starting twShare activity");
		// The request code identifies the Twitter result in the calling activity's
		// onActivityResult.
		mActivity.startActivityForResult(twShareIntent, TwitterShareActivity.TwitterRequestCode);
	}
}

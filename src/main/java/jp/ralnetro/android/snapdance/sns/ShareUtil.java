/*
 * Builds the share text and starts the share flow for one network through ShareExecutor. The two
 * methods differ only in the text resource and the target network.
 */
package jp.ralnetro.android.snapdance.sns;

import android.app.Activity;
import android.content.Intent;

import jp.ralnetro.android.snapdance.R;

/**
 * Shareに関しての処理をまとめるた処理
 */
public class ShareUtil {

	/**
	 * Facebook投稿メッセージ表示
	 * @param Activity
	 */
	public static void showFacebookDialog(Activity activity) {
		// The text is the network's string resource, then "#", the app name and "3D", joined with
		// no spaces, so the hashtag is the app name followed directly by 3D.
		String title = "";
        title = activity.getString(R.string.sns_add_str_fb);
        title += "#";
        title += activity.getString(R.string.app_name);
        title += "3D";

        ShareExecutor shareExecutor = new ShareExecutor(activity);
        Intent sendIntent = shareExecutor.getShareIntentToMedia(
                title);
        shareExecutor.doShareIntent(sendIntent, ShareExecutor.Network.FACEBOOK);
    }

	/**
	 * Twitter投稿メッセージ表示
	 * @param Activity
	 */
    public static void showTwitterDialog(Activity activity) {
    	String title = "";
        title = activity.getString(R.string.sns_add_str_tw);
        title += "#";
        title += activity.getString(R.string.app_name);
        title += "3D";

        ShareExecutor shareExecutor = new ShareExecutor(activity);
        Intent sendIntent = shareExecutor.getShareIntentToMedia(
                title);
        shareExecutor.doShareIntent(sendIntent, ShareExecutor.Network.TWITTER);
    }
}

package jp.ralnetro.android.snapdance.util;

import android.os.Environment;

import java.io.File;

public final class StorageUtil {

	private static final int SNS_POST_ID_FACEBOOK = 0;
	private static final int SNS_POST_ID_TWITTER = 1;

	/**
	 * 25 × 1024 × 1024 = 26,214,400 bytes, which fits in an int. Twitter's limit is 15,728,640.
	 */
	private static final int FACEBOOK_MAX_SPACE  = 25*1024*1024;
	private static final int TWITTER_MAX_SPACE   = 15*1024*1024;

	/*
	 * Facebook最大、動画サイズ  25Mb
	 * Twitterの最大、動画サイズ 15Mb
	 */
	public static boolean isFreeSpace(int postType) {
		boolean isSpace = false;
		String state = Environment.getExternalStorageState();
		// Only a writable mount passes. Free space is then compared strictly greater than the
		// limit. Any unknown post type returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File extDir = Environment.getExternalStorageDirectory();
			long freeByteSize = extDir.getFreeSpace();
			if (postType == SNS_POST_ID_FACEBOOK) {
				if (freeByteSize > FACEBOOK_MAX_SPACE) {
					isSpace = true;
				}
			}
			if (postType == SNS_POST_ID_TWITTER) {
				if (freeByteSize > TWITTER_MAX_SPACE) {
					isSpace = true;
				}
			}
		} else {
			//外部ストレージ存在しない場合
			isSpace = false;
		}
		return isSpace;
	}
}

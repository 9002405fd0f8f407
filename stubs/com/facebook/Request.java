/*
 * Stand-in for the Facebook Android SDK 3 (the Graph API can't be had here): a video upload
 * reads the whole file on a worker thread and answers on the main looper, refused when the
 * session is closed or the file can't be read. The last upload that went through is kept, for a
 * run to read. See README, "Stand-ins".
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static String sLastDescription = null;
	private static long sLastSize = -1;

	private final Session mSession;
	private final File mFile;
	private final Callback mCallback;
	private final Bundle mParameters = new Bundle();

	private Request(Session session, File file, Callback callback) {
		mSession = session;
		mFile = file;
		mCallback = callback;
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		// The file is read when the request runs; a file that can't be read is refused then.
		return new Request(session, file, callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void executeAsync() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = new Response(upload());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onCompleted(response);
						}
					}
				});
			}
		}).start();
	}

	private FacebookRequestError upload() {
		if (mSession == null || !mSession.isOpened()) {
			return new FacebookRequestError("The session is not open.");
		}
		long size = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(mFile)) {
			// Only counts the bytes; nothing is sent, where the SDK uploads the video to the Graph
			// API.
			for (int n; (n = in.read(buffer)) != -1; ) {
				size += n;
			}
		} catch (IOException e) {
			return new FacebookRequestError("The video could not be read: " + e.getMessage());
		}
		synchronized (Request.class) {
			sLastDescription = mParameters.getString("description");
			sLastSize = size;
		}
		return null;
	}

	/** The description of the last upload that went through, null before any. */
	public static synchronized String getLastUploadDescription() {
		return sLastDescription;
	}

	/** The byte count of the last upload that went through, -1 before any. */
	public static synchronized long getLastUploadSize() {
		return sLastSize;
	}
}

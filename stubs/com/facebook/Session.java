/*
 * Stand-in for the Facebook Android SDK 3 (sign-in can't be had here): one active session that
 * opens when asked, with no login screen, and closes on logout. See README, "Stand-ins".
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession = null;

	private SessionState mState = SessionState.CLOSED;

	/**
	 * Ignores allowLoginUI and opens at once with no login screen, where the SDK may show one or
	 * open from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		session.mState = SessionState.OPENED;
		sActiveSession = session;
		if (callback != null) {
			callback.call(session, session.mState, null);
		}
		return session;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
	}

	/** No login screen is started here, so no result is ever this session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}

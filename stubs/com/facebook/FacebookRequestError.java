/*
 * Stand-in for the Facebook Android SDK 3 (the Graph API can't be had here): the error of a
 * refused request. See README, "Stand-ins".
 */
package com.facebook;

public class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}

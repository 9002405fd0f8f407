/*
 * Stand-in for the Facebook Android SDK 3 (the Graph API can't be had here): the answer to a
 * request, with its error or none. See README, "Stand-ins".
 */
package com.facebook;

public class Response {

	private final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}

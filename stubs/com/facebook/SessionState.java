/*
 * Stand-in for the Facebook Android SDK 3 (sign-in can't be had here): the session states the
 * app sees. See README, "Stand-ins".
 */
package com.facebook;

/**
 * Only two of the SDK's states; it also has CREATED, OPENING, OPENED_TOKEN_UPDATED and
 * CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
	OPENED,
	CLOSED
}

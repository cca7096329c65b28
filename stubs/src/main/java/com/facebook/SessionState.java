/*
 * Stand-in for the Facebook Android SDK 3 SessionState: the states a stand-in Session passes
 * through (created, opened, closed).
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}

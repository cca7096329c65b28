/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: a failure to get a
 * token that the intent can recover from. The stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Extends Exception here; in Play services it is a UserRecoverableAuthException that also carries
 * a connection status code.
 */
public class GooglePlayServicesAvailabilityException extends Exception {

	private final Intent intent;

	public GooglePlayServicesAvailabilityException(String msg, Intent intent) {
		super(msg);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}

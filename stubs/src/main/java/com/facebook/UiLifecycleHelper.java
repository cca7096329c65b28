/*
 * Stand-in for the Facebook Android SDK 3 UiLifecycleHelper. The SDK attaches the status callback
 * to the active session in onResume, which the app does not call, so every call here does nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPause() {
	}

	/**
	 * The result is dropped; the SDK hands it to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}

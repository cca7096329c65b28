/*
 * Stand-in for the AdjustIo SDK: reports nothing.
 */
package com.adeven.adjustio;

import android.app.Activity;

public class AdjustIo {

	/**
	 * Records nothing here; the AdjustIo SDK starts or resumes session tracking at this call.
	 */
	public static void onResume(Activity activity) {
	}

	public static void onPause() {
	}
}

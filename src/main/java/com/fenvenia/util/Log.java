/*
 * Static wrapper over android.util.Log that drops verbose and debug messages unless
 * BuildConfig.DEBUG is set. The check runs per call, so callers still build the message string
 * even when it is dropped.
 */
package com.fenvenia.util;

import de.quarevik.app.BuildConfig;

/**
 * The app's logger, handing on to android.util.Log. Debug and verbose output (which includes the
 * post data sent, passwords among it) is written only in debug builds; warnings and errors always.
 */
public final class Log {

	/**
	 * Private, so the class only offers static methods.
	 */
	private Log() {
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}

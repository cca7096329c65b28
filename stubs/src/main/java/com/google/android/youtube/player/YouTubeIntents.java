/*
 * Stand-in for the YouTube Android Player API's YouTubeIntents: the play intent is ACTION_VIEW on
 * "vnd.youtube:" + the video id; the YouTube app is looked up by its package.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class YouTubeIntents {

	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	/** The installed YouTube app's version code, or -1 when it is not installed. */
	public static int getInstalledYouTubeVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static boolean isYouTubeInstalled(Context context) {
		return getInstalledYouTubeVersionCode(context) != -1;
	}

	public static boolean canResolvePlayVideoIntent(Context context) {
		return createPlayVideoIntent(context, "").resolveActivity(context.getPackageManager()) != null;
	}

	public static Intent createPlayVideoIntent(Context context, String videoId) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	}
}

/*
 * Stand-in for the GCM client library's GCMRegistrar: registering makes a registration id
 * ("gcmstub-" + a random UUID) and hands it to the app's <package>.GCMIntentService as GCM's
 * REGISTRATION intent. The id and the on-server flag are kept in SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	/**
	 * Empty here; the library throws UnsupportedOperationException when the device lacks GCM
	 * support.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Empty here; the library throws IllegalStateException when the manifest lacks the needed
	 * permissions or receiver.
	 */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "gcmstub-" + UUID.randomUUID());
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, the stored id is kept when the app's version changes.
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

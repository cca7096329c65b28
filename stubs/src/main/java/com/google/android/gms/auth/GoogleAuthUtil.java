/*
 * Stand-in for Google Play services' GoogleAuthUtil: the token for an account is
 * "gstub:" + the account name, the form the backend stand-in accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

	/**
	 * The scope is ignored and nothing is ever thrown, unlike Play services.
	 */
	public static String getToken(Context context, String accountName, String scope) {
		return "gstub:" + accountName;
	}
}

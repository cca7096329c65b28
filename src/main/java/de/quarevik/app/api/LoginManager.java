/*
 * Picks the login path from the stored credentials and starts the matching backend call. Google
 * needs an extra step: a pool task fetches an OAuth token for the stored account, stores it
 * through the app object, and then calls the backend on the main thread. The precedence in
 * getLoginType decides the path when several credentials are stored. logoutSocial closes any
 * active Facebook session and deletes the stored Google account. verifyGoogleAccount only collects
 * account names; the listener handles the choice.
 */
package de.quarevik.app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.fenvenia.util.AsyncTask;
import com.fenvenia.util.Log;

import de.quarevik.app.fragments.AccountDialogFragment;
import de.quarevik.app.main.QuareVik;

/**
 * Logs in at the backend with the stored Facebook, Google or e-mail credentials and ends the
 * social sessions.
 */
public class LoginManager {

	private static final String TAG = LoginManager.class.getSimpleName();

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * The "oauth2:" prefix asks GoogleAuthUtil.getToken for an OAuth2 access token for this scope.
	 */
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

	public static class LoginCredentials {

		public enum LoginType {
			NONE, FACEBOOK, GOOGLE, EMAIL
		}

		private String fbToken;
		private String googleAccount;
		private String email;
		private String pw;

		public LoginCredentials(String fbToken, String googleAccount, String email, String pw) {
			this.fbToken = fbToken;
			this.googleAccount = googleAccount;
			this.email = email;
			this.pw = pw;
		}

		/**
		 * Facebook before Google before e-mail; e-mail needs both address and password.
		 */
		public LoginType getLoginType() {
			// Example: a Facebook token plus e-mail and password gives FACEBOOK; an e-mail with a
			// null password gives NONE.
			if (fbToken != null) {
				return LoginType.FACEBOOK;
			} else if (googleAccount != null) {
				return LoginType.GOOGLE;
			} else if (email != null && pw != null) {
				return LoginType.EMAIL;
			}
			return LoginType.NONE;
		}

		public String getEmail() {
			return email;
		}

		public String getPw() {
			return pw;
		}
	}

	/**
	 * Logs in at the backend with the stored credentials. The listener gets the backend's answer,
	 * or the exception, including a failure to get the Google token.
	 */
	public static void loginWithExistingCredentials(final APIController.ApiCallFinishListener listener) {
		LoginCredentials creds = QuareVik.getInstance().getLoginCredentials();
		APIController api = QuareVik.getInstance().getWebservice();
		Log.d(TAG, "loginWithExistingCredentials " + creds.getLoginType());

		switch (creds.getLoginType()) {
		case FACEBOOK:
			api.loginWithFacebook(creds.fbToken, listener);
			break;
		case GOOGLE:
			// getToken blocks on the network and may not be called on the main thread, hence the
			// task; the stored account name becomes accounts[0].
			new GoogleLoginTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, creds.googleAccount);
			break;
		case EMAIL:
			api.loginWithEmail(creds.email, creds.pw, listener);
			break;
		default:
			// NONE is answered synchronously on the caller's thread, without any backend call.
			listener.onApiCallException(new Exception("No login credentials"));
		}
	}

	/**
	 * Gets the Google token off the main thread, then logs in with it.
	 */
	private static class GoogleLoginTask extends AsyncTask<String, Void, String> {

		private APIController.ApiCallFinishListener listener;
		private Exception exception;

		GoogleLoginTask(APIController.ApiCallFinishListener listener) {
			this.listener = listener;
		}

		@Override
		protected String doInBackground(String... accounts) {
			try {
				return GoogleAuthUtil.getToken(QuareVik.getInstance(), accounts[0], GOOGLE_SCOPE);
			} catch (Exception e) {
				// Any failure is kept and reported in onPostExecute, so the listener always gets
				// exactly one answer.
				exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			// Decided by the stored exception, not by a null token.
			if (exception != null) {
				Log.d(TAG, "google token failed: " + exception);
				listener.onApiCallException(exception);
			} else {
				// Stored before the backend call, whatever that call's outcome.
				QuareVik.getInstance().storeGoogleToken(token);
				QuareVik.getInstance().getWebservice().loginWithGoogle(token, listener);
			}
		}
	}

	public static void logoutSocial() {
		// Null when no Facebook session is active, e.g. after an e-mail or Google login.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		// Runs whichever login type was used.
		QuareVik.getInstance().deleteGoogleAccount();
	}

	/**
	 * Hands the names of the device's Google accounts to the listener, which lets the user pick one.
	 */
	public static void verifyGoogleAccount(Activity activity, AccountDialogFragment.GoogleAccountDialogListener listener) {
		// Only accounts of type "com.google" are listed, in the order the AccountManager returns
		// them; with none, the listener gets an empty array.
		Account[] accounts = AccountManager.get(activity).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		listener.onShowGoogleAccountDialog(names);
	}
}

/*
 * Checks which stored credential LoginManager picks and whether the backend accepts it. Each test
 * stores some mix of a Facebook session, a Google account and e-mail credentials in the QuareVik
 * instance, then checks the login type that getLoginCredentials reports. It then calls login(),
 * which starts loginWithExistingCredentials and polls until the listener hears a result or an
 * exception. Whether PREF_GOOGLE_TOKEN is set shows whether the Google path ran.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.quarevik.app.api.APIController;
import de.quarevik.app.api.LoginManager;
import de.quarevik.app.api.LoginManager.LoginCredentials.LoginType;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.QuareVik;

/**
 * LoginManager logs in at the backend stand-in with the credentials QuareVik keeps, in the order
 * Facebook, Google, e-mail.
 */
public class LoginManagerTest extends AppTestBase {

	/** Keeps the listener reachable (the app's calls hold it weakly) and records the answer. */
	private static class Answer implements APIController.ApiCallFinishListener {
		/**
		 * These fields are written by the answering call and read by waitUntil's polling; null
		 * means no answer yet.
		 */
		volatile Boolean success;
		volatile Exception exception;

		@Override
		public void onApiCallFinish(APIController.ApiResponseMessage response) {
			// The payload's first element is read as a BOResult, and its success flag is recorded.
			success = ((BOResult) response.getPayload().get(0)).isSuccessful();
		}

		@Override
		public void onApiCallException(Exception e) {
			exception = e;
		}
	}

	private static QuareVik app() {
		return QuareVik.getInstance();
	}

	private static Answer login() {
		final Answer answer = new Answer();
		LoginManager.loginWithExistingCredentials(answer);
		waitUntil(() -> answer.success != null || answer.exception != null);
		return answer;
	}

	/** A new user at the backend, with the e-mail credentials stored as the app stores them. */
	private static void storeNewEmailUser(String password) {
		// nanoTime keeps the address unique, so every test registers a fresh user.
		String email = "lm" + System.nanoTime() + "@quarevik.example";
		final Answer registered = new Answer();
		// The user is registered with secret1, and the password stored afterwards may differ from
		// it. That is how tests set up a failing e-mail login.
		app().getWebservice().registerUser(email, "lm" + System.nanoTime(), "secret1", registered);
		waitUntil(() -> registered.success != null || registered.exception != null);
		assertEquals(Boolean.TRUE, registered.success);
		app().storeEmailCredentials(email, password);
	}

	private static void openFacebookSession() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Session.openActiveSession(activity, false, null);
	}

	@After
	public void closeFacebook() {
		// the stand-in's active session is static and would outlive this test
		Session.setActiveSession(null);
	}

	@Test
	public void facebookGoesFirst() {
		openFacebookSession();
		app().storeGoogleAccount("lm-google-" + System.nanoTime() + "@gmail.example");
		// The stored e-mail password is wrong, so a success can only come from a path tried before
		// e-mail.
		storeNewEmailUser("wrong-password");
		assertEquals(LoginType.FACEBOOK, app().getLoginCredentials().getLoginType());

		Answer answer = login();
		assertEquals(Boolean.TRUE, answer.success);
		// the Google path stores the token it got; it did not run
		assertNull(app().prefs.getString(QuareVik.PREF_GOOGLE_TOKEN, null));
	}

	@Test
	public void googleGoesBeforeEmail() {
		String account = "lm-google-" + System.nanoTime() + "@gmail.example";
		app().storeGoogleAccount(account);
		storeNewEmailUser("wrong-password");
		assertEquals(LoginType.GOOGLE, app().getLoginCredentials().getLoginType());

		Answer answer = login();
		assertEquals(Boolean.TRUE, answer.success);
		// The Google path stores the token it received, and that token must be the one built for
		// this account.
		assertEquals("gstub:" + account, app().prefs.getString(QuareVik.PREF_GOOGLE_TOKEN, null));
	}

	@Test
	public void emailLogsInWithAddressAndPasswordOnly() {
		storeNewEmailUser("secret1");
		assertEquals(Boolean.TRUE, login().success);

		// With the stored password changed, the backend answers with a failure, not an exception.
		app().changePw("wrong-password");
		assertEquals(Boolean.FALSE, login().success);

		// an address without a password is no credential: no call, the listener hears why
		app().deleteLoginPassword();
		assertFalse(app().hasLoginCredentials());
		Answer none = login();
		assertNull(none.success);
		assertEquals("No login credentials", none.exception.getMessage());
	}

	@Test
	public void logoutSocialLeavesEmail() {
		openFacebookSession();
		app().storeGoogleAccount("lm-google-" + System.nanoTime() + "@gmail.example");
		storeNewEmailUser("secret1");

		// logoutSocial closes the Facebook session and forgets the Google account but keeps the
		// e-mail credentials. The next login therefore falls through to e-mail and succeeds with
		// secret1.
		LoginManager.logoutSocial();
		assertFalse(Session.getActiveSession().isOpened());
		assertNull(app().getGoogleAccount());
		assertEquals(LoginType.EMAIL, app().getLoginCredentials().getLoginType());
		Answer answer = login();
		assertTrue(answer.success);
		assertNull(app().prefs.getString(QuareVik.PREF_GOOGLE_TOKEN, null));
	}
}

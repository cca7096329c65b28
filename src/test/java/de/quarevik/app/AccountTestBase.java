/*
 * Helpers for the account tests, built on AppTestBase's launch, shown, tap, idle and waitUntil.
 * api() turns a callback-style APIController call into a blocking one by waiting until its
 * listener fills a one-slot array; registered and canLogin use it to create and check users on the
 * test backend. The two @After methods reset shared static state, the active Facebook session and
 * MobileService.fault, so neither leaks into the next test.
 */
package de.quarevik.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.api.APIController;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.main.QuareVik;
import stubs.backend.MobileService;

/** What the account tests share: users of the backend, stored logins, taps on the real views. */
public abstract class AccountTestBase extends AppTestBase {
	static final String PW = "secret1";

	@After
	public void closeFacebook() {
		Session.setActiveSession(null);
	}

	@After
	public void backendUp() {
		MobileService.fault = null;
	}

	static String newMail() {
		// nanoTime makes each address new within the run, so the backend has not seen it
		// registered.
		return "acc" + System.nanoTime() + "@test.example";
	}

	static QuareVik app() {
		return QuareVik.getInstance();
	}

	/** Runs one call of the app's API controller and waits for its answer (payload or exception). */
	static Object api(Consumer<APIController.ApiCallFinishListener> call) {
		// An array because the anonymous listener can only capture effectively final locals.
		final Object[] out = new Object[1];
		APIController.ApiCallFinishListener listener = new APIController.ApiCallFinishListener() {
			public void onApiCallFinish(APIController.ApiResponseMessage m) {
				// Only the first payload element is kept; an empty payload would throw here.
				out[0] = m.getPayload().get(0);
			}

			public void onApiCallException(Exception e) {
				out[0] = e;
			}
		};
		call.accept(listener);
		waitUntil(() -> out[0] != null);
		return out[0];
	}

	static String registered() {
		String mail = newMail();
		// Asserts success, so a failed registration stops the test at setup.
		assertTrue(((BOResult) api(l -> app().getWebservice().registerUser(mail, "user", PW, l))).isSuccessful());
		return mail;
	}

	static boolean canLogin(String mail, String pw) {
		Object r = api(l -> app().getWebservice().loginWithEmail(mail, pw, l));
		// A failure answer and an exception both count as "cannot log in".
		return r instanceof BOResult && ((BOResult) r).isSuccessful();
	}

	/** Starts the app with a stored e-mail login, as an earlier session left it. */
	FragmentActivityMain loggedIn(String mail) {
		// Stored before launch so startup finds them; the visible logout item then shows the
		// stored login was accepted.
		app().storeEmailCredentials(mail, PW);
		launch();
		assertTrue(visible(R.id.menu_logout));
		return activity;
	}

	boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void showing(Class<?> type) {
		waitUntil(() -> type.isInstance(shown()));
	}

	void toast(int res) {
		String text = activity.getString(res);
		// Waits for the latest toast to show the resource's text; an earlier toast with the same
		// text also satisfies it.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the entry of the shown screen by its title. */
	void tap(String title) {
		tap(shown().getView(), title);
		idle();
	}

	void type(int id, String text) {
		((TextView) shown().getView().findViewById(id)).setText(text);
	}

	void click(int id) {
		shown().getView().findViewById(id).performClick();
		// idle() lets work posted by the click run before the test continues.
		idle();
	}

	void openLogin() {
		tap(R.id.menu_login);
		showing(FragmentLogin.class);
	}
}

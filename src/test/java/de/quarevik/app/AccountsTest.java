/*
 * Account tests that drive the real activity and fragments against the test backend. They type
 * into views and click buttons, then wait for toasts, shown fragments, menu visibility or stored
 * credentials. MobileService.fault switches the backend into failure modes for one test.
 * Robolectric's shadow AccountManager and ShadowAlertDialog supply device accounts and dialogs.
 * Each test uses fresh addresses from registered or newMail.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.quarevik.app.fragments.FragmentChangeMail;
import de.quarevik.app.fragments.FragmentChangePw;
import de.quarevik.app.fragments.FragmentListApps;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.fragments.FragmentPwForgotten;
import de.quarevik.app.fragments.FragmentRegister;
import de.quarevik.app.fragments.FragmentSettings;
import de.quarevik.app.fragments.FragmentSettingsAccount;
import de.quarevik.app.fragments.FragmentWebview;
import de.quarevik.app.main.Configuration;
import stubs.backend.MobileService;

/** Log in (e-mail, Facebook, Google), log out, register, passwords, e-mail, settings. */
public class AccountsTest extends AccountTestBase {
	@Test
	public void loginWithEmailStoresItAndShowsLogout() {
		// Registered through the API before launch, so the app starts logged out.
		String mail = registered();
		launch();
		openLogin();
		type(R.id.login_user, mail);
		type(R.id.login_pass, PW);
		click(R.id.login_login);
		toast(R.string.login_successful);
		showing(FragmentListApps.class);
		// A successful login stores the typed password.
		assertEquals(PW, app().getLoginCredentials().getPw());
		assertTrue(visible(R.id.menu_logout));
		assertFalse(visible(R.id.menu_login));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		String mail = registered();
		launch();
		openLogin();
		type(R.id.login_user, mail);
		// The password field is still empty, so the screen refuses before any request.
		click(R.id.login_login);
		toast(R.string.login_missing_input);
		assertNull("nothing sent", app().getLoginCredentials().getEmail());
		type(R.id.login_pass, "wrong");
		click(R.id.login_login);
		// Now both fields are filled but the password is wrong: the backend refuses, the login
		// screen stays and nothing is stored.
		toast(R.string.login_failed);
		assertTrue(shown() instanceof FragmentLogin);
		assertNull(app().getLoginCredentials().getPw());
		assertTrue(visible(R.id.menu_login));
	}

	@Test
	public void facebookLoginAndLogoutClosesTheSession() {
		launch();
		openLogin();
		// No typed input is needed; the test expects the same success toast as an e-mail login.
		click(R.id.loginFacebookButton);
		toast(R.string.login_successful);
		showing(FragmentListApps.class);
		// the screen left ends its 300 ms exit animation (Robolectric draws no frames to run it)
		((ViewGroup) activity.findViewById(R.id.fragmentsContainerMain)).clearDisappearingChildren();
		assertTrue(visible(R.id.menu_logout));
		tap(R.id.menu_logout);
		waitUntil(() -> visible(R.id.menu_login));
		// Logout must have closed the Facebook session, not just hidden the menu item.
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void loginWhoseAnswerBreaksOffShowsTheConnectionMessage() {
		launch();
		openLogin();
		type(R.id.login_user, newMail());
		type(R.id.login_pass, PW);
		// Set after typing and just before the click, so only the login request meets the stalled
		// answer, which must end in the timeout message.
		MobileService.fault = "stall";
		click(R.id.login_login);
		toast(R.string.error_timeout_text);
	}

	@Test
	public void answersArrivingAfterTheUserLeftAScreenShowNothing() {
		launch();
		openLogin();
		type(R.id.login_user, newMail());
		type(R.id.login_pass, "wrong");
		// Each request below is sent and its screen left at once; no toast may appear for any of
		// them.
		tapAndGoBack(R.id.login_login);

		openLogin();
		click(R.id.registerLayout);
		// An address the backend treats as already used (see
		// registerRefusesMissingInputOtherPasswordsAndUsedMail), so this answer would be an error.
		type(R.id.register_email, "demo@quarevik.example");
		type(R.id.register_name, "someone");
		type(R.id.register_pw, PW);
		type(R.id.register_pw_confirm, PW);
		tapAndGoBack(R.id.register_send);

		click(R.id.pwforgottenLayout);
		type(R.id.pwforgotten_email, newMail());
		tapAndGoBack(R.id.pwforgotten_request);

		// The "error" fault makes the Facebook login's answer a failure, which must also show
		// nothing.
		MobileService.fault = "error";
		tapAndGoBack(R.id.loginFacebookButton);
	}

	/** Taps the button of the shown screen and leaves the screen before the backend's answer is handled. */
	private void tapAndGoBack(int id) {
		// Kept to prove below that going back really replaced the screen.
		Fragment screen = shown();
		screen.getView().findViewById(id).performClick();
		activity.onBackPressed();
		assertNotSame(screen, shown());
		// Idled twice: once for the answer to arrive and once for any work it posts.
		idle();
		idle();
		// No toast at all may have appeared in this test up to here.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoginCheckThatCannotReachTheBackendKeepsTheStoredLogin() {
		String mail = registered();
		app().storeEmailCredentials(mail, PW);
		// The backend cannot be reached at startup, so the stored login cannot be checked.
		MobileService.fault = "unreachable";
		launch();
		// This screen needs a login, so the login screen is shown instead.
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentLogin.class);
		// The stored password is kept, not deleted, and is filled into the login form.
		assertEquals(PW, app().getLoginCredentials().getPw());
		assertEquals(PW, ((TextView) shown().getView().findViewById(R.id.login_pass)).getText().toString());
	}

	@Test
	public void googleLoginWithTheChosenDeviceAccount() {
		AccountManager accounts = AccountManager.get(app());
		shadowOf(accounts).addAccount(new Account("first@gmail.example", "com.google"));
		String chosen = "g" + System.nanoTime() + "@gmail.example";
		shadowOf(accounts).addAccount(new Account(chosen, "com.google"));
		// A non-Google account, which must not be offered.
		shadowOf(accounts).addAccount(new Account("other@work.example", "com.example"));
		launch();
		openLogin();
		click(R.id.loginGoogleButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the two "com.google" accounts are listed, in the order they were added.
		assertEquals(2, shadowOf(dialog).getItems().length);
		assertEquals(chosen, shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		toast(R.string.login_successful);
		// The chosen account is stored for later logins.
		assertEquals(chosen, app().getGoogleAccount());
		waitUntil(() -> visible(R.id.menu_logout));
	}

	@Test
	public void googleLoginWithoutAccountOffersTheAccountSettings() {
		launch();
		openLogin();
		click(R.id.loginGoogleButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no Google accounts the dialog shows a message instead of a list.
		assertEquals(activity.getString(R.string.account_dialog_no_accounts), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The positive button leads to the sync settings, so the user can add an account.
		assertEquals(Settings.ACTION_SYNC_SETTINGS, started.getAction());
		// The user stays logged out.
		assertTrue(visible(R.id.menu_login));
	}

	@Test
	public void logoutEndsTheBackendSessionAndForgetsThePassword() {
		loggedIn(registered());
		tap(R.id.menu_logout);
		waitUntil(() -> visible(R.id.menu_login));
		// Logout deletes the stored password.
		assertNull(app().getLoginCredentials().getPw());
		// A call that needs a login must fail, showing the backend session ended too.
		Object answer = api(l -> app().getWebservice().getAlertsSetList("Price", 1, Configuration.APPS_PER_LISTPAGE, l));
		assertTrue("backend still logged in: " + answer, answer instanceof Exception);
	}

	@Test
	public void registerFromTheLoginScreen() {
		launch();
		openLogin();
		click(R.id.registerLayout);
		showing(FragmentRegister.class);
		String mail = newMail();
		type(R.id.register_email, mail);
		type(R.id.register_name, "newbie");
		type(R.id.register_pw, PW);
		type(R.id.register_pw_confirm, PW);
		click(R.id.register_send);
		// The okay button becoming visible marks the end of a successful registration.
		waitUntil(() -> shown().getView().findViewById(R.id.register_okay).getVisibility() == View.VISIBLE);
		assertTrue(texts(shown().getView()).contains(activity.getString(R.string.register_thanks)));
		click(R.id.register_okay);
		showing(FragmentListApps.class);
		// The registration reached the backend: the new user can log in.
		assertTrue(canLogin(mail, PW));
	}

	@Test
	public void registerRefusesMissingInputOtherPasswordsAndUsedMail() {
		launch();
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_account));
		tap(activity.getString(R.string.settings_account_register));
		showing(FragmentRegister.class);
		String mail = newMail();
		type(R.id.register_email, mail);
		type(R.id.register_name, "someone");
		type(R.id.register_pw, PW);
		// The confirmation field is still empty.
		click(R.id.register_send);
		toast(R.string.register_missing_input);
		// Filled now, but it differs from the password.
		type(R.id.register_pw_confirm, PW + "x");
		click(R.id.register_send);
		toast(R.string.register_pw_no_match);
		// Neither refused attempt created the user.
		assertFalse("sent", canLogin(mail, PW));
		// Valid input, but an address the backend reports as used.
		type(R.id.register_email, "demo@quarevik.example");
		type(R.id.register_pw_confirm, PW);
		click(R.id.register_send);
		toast(R.string.register_mail_used);
		// After the refusal the form stays and the thanks text stays hidden.
		assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.register_content).getVisibility());
		assertEquals(View.GONE, shown().getView().findViewById(R.id.register_thanks).getVisibility());
	}

	@Test
	public void passwordForgotten() {
		String mail = registered();
		// An e-mail without a password gives login type NONE, yet the address is still stored and
		// prefilled below.
		app().storeEmailCredentials(mail, null);
		launch();
		openLogin();
		click(R.id.pwforgottenLayout);
		showing(FragmentPwForgotten.class);
		assertEquals(mail, ((TextView) shown().getView().findViewById(R.id.pwforgotten_email)).getText().toString());
		click(R.id.pwforgotten_request);
		toast(R.string.login_pw_forgotten_success);
		// An unknown address gives the failure message.
		type(R.id.pwforgotten_email, newMail());
		click(R.id.pwforgotten_request);
		toast(R.string.login_pw_forgotten_failure);
		// An empty field is refused before any request.
		type(R.id.pwforgotten_email, "");
		click(R.id.pwforgotten_request);
		toast(R.string.login_pw_forgotten_noinput);
	}

	@Test
	public void changePasswordStoresTheNewOneOnlyOnSuccess() {
		String mail = registered();
		loggedIn(mail);
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_account));
		assertTrue(visible(R.id.settings_account_logout));
		// When logged in, the account settings offer logout only.
		assertFalse(visible(R.id.settings_account_login) || visible(R.id.settings_account_register));
		tap(activity.getString(R.string.settings_account_changepw));
		showing(FragmentChangePw.class);
		type(R.id.pwchange_pwold, PW);
		type(R.id.pwchange_pwnew, "new1");
		click(R.id.pwchange_button);
		// The confirmation field is still empty.
		toast(R.string.settings_changepw_missing_input);
		type(R.id.pwchange_pwconfirm, "new2");
		click(R.id.pwchange_button);
		toast(R.string.register_pw_no_match);
		// New and confirmation now match, but the old password is wrong, so the backend refuses
		// and the stored password stays.
		type(R.id.pwchange_pwold, "wrong");
		type(R.id.pwchange_pwconfirm, "new1");
		click(R.id.pwchange_button);
		toast(R.string.exception_general);
		assertEquals(PW, app().getLoginCredentials().getPw());
		type(R.id.pwchange_pwold, PW);
		click(R.id.pwchange_button);
		toast(R.string.settings_changepw_success);
		// Only the successful change replaces the stored password.
		assertEquals("new1", app().getLoginCredentials().getPw());
		assertTrue(canLogin(mail, "new1"));
	}

	@Test
	public void changeEmailStoresTheNewOneOnlyOnSuccess() {
		String mail = registered();
		loggedIn(mail);
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_account));
		tap(activity.getString(R.string.settings_account_changemail));
		showing(FragmentChangeMail.class);
		// An empty field uses the same no-input message as the forgotten-password screen.
		click(R.id.changemail_request);
		toast(R.string.login_pw_forgotten_noinput);
		// The backend refuses an address already in use; the stored address must stay.
		type(R.id.changemail_newemail, "demo@quarevik.example");
		click(R.id.changemail_request);
		toast(R.string.exception_general);
		assertEquals(mail, app().getLoginCredentials().getEmail());
		String changed = newMail();
		type(R.id.changemail_newemail, changed);
		click(R.id.changemail_request);
		toast(R.string.settings_changemail_success);
		assertEquals(changed, app().getLoginCredentials().getEmail());
		assertTrue(canLogin(changed, PW));
	}

	@Test
	public void screensThatNeedALoginShowTheLoginScreen() {
		launch();
		// Logged out, this entry leads to the login screen.
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentLogin.class);
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_account));
		// Changing the e-mail also needs a login.
		tap(activity.getString(R.string.settings_account_changemail));
		showing(FragmentLogin.class);
	}

	@Test
	public void settingsWithAccountFeedbackAndAbout() {
		launch();
		tap(R.id.settings);
		showing(FragmentSettings.class);
		tap(activity.getString(R.string.settings_account));
		showing(FragmentSettingsAccount.class);
		// When logged out, the account settings offer login and register but no logout.
		assertTrue(visible(R.id.settings_account_login) && visible(R.id.settings_account_register));
		assertFalse(visible(R.id.settings_account_logout));
		tap(activity.getString(R.string.settings_account_login));
		showing(FragmentLogin.class);
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_feedback));
		// Feedback starts a chooser; the mail intent is carried in EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(activity.getString(R.string.settings_about));
		// About opens a web view screen.
		showing(FragmentWebview.class);
	}
}

/*
 * Exercises the My QuareVik screen of a logged-in user and the re-check of a stored login at start
 * and after an hour. Alerts are created directly through the webservice with api(), and the UI is
 * then walked with tap and showing; screen() gives all texts of the shown fragment. The timing
 * test moves a private timestamp in the activity back by reflection, because the activity compares
 * it to the current time.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenvenia.util.CustomException;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.fragments.FragmentListAlertHistory;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.fragments.FragmentMyQuareVik;
import de.quarevik.app.main.Configuration;

/** My QuareVik with its alert lists and history, and the stored login re-confirmed at the backend. */
public class MyQuareVikTest extends AccountTestBase {

	static void alert(int id, String type, String target) {
		// Adds an alert of the given type on the target id and fails the test unless the backend
		// reports success.
		assertTrue(((BOResult) api(l -> app().getWebservice().addAlert(id, type, target, l))).isSuccessful());
	}

	List<String> screen() {
		return texts(shown().getView());
	}

	void openList(int title, String shows, String notShows) {
		tap(activity.getString(title));
		// Opens the list by its title text, which must show one name and not the other. Back then
		// returns to My QuareVik, so the next call starts from there.
		waitUntil(() -> screen().contains(shows));
		assertFalse(screen().contains(notShows));
		activity.onBackPressed();
		showing(FragmentMyQuareVik.class);
	}

	@Test
	public void myQuareVikListsPriceUpdateAndDeveloperAlerts() {
		loggedIn(registered());
		// Ids 101 and 102 get a price and an update alert on apps, and id 1 gets a new-app alert
		// on a developer. Each list must hold only its own kind.
		alert(101, "Price", "App");
		alert(102, "Update", "App");
		alert(1, "New", "Artist");
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentMyQuareVik.class);
		openList(R.string.myQuarevik_price_alarms, "Pixel Puzzle Deluxe", "Snap Notes");
		openList(R.string.myQuarevik_update_alarms, "Snap Notes", "Pixel Puzzle Deluxe");
		openList(R.string.developer_alerts, "Northwind Games", "Brightleaf Labs");
	}

	@Test
	public void alertHistoryClearsTheUnreadCountAndTheMenuBadge() {
		String mail = registered();
		// Confirms that the new user's password logs in before any alerts are added.
		assertTrue(canLogin(mail, PW));
		alert(101, "Price", "App");
		alert(101, "Update", "App");
		loggedIn(mail);
		TextView badge = (TextView) activity.findViewById(R.id.menuMyQuarevikItem).findViewById(R.id.menuNotificationCount);
		// Two alerts on one app count as two unread, and the menu badge shows "2".
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
		tap(R.id.menuMyQuarevikItem);
		tap(activity.getString(R.string.myQuarevik_alarm_history));
		showing(FragmentListAlertHistory.class);
		waitUntil(() -> screen().contains("Pixel Puzzle Deluxe"));
		idle();
		// Opening the history zeroes the unread count and hides the badge; idle() lets that update
		// run first.
		assertEquals(0, app().getAlertCount());
		assertFalse(badge.isShown());
	}

	@Test
	public void storedLoginIsConfirmedAtStart() {
		String mail = registered();
		// Logging out at the backend means only the start-up check can restore the session used by
		// the next call.
		api(l -> app().getWebservice().logout(l));
		app().storeEmailCredentials(mail, PW);
		launch();
		assertTrue(visible(R.id.menu_logout));
		Object answer = api(l -> app().getWebservice().getAlertsSetList("Price", 1, Configuration.APPS_PER_LISTPAGE, l));
		// A call that needs a session must not come back as an ApiErrorException.
		assertFalse("backend not logged in", answer instanceof CustomException.ApiErrorException);
	}

	@Test
	public void storedLoginRejectedAtStartLeadsToTheLoginScreen() {
		app().storeEmailCredentials(registered(), "outdated");
		launch();
		assertTrue(visible(R.id.menu_login));
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentLogin.class);
		// A password rejected at start is removed from the stored credentials.
		assertNull(app().getLoginCredentials().getPw());
	}

	void lastCheckMinutesAgo(int minutes) throws Exception {
		// The field is private, so reflection opens it to set the time of the last check.
		Field stamp = FragmentActivityMain.class.getDeclaredField("lastLoginCheckTimestamp");
		stamp.setAccessible(true);
		// the code reads the wall clock (Date, Calendar), which Robolectric's idleFor leaves alone
		stamp.setLong(activity, java.time.Instant.now().toEpochMilli() - minutes * 60000L);
	}

	@Test
	public void storedLoginIsTrustedForAnHourThenConfirmedAgain() throws Exception {
		loggedIn(registered());
		// the password is changed elsewhere: the stored one no longer logs in
		assertTrue(((BOResult) api(l -> app().getWebservice().changePassword(PW, "elsewhere", l))).isSuccessful());
		// At 59 minutes the stored login is still within the hour and is not re-checked, so the
		// user stays logged in although the password changed.
		lastCheckMinutesAgo(59);
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentMyQuareVik.class);
		assertTrue(visible(R.id.menu_logout));
		// At 61 minutes the next screen change re-checks; the stored password fails and the app
		// falls back to the login state.
		lastCheckMinutesAgo(61);
		tap(R.id.settings);
		tap(activity.getString(R.string.settings_account));
		waitUntil(() -> visible(R.id.menu_login));
		assertTrue(visible(R.id.settings_account_login));
		tap(R.id.menuMyQuarevikItem);
		showing(FragmentLogin.class);
	}
}

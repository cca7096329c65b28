/*
 * Drives GCMIntentService the way GCM starts it: registration intents and RECEIVE messages go in
 * through deliver. Results are read from GCMRegistrar's stored state, from the NotificationManager
 * shadow, and from the screen the app shows after a tap. Every push notification is looked up
 * under the single id R.string.push_notification_title, so a new one replaces the last. The tests
 * cancel between pushes so that waitForNotification sees the next notification and not the old
 * one. The alert count carries from push to push within a test, which gives the notification
 * numbers 2 and 3.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import de.quarevik.app.fragments.FragmentListAlertHistory;
import de.quarevik.app.fragments.FragmentListNews;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.fragments.FragmentNewsApp;
import de.quarevik.app.main.QuareVik;

/** Push registration and push messages, through GCMIntentService as GCM starts it. */
public class PushTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the service on the intent as GCM (or the GCMRegistrar stand-in) starts it. */
	private static void deliver(Intent intent) {
		// Creates the service and runs one start command with flags 0 and start id 1. Callers then
		// wait for its effect rather than checking right away.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** A message as GCM hands it over: action RECEIVE, the payload as string extras. */
	private static Intent message(String... keysAndValues) {
		// The intent targets the service class explicitly. keysAndValues are read in pairs, so an
		// odd count throws ArrayIndexOutOfBoundsException at i + 1.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), GCMIntentService.class)
				.putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("collapse_key", "do_not_collapse");
		for (int i = 0; i < keysAndValues.length; i += 2)
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		return intent;
	}

	private static Notification notification() {
		// Gives null while no notification is posted under that id, which is what the waits and
		// the null checks rely on.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.push_notification_title);
	}

	private static Notification waitForNotification() {
		// The lambda cannot hand the notification out, so it is looked up again once the wait
		// ends.
		waitUntil(() -> notification() != null);
		return notification();
	}

	private static String text(Notification n, String key) {
		// A missing extra throws NullPointerException, which fails the test at once.
		return n.extras.getCharSequence(key).toString();
	}

	private static void cancel() {
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** Taps the notification: starts what its content intent holds. */
	private void tap(Notification n) {
		// The content intent is a PendingIntent. Its saved Intent is launched directly, as the
		// system would do on a tap.
		launch(shadowOf(n.contentIntent).getSavedIntent());
	}

	@Test
	public void registrationIdReachesTheBackend() {
		// Launching makes the app request a registration. The next started service is the
		// REGISTRATION intent, which carries the id.
		launch();
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		assertTrue(!GCMRegistrar.isRegisteredOnServer(app()));
		// Handing that intent back to the service makes it send the id to the backend; the
		// registered-on-server flag turns true once that is done.
		deliver(registration);
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app()));
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app()));
	}

	@Test
	public void launchResendsATokenNotYetRegistered() {
		// A random id gives each run a fresh registration. Afterwards the server flag is cleared
		// so that only the launch can set it again.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClass(app(), GCMIntentService.class)
				.putExtra("registration_id", "gcmstub-" + UUID.randomUUID()));
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app()));
		GCMRegistrar.setRegisteredOnServer(app(), false);

		// An id is already stored, so launch only resends it to the backend and starts no
		// REGISTRATION intent.
		launch();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app()));
		// Registered already: no new registration.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void pushesRaiseNotificationsCountedFromTheSecond() {
		// HTML in the message is stripped to plain text ("Now <b>free</b>" shows as "Now free").
		// The first push has number 0, so no count is shown, and with no imageurl it has no large
		// icon.
		deliver(message("type", "PriceDrop", "title", "Storm Radar", "message", "Now <b>free</b>", "bundleID", "110"));
		Notification n = waitForNotification();
		assertEquals("Storm Radar", text(n, Notification.EXTRA_TITLE));
		assertEquals("Now free", text(n, Notification.EXTRA_TEXT));
		assertEquals(0, n.number);
		assertNull(n.getLargeIcon());

		cancel();
		// From the second push on, number is the count of pushes so far: 2 here, then 3.
		deliver(message("type", "Update", "title", "Snap Notes", "message", "Version 3.5", "bundleID", "102"));
		n = waitForNotification();
		assertEquals("Snap Notes", text(n, Notification.EXTRA_TITLE));
		assertEquals(2, n.number);

		cancel();
		// The image is served by the test server named in the quarevik.server property; the third
		// notification carries it as its large icon.
		deliver(message("type", "News", "title", "Summer picks", "message", "Twelve apps",
				"imageurl", System.getProperty("quarevik.server") + "/img/news/3"));
		n = waitForNotification();
		assertEquals("Summer picks", text(n, Notification.EXTRA_TITLE));
		assertEquals(3, n.number);
		assertNotNull(n.getLargeIcon());
	}

	@Test
	public void unknownOrMissingTypeRaisesNone() {
		// An unknown type and a missing type are both ignored. idle lets any queued work run
		// before the test asserts that no notification appeared and the alert count is still 0.
		deliver(message("type", "Chat", "title", "Hello", "message", "there"));
		deliver(message("title", "Hello", "message", "there"));
		idle();
		assertNull(notification());
		assertEquals(0, QuareVik.getInstance().getAlertCount());
	}

	@Test
	public void newsPushOpensTheNewsListAndItsItem() {
		// openDetailPage is the string "True". With it, the tap opens the news item above the news
		// list, so back returns to the list.
		deliver(message("type", "News", "title", "Summer", "message", "Twelve apps", "newsID", "3",
				"openDetailPage", "True"));
		tap(waitForNotification());
		// The item as GetNewsDetail gives it.
		waitUntil(() -> shown() instanceof FragmentNewsApp && texts(shown().getView()).contains("Our summer picks"));
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof FragmentListNews);

		// Without openDetailPage only the list.
		cancel();
		deliver(message("type", "News", "title", "How price alerts work", "message", "x", "newsID", "4"));
		Intent tap = shadowOf(waitForNotification().contentIntent).getSavedIntent();
		// The second tap is handed to the running activity through newIntent rather than a new
		// launch, so the existing activity must handle it.
		controller.newIntent(tap);
		idle();
		assertTrue(shown() instanceof FragmentListNews);
	}

	@Test
	public void alertPushOpensTheAlertHistoryBehindTheLogin() {
		// With no account stored, the tap leads to the login screen. The activity is then
		// destroyed so that the second tap starts afresh.
		deliver(message("type", "PriceDrop", "title", "Storm Radar", "message", "Now free", "bundleID", "110"));
		Notification n = waitForNotification();
		tap(n);
		waitUntil(() -> shown() instanceof FragmentLogin);
		controller.pause().stop().destroy();

		// Logged in: the alert history.
		QuareVik.getInstance().storeGoogleAccount("push-" + UUID.randomUUID() + "@example.com");
		tap(n);
		waitUntil(() -> shown() instanceof FragmentListAlertHistory);
	}
}

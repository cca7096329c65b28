/*
 * Tests the app's start against the MobileService backend. Some steps talk to the backend directly
 * over HTTP as a second client to prepare state: a user, a login and alerts. The activity is then
 * built, and the test waits on the splash, menu, list and panels. MobileService.fault is a static
 * switch the tests set to make the backend fail in a given way. The @After method clears it so
 * that later tests see a working backend.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvenia.util.EndlessAdapter;
import com.fenvenia.util.Utils;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.api.APIController;
import de.quarevik.app.fragments.FragmentListApps;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AsyncLoadingImageView;
import stubs.backend.MobileService;

/**
 * The start (splash, launch registered, login checked, push registration, the Offers
 * list), the menu, and the list's error and empty panels.
 */
public class StartTest extends AppTestBase {

	@After
	public void backendUp() {
		// This runs even when a test fails, so a fault left set cannot break the next test.
		MobileService.fault = null;
	}

	/** One operation at the backend stand-in, as another client; the cookie array keeps the session. */
	private static JSONObject backend(String operation, JSONObject body, String[] cookie) throws Exception {
		// The base URL comes from the system property named by MobileService.PROPERTY. setDoOutput
		// makes HttpURLConnection send the JSON body as a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(MobileService.PROPERTY)
				+ "/Services/Mobile.asmx/" + operation).openConnection();
		c.setDoOutput(true);
		// On the first call cookie[0] is null and no Cookie header is sent. The backend's
		// Set-Cookie then fills it, keeping only the name=value part before the first ';'.
		if (cookie[0] != null)
			c.setRequestProperty("Cookie", cookie[0]);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		if (c.getHeaderField("Set-Cookie") != null)
			cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter makes the Scanner return the whole body as one token, and an
			// empty body throws NoSuchElementException. Only the "d" object is returned, the same
			// envelope Parser reads.
			return new JSONObject(s.useDelimiter("\\A").next()).getJSONObject("d");
		}
	}

	private static String deviceId() {
		// The same device id goes into the test's own Login and ApplicationLaunch calls, so the
		// backend links them to the device the app runs on.
		return Utils.getDeviceSecureId(RuntimeEnvironment.getApplication());
	}

	/** A new user at the backend; returns its e-mail (password "secret1"). */
	private static String newUser(String[] cookie) throws Exception {
		// nanoTime makes each address new, so every call registers a user that does not exist yet.
		String email = "start" + System.nanoTime() + "@quarevik.example";
		JSONObject r = backend("Register", new JSONObject().put("email", email).put("username", email).put("password", "secret1"), cookie);
		// Register answers with Item.Status; anything but Success fails the test here.
		assertEquals("Success", r.getJSONObject("Item").getString("Status"));
		return email;
	}

	private FragmentActivityMain build() {
		// The signature is set before setup, so it is already in place when the activity goes
		// through create, start and resume.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				"de.quarevik.app").signatures = new Signature[] { new Signature("0102") };
		controller = Robolectric.buildActivity(FragmentActivityMain.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Both controller and activity are assigned, so the base class helpers act on this
		// activity.
		return activity = controller.get();
	}

	private View content() {
		return activity.findViewById(R.id.fragmentsContainerMain);
	}

	private ListView list() {
		return (ListView) content().findViewById(android.R.id.list);
	}

	private View panel() {
		return content().findViewById(R.id.containerEmptyOrError);
	}

	private boolean listShown() {
		// Being visible is not enough: the adapter is set only once the first page has come back.
		return list().getVisibility() == View.VISIBLE && list().getAdapter() != null;
	}

	private static double price(String text) {
		return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
	}

	/** Marks an API call of the app as finished; the app's own session logs in through it (its one HTTP client outlives a test). */
	private static class Done implements APIController.ApiCallFinishListener {
		/**
		 * It is volatile because the API callback sets it while the test thread polls it in
		 * waitUntil.
		 */
		volatile boolean done;

		public void onApiCallFinish(APIController.ApiResponseMessage response) {
			done = true;
		}

		public void onApiCallException(Exception e) {
			// Any exception in the call fails the test.
			throw new AssertionError(e);
		}
	}

	private final Done loggedIn = new Done();

	@Test
	public void startRegistersLaunchAndShowsOffers() throws Exception {
		// the backend counts the unread alerts of the user logged in, or last logged in on this device
		String[] cookie = new String[1];
		// The user is registered and logged in at the backend with this device's id, and the app
		// then logs in as the same user. This way the launch counts this user's alerts.
		String email = newUser(cookie);
		backend("Login", new JSONObject().put("username", email).put("password", "secret1").put("deviceID", deviceId()), cookie);
		QuareVik.getInstance().getWebservice().loginWithEmail(email, "secret1", loggedIn);
		waitUntil(() -> loggedIn.done);
		// Two price alerts are added: one for app 101, and one with target type Artist and id 4.
		// ApplicationLaunch then reports the unread count that the menu badge must show.
		backend("AlertAddByTargetType", new JSONObject().put("appID", 101).put("type", "Price").put("targetType", "App"), cookie);
		backend("AlertAddByTargetType", new JSONObject().put("appID", 4).put("type", "Price").put("targetType", "Artist"), cookie);
		int unread = backend("ApplicationLaunch", new JSONObject().put("deviceID", deviceId()), cookie)
				.getJSONObject("Item").getInt("UnreadAlarmsCount");
		assertTrue(unread > 0);

		build();
		// The splash is visible straight after setup, before the start-up ends.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		waitUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
		idle();

		View myQuareVik = activity.findViewById(R.id.menuMyQuarevikItem);
		assertEquals(String.valueOf(unread), text(myQuareVik, R.id.menuNotificationCount));

		FragmentListApps offers = (FragmentListApps) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainerMain);
		// The start-up opens the app list filtered to price drops, under the "Offers" header.
		assertEquals(FragmentListApps.ACTIVITY_FILTER_PRICE, offers.getArguments().getInt("activityFilter"));
		assertEquals(Arrays.asList("Menu", "Offers", "Refresh", "Filter"), texts(content().findViewById(R.id.headerBar)));
		waitUntil(this::listShown);

		// page 1: price drops with their prices, then an ad row, then the row loading page 2
		EndlessAdapter endless = (EndlessAdapter) list().getAdapter();
		ListAdapter page = endless.getWrappedAdapter();
		int drops = 0;
		// The last row of the page is the ad, hence count - 1.
		for (int i = 0; i < page.getCount() - 1; i++) {
			View row = page.getView(i, null, list());
			if (row.findViewById(R.id.listItemPrice) == null)
				continue; // a day's separator
			String now = text(row, R.id.listItemPrice), before = text(row, R.id.listItemPreviousPrice);
			assertTrue(before, before.startsWith("before $"));
			// The current price is either "Free" or lower than the old one; || skips price() for
			// "Free".
			assertTrue(now + " < " + before, now.equals("Free") || price(now) < price(before));
			drops++;
		}
		// Page 1 holds exactly 25 price drops, not counting separators.
		assertEquals(25, drops);
		View ad = page.getView(page.getCount() - 1, null, list());
		assertEquals("Ad", ((TextView) ad).getText().toString());

		// the icons of the rows on screen get their pictures
		waitUntil(() -> {
			for (int i = 0; i < list().getChildCount(); i++) {
				ImageView icon = (AsyncLoadingImageView) list().getChildAt(i).findViewById(R.id.listItemLogo);
				if (icon != null && !(icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null))
					return false;
			}
			return true;
		});

		// scrolling to the end loads page 2, again closed by an ad row
		int count = page.getCount();
		// Bringing the end of the page on screen makes the EndlessAdapter fetch the next page.
		list().setSelection(page.getCount() - 2); // the last app of the page at the top
		waitUntil(() -> page.getCount() > count);
		idle();
		assertEquals("Ad", ((TextView) page.getView(page.getCount() - 1, null, list())).getText().toString());
		// Index count is now the first row of page 2, and it must be an app row with a price.
		assertNotNull(page.getView(count, null, list()).findViewById(R.id.listItemPrice));
	}

	@Test
	public void startChecksStoredCredentials() throws Exception {
		String email = newUser(new String[1]);
		// The wrong password fails the check at start, so the menu offers login and hides logout.
		QuareVik.getInstance().storeEmailCredentials(email, "wrong-password");
		launch();
		View menu = activity.findViewById(R.id.fragmentMenu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.menu_logout).getVisibility());

		QuareVik.getInstance().storeEmailCredentials(email, "secret1");
		// Destroying and launching again makes the start check the stored credentials anew.
		controller.pause().stop().destroy();
		launch();
		menu = activity.findViewById(R.id.fragmentMenu);
		assertEquals(View.GONE, menu.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_logout).getVisibility());
	}

	@Test
	public void startRegistersForPush() throws Exception {
		launch();
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started service is the app's GCMIntentService, with the registration id as an extra.
		assertEquals("de.quarevik.app.GCMIntentService", registration.getComponent().getClassName());
		// the service GCM starts with the registration id sends the id to the backend
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));

		// a device registered on the server is not registered again
		controller.pause().stop().destroy();
		launch();
		// A second launch starts no service at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private void swipe(float fromX, float toX) {
		View scroller = activity.scroller;
		long t = SystemClock.uptimeMillis();
		// A made-up gesture: down at fromX, then ten moves 30 ms apart in equal steps to toX, then
		// up at 330 ms, with y fixed at 200. For swipe(20, 20 + w) each step moves w/10.
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++)
			scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/** Draws a frame, as the screen does: the menu's smooth scroll moves on when drawn. */
	private void frame() {
		View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private boolean menuOpen() {
		frame();
		// The menu is open when scrolled to x 0 with showingMenu set, and closed when scrolled by
		// the menu width with it cleared. Both draw a frame first, so each poll moves the
		// animation on.
		return activity.scroller.getScrollX() == 0 && activity.showingMenu;
	}

	private boolean menuClosed() {
		frame();
		return activity.scroller.getScrollX() == activity.getMenuWidth() && !activity.showingMenu;
	}

	@Test
	public void menuOpensAndClosesByButtonAndSwipe() {
		launch();
		assertTrue(menuClosed());
		// On a first start, before any swipe, the swipe note is shown.
		assertEquals(View.VISIBLE, content().findViewById(R.id.swipe_notification).getVisibility());

		View menuButton = content().findViewById(R.id.headerBarMenuToggle);
		menuButton.performClick();
		waitUntil(this::menuOpen);
		menuButton.performClick();
		waitUntil(this::menuClosed);
		// Opening the menu with the button leaves the note; only a swipe hides it.
		assertEquals(View.VISIBLE, content().findViewById(R.id.swipe_notification).getVisibility());

		swipe(20, 20 + activity.getMenuWidth());
		waitUntil(this::menuOpen);
		idle();
		assertEquals(View.GONE, content().findViewById(R.id.swipe_notification).getVisibility());
		// Swiping back from the menu width to 10 closes the menu again.
		swipe(activity.getMenuWidth(), 10);
		waitUntil(this::menuClosed);

		// the note stays away on the next start
		controller.pause().stop().destroy();
		launch();
		waitUntil(this::listShown);
		// After a restart the note is not in the layout at all.
		assertNull(content().findViewById(R.id.swipe_notification));
	}

	@Test
	public void leavingDuringTheSplashFinishesTheStartOnReturn() {
		// Starts with a request to open the news list, then leaves during the splash. The idles
		// let pending work run while the activity is stopped.
		start(new Intent(Intent.ACTION_MAIN).putExtra(FragmentActivityMain.EXTRA_OPEN_FRAGMENT, FragmentActivityMain.EXTRA_OPEN_NEWS_LIST));
		controller.pause().stop();
		for (int i = 0; i < 4; i++)
			idle();
		// The splash stays up: the start-up does not end while the activity is stopped.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		controller.restart().resume();
		waitUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
		idle();
		idle();
		// After the return, the start-up fragment is gone and exactly one back-stack entry is
		// left.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentStartup"));
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void backendFaultsGivePanelsAndRefreshLoadsAgain() {
		// With "unreachable", the panel shows the timeout text and the error logo. The list is
		// INVISIBLE rather than GONE.
		MobileService.fault = "unreachable";
		launch();
		waitUntil(() -> panel() != null && panel().getVisibility() == View.VISIBLE);
		assertEquals("Something went wrong", text(panel(), R.id.emptyTitle));
		assertEquals(activity.getString(R.string.error_timeout_text), text(panel(), R.id.emptySubtitle));
		assertEquals(R.drawable.ic_errorlist, shadowOf(((ImageView) panel().findViewById(R.id.emptyLogo)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, list().getVisibility());

		View refresh = content().findViewById(R.id.headerBarButtonRefresh);
		// With "error", a refresh gives the error subtitle under the same title.
		MobileService.fault = "error";
		refresh.performClick();
		waitUntil(() -> text(panel(), R.id.emptySubtitle).equals(activity.getString(R.string.error_appslist_error_text)));
		assertEquals("Something went wrong", text(panel(), R.id.emptyTitle));

		MobileService.fault = null;
		refresh.performClick();
		waitUntil(this::listShown);
		assertEquals(View.INVISIBLE, panel().getVisibility());
		// More than 25 rows, since the page holds 25 drops plus separators and the ad.
		assertTrue(list().getAdapter().getCount() > 25);

		// a search that matches nothing is answered EMPTY
		TextView search = (TextView) activity.findViewById(R.id.searchBox);
		// The search is submitted as an editor action. Nothing matches, so the empty panel shows
		// its own title, subtitle and logo.
		search.setText("zzqx");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> panel() != null && text(panel(), R.id.emptyTitle).equals("Nothing here"));
		assertEquals(activity.getString(R.string.error_appslist_empty_text), text(panel(), R.id.emptySubtitle));
		assertEquals(R.drawable.ic_emptylist, shadowOf(((ImageView) panel().findViewById(R.id.emptyLogo)).getDrawable()).getCreatedFromResId());
	}
}

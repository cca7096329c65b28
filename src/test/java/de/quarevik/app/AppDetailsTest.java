/*
 * Drives the app-details screen end to end. Each test opens an app, either from a list row or
 * through a shared text, and waits until the screen has bound the app's data from MobileService.
 * It then checks the fields, price tags, timeline, chart, gallery, and the like and alert toggles.
 * open() launches with an ACTION_SEND intent, and loaded() blocks until FragmentAppDetails shows a
 * non-empty name. Tests that need a user call loggedInUser() before open(), so the app starts with
 * stored credentials. backend() talks to the same server as a second client, so a test can change
 * server state behind the app's back.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.fragments.FragmentAppDetails;
import de.quarevik.app.fragments.FragmentGallery;
import de.quarevik.app.fragments.FragmentList;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.ToggleButtonView;
import stubs.backend.MobileService;

public class AppDetailsTest extends AppTestBase {
	/**
	 * Prefix of a Play Store details link; appending a package name gives both the text the tests
	 * share and the link the app is expected to open or share again.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=";
	/**
	 * Counts registrations within this JVM. Together with System.nanoTime it keeps every
	 * registered address distinct, which matters because all tests talk to one shared
	 * MobileService.
	 */
	private static int users;

	/** A backend call as another client: the answer's "d" as text; cookie[0] carries the session. */
	static String backend(String op, String json, String[] cookie) throws Exception {
		// The base URL comes from MobileService.start(), and the operation name is the last path
		// segment.
		HttpURLConnection c = (HttpURLConnection) new URL(MobileService.start() + "/Services/Mobile.asmx/" + op).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The cookie array is both input and output. A null first element sends no session, and
		// any Set-Cookie in the answer is written back, so the next call with the same array
		// reuses that session. The header must be set before getOutputStream opens the connection.
		if (cookie[0] != null)
			c.setRequestProperty("Cookie", cookie[0]);
		try (OutputStream out = c.getOutputStream()) {
			// The body is one form field named POST holding the URL-encoded JSON; for example
			// {"appID":113} is sent as POST=%7B%22appID%22%3A113%7D.
			out.write(("POST=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
		}
		// Reading a response header sends the request. Only the part before the first semicolon,
		// the name=value pair, is kept, and attributes such as Path are dropped.
		if (c.getHeaderField("Set-Cookie") != null)
			cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
		try (InputStream in = c.getInputStream()) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; callers only test whether it contains Success. An empty body
			// would make next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Registers a fresh user at the backend; the app holds its login as after an earlier log-in. */
	static String loggedInUser() throws Exception {
		// For the first registration in a run, users becomes 1, so the address starts with
		// details1 followed by the current nanoTime.
		String email = "details" + (++users) + "." + System.nanoTime() + "@example.org";
		// Registration runs without a session (a fresh null cookie) and must answer Success,
		// otherwise the test fails here.
		assertTrue(backend("Register", "{\"email\":\"" + email + "\",\"password\":\"pw123\",\"username\":\"" + email + "\"}",
				new String[1]).contains("Success"));
		// Stores the same address and password in the app without any log-in call, so a later
		// launch starts as a logged-in user's would.
		QuareVik.getInstance().storeEmailCredentials(email, "pw123");
		return email;
	}

	View open(String sharedText) {
		// A text/plain ACTION_SEND carrying the link, as when another app shares a store page.
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText));
		return loaded();
	}

	View loaded() {
		// A non-empty app name marks that the backend data has been bound; the fragment check
		// alone could pass before that.
		waitUntil(() -> shown() instanceof FragmentAppDetails && shown().getView() != null
				&& text(shown().getView(), R.id.appName).length() > 0);
		// Lets work posted after the name was set finish before the caller asserts on other views.
		idle();
		return shown().getView();
	}

	static void click(View root, int id) {
		// Fails the test when the view has no click listener, since performClick returns false in
		// that case.
		assertTrue(root.findViewById(id).performClick());
	}

	static int drawable(View root, int id) {
		// Yields the resource id that Robolectric recorded when the drawable was created, so tests
		// compare it with R.drawable ids instead of pixels.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens a list of My QuareVik and waits for its rows. */
	List<String> myQuareVikList(String title) {
		((ViewGroup) activity.findViewById(R.id.menuMyQuarevikItem)).getChildAt(0).performClick();
		// The side-menu entry is clicked through its first child. The wait ends when the opened
		// screen contains a menu entry titled like the requested list.
		waitUntil(() -> shown() != null && shown().getView() != null && find(shown().getView(), title) != null);
		tap(shown().getView(), title);
		// A list counts as loaded when it has rows or shows the empty-or-error container, so an
		// empty list still returns and the caller's contains check decides.
		waitUntil(() -> shown() instanceof FragmentList && ((FragmentList) shown()).getListView().getCount() > 0
				|| shown() instanceof FragmentList && shown().getView().findViewById(R.id.containerEmptyOrError) != null);
		idle();
		// Returns the visible texts in layout order, so callers can test whether an app or
		// developer name is listed.
		return texts(shown().getView());
	}

	@Test
	public void listTapShowsThatApp() {
		launch();
		ListView list = ((FragmentList) shown()).getListView();
		int pos = 0;
		// Skips rows that are not BOAppListItem, such as headers, up to the first app row.
		while (!(list.getItemAtPosition(pos) instanceof BOAppListItem))
			pos++;
		BOAppListItem item = (BOAppListItem) list.getItemAtPosition(pos);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		View view = loaded();
		// The details screen must show the name and developer of the very row that was tapped.
		assertEquals(item.getName(), text(view, R.id.appName));
		assertEquals(item.getDeveloperName(), text(view, R.id.appDeveloper));
	}

	@Test
	public void sharedStoreLinkShowsTheAppWithAllItsFields() {
		// An app with every optional part: banner, what's new, timeline, screenshots and video.
		View view = open(STORE + "com.northwind.pixelpuzzle");
		assertEquals("Pixel Puzzle Deluxe", text(view, R.id.appName));
		assertEquals("Northwind Games", text(view, R.id.appDeveloper));
		// Only the format is fixed here: # followed by one or more digits.
		assertTrue(text(view, R.id.appRanking).matches("#\\d+"));
		assertEquals("Puzzle games", text(view, R.id.appCategory));
		assertEquals("(12,034)", text(view, R.id.appRatingCount));
		assertEquals(4.6f, ((android.widget.RatingBar) view.findViewById(R.id.appRating)).getRating(), 0.01f);
		assertEquals("250,000", text(view, R.id.appDownloadsFigure));
		// the price dropped from $3.99 to $0.99 lately: a green tag
		assertEquals("-75%", text(view, R.id.appPriceTop));
		assertEquals("$0.99", text(view, R.id.appPriceBottom));
		assertEquals(R.drawable.bg_app_price_green, drawable(view, R.id.appPriceBg));
		assertEquals(View.VISIBLE, view.findViewById(R.id.appBanner).getVisibility());
		assertTrue(text(view, R.id.appDescriptionText).startsWith("Pixel Puzzle Deluxe brings 400"));
		assertTrue(text(view, R.id.appWhatsnewText).startsWith("Version 2.0: 100 new puzzles"));
		assertEquals("2.0", text(view, R.id.appInfoVersion));
		assertTrue(text(view, R.id.appInfoSize).endsWith(" MB"));
		assertEquals("Android 4.0 and up", text(view, R.id.appInfoCompat));
		assertFalse(text(view, R.id.appInfoPublished).isEmpty());
		// the timeline, oldest on the left: new, update, increase, drop, update
		ViewGroup acts = (ViewGroup) view.findViewById(R.id.appActivities);
		// Labels hold the version for updates and the new price for price changes, so the increase
		// to $3.99 comes before the drop to $0.99 seen in the tag.
		String[] labels = { "New", "1.8", "$3.99", "$0.99", "2.0" };
		assertEquals(labels.length, acts.getChildCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], text(acts.getChildAt(i), R.id.appInfoActivity));
		// The first entry (New) gets the blue background, and the fourth (the drop) gets the green
		// arrow.
		assertEquals(R.drawable.bg_app_activity_blue, drawable(acts.getChildAt(0), R.id.appInfoActivityBg));
		assertEquals(R.drawable.bg_app_activity_green_arrow, drawable(acts.getChildAt(3), R.id.appInfoActivityBg));
		// Three screenshots, the same count the gallery test pages through.
		assertEquals(3, ((ViewGroup) view.findViewById(R.id.appScreenshotsContainer)).getChildCount());
		assertEquals(View.VISIBLE, view.findViewById(R.id.appVideoPreview).getVisibility());
	}

	@Test
	public void tagRanksAndPanelsFollowTheApp() {
		// market link, free and new in the store, not ranked: blue "New" / "Free", no rank labels
		View view = open("market://details?id=com.sunday.wordgarden");
		assertEquals("Word Garden", text(view, R.id.appName));
		assertEquals("New", text(view, R.id.appPriceTop));
		assertEquals("$0.99", text(view, R.id.appPriceBottom));
		assertEquals(R.drawable.bg_app_price_blue, drawable(view, R.id.appPriceBg));
		// With no rank, both the number and its label are hidden rather than left empty.
		assertEquals(View.GONE, view.findViewById(R.id.appRanking).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.appRankingInLabel).getVisibility());
		// no banner, video, screenshots or what's new
		assertEquals(View.GONE, view.findViewById(R.id.appBanner).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.appVideoPreview).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.appWhatsnewText).getVisibility());

		// Each remaining app checks one case: a free price, a price increase shown as +40% on red,
		// and missing screenshots hiding the whole container.
		view = open(STORE + "com.quietstorm.ironsprint");
		assertEquals("Free", text(view, R.id.appPriceBottom));
		view = open(STORE + "com.polarbytes.fitstreak");
		assertEquals("+40%", text(view, R.id.appPriceTop));
		assertEquals(R.drawable.bg_app_price_red, drawable(view, R.id.appPriceBg));
		view = open(STORE + "com.brightleaf.quickconvert");
		assertEquals(View.GONE, view.findViewById(R.id.appScreenshotsContainer).getVisibility());
	}

	@Test
	public void otherSharedTextOrUnknownAppIsReported() {
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		// Text without a store link only shows a toast and leaves the start screen in place.
		assertEquals(activity.getString(R.string.share_intent_no_play_link_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(shown() instanceof FragmentAppDetails);

		// A well-formed link to a package the backend does not know still opens the details
		// screen, which then shows the error container with the not-found message.
		launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, STORE + "com.example.nosuchapp"));
		waitUntil(() -> shown() instanceof FragmentAppDetails && shown().getView().findViewById(R.id.containerEmptyOrError) != null);
		assertTrue(texts(shown().getView()).contains(activity.getString(R.string.error_app_not_found)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void priceChartShowsThePeriodOfItsTab() {
		View view = open(STORE + "com.northwind.pixelpuzzle");
		ImageView chart = (ImageView) view.findViewById(R.id.appPricechart);
		// The chart image is set asynchronously, and until a BitmapDrawable arrives bitmap()
		// returns null.
		waitUntil(() -> bitmap(chart) != null);
		assertEquals(activity.getResources().getColor(R.color.pricechart_grey), ((ColorDrawable) chart.getBackground()).getColor());
		ViewGroup tabs = (ViewGroup) view.findViewById(R.id.appPricechartTabs);
		Bitmap last = bitmap(chart);
		// Tabs 1 to 3 are clicked in turn, and each must replace the chart with a new Bitmap whose
		// pixels differ from the previous one.
		for (int tab = 1; tab < 4; tab++) {
			final Bitmap before = last;
			assertTrue(tabs.getChildAt(tab).performClick());
			// A reference check comes first because the old bitmap stays set until the new chart
			// is drawn; sameAs then compares content.
			waitUntil(() -> bitmap(chart) != null && bitmap(chart) != before);
			last = bitmap(chart);
			assertFalse("tab " + tab, last.sameAs(before));
		}
	}

	private static Bitmap bitmap(ImageView image) {
		// Null for any other drawable, or for none, so callers can poll until a chart bitmap is
		// set.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	@Test
	public void priceTagOpensTheStoreAndRegistersTheClick() {
		View view = open(STORE + "com.tinker.chatrelay");
		// The count is read before the tap, so the test needs exactly one more click however many
		// earlier tests added on the shared server.
		int clicks = MobileService.clicks(105);
		click(view, R.id.appPriceBg);
		// The store opens at once as ACTION_VIEW on the shared URL. The click count on the server
		// only rises later, hence the wait.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE + "com.tinker.chatrelay", store.getDataString());
		waitUntil(() -> MobileService.clicks(105) == clicks + 1);
	}

	@Test
	public void videoPlaysInYouTubeOrTheBrowserAndShareSendsTheStoreLink() {
		View view = open(STORE + "com.tinker.chatrelay");
		click(view, R.id.appVideoPreview);
		// Without a YouTube package installed, the video opens as a web watch link.
		assertEquals(Uri.parse("https://www.youtube.com/watch?v=chatRelay05"), shadowOf(activity).getNextStartedActivity().getData());

		// Installing the package and a resolver for vnd.youtube: intents makes the app use that
		// scheme with the same video id.
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		shadowOf(activity.getPackageManager()).installPackage(youTube);
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = youTube.packageName;
		player.activityInfo.name = "Player";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:")), player);
		click(view, R.id.appVideoPreview);
		assertEquals(Uri.parse("vnd.youtube:chatRelay05"), shadowOf(activity).getNextStartedActivity().getData());

		click(view, R.id.headerBarButtonShare);
		// Share starts a chooser, and the ACTION_SEND it wraps in EXTRA_INTENT carries the store
		// link as text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(STORE + "com.tinker.chatrelay", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void screenshotTapOpensTheGalleryAtThatPicture() {
		View view = open(STORE + "com.northwind.pixelpuzzle");
		ViewGroup shots = (ViewGroup) view.findViewById(R.id.appScreenshotsContainer);
		// Taps the second screenshot, at index 1.
		assertTrue(shots.getChildAt(1).performClick());
		waitUntil(() -> shown() instanceof FragmentGallery && ((ViewPager) shown().getView().findViewById(R.id.galleryPager)).getAdapter() != null);
		idle();
		ViewPager pager = (ViewPager) shown().getView().findViewById(R.id.galleryPager);
		// The pager opens at the tapped index. The indicator counts from one, so index 1 of 3
		// reads ( 2 / 3 ).
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("( 2 / 3 )", text(shown().getView(), R.id.galleryIndicator));
		pager.setCurrentItem(2);
		idle();
		assertEquals("( 3 / 3 )", text(shown().getView(), R.id.galleryIndicator));
		// the pictures belong to the gallery and go with it
		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof FragmentAppDetails);
		// Checked over all fragments of the activity's manager, so page fragments the gallery's
		// pager added must be gone after going back.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			assertFalse(f instanceof FragmentGallery.ImageFragment);
	}

	@Test
	public void likeAndUnlikeCountOnlyWhatTheBackendAgreed() throws Exception {
		loggedInUser();
		View view = open(STORE + "com.meridian.cityhopper");
		ToggleButtonView like = (ToggleButtonView) view.findViewById(R.id.appLikeToggle);
		// Read as an integer so the test can expect exactly one more after the like.
		int likes = Integer.parseInt(text(view, R.id.appLikeCounter));
		assertFalse(like.isChecked());
		assertTrue(like.performClick());
		// nothing changes before the backend answers
		assertFalse(like.isChecked());
		assertEquals(String.valueOf(likes), text(view, R.id.appLikeCounter));
		// The toggle turns on only once the backend confirms, and only then does the counter rise
		// by one; unliking restores the starting value.
		waitUntil(() -> like.isChecked());
		assertEquals(String.valueOf(likes + 1), text(view, R.id.appLikeCounter));
		assertTrue(like.performClick());
		waitUntil(() -> !like.isChecked());
		assertEquals(String.valueOf(likes), text(view, R.id.appLikeCounter));
	}

	@Test
	public void likeTheBackendRefusesChangesNothing() throws Exception {
		// The address is needed to log in as the same user from a second client.
		String email = loggedInUser();
		View view = open(STORE + "com.pocketforge.neonblaster");
		ToggleButtonView like = (ToggleButtonView) view.findViewById(R.id.appLikeToggle);
		String likes = text(view, R.id.appLikeCounter);
		// the same user likes the app elsewhere meanwhile, so this like is refused
		String[] other = new String[1];
		// other is a separate cookie holder, so this session is independent of the app's. Login
		// fills it, and LikeAdd reuses it.
		backend("Login", "{\"username\":\"" + email + "\",\"password\":\"pw123\"}", other);
		assertTrue(backend("LikeAdd", "{\"appID\":113}", other).contains("Success"));
		assertTrue(like.performClick());
		// The refusal shows the general error toast. Once it appears, the toggle and counter must
		// be exactly as before the click.
		waitUntil(() -> activity.getString(R.string.exception_general).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(like.isChecked());
		assertEquals(likes, text(view, R.id.appLikeCounter));
	}

	@Test
	public void likeOrAlertWithoutLoginShowsTheLoginScreen() {
		// This test stores no credentials before opening the app.
		View view = open(STORE + "com.northwind.castlesiege");
		click(view, R.id.appPriceAlarmToggle);
		idle();
		assertTrue(shown() instanceof FragmentLogin);
		activity.onBackPressed();
		// Back returns to the details screen, which must finish loading again before the like
		// toggle is tapped.
		view = loaded();
		click(view, R.id.appLikeToggle);
		idle();
		assertTrue(shown() instanceof FragmentLogin);
	}

	@Test
	public void priceAndUpdateAlertsAreSetShownInMyQuareVikAndRemoved() throws Exception {
		loggedInUser();
		View view = open(STORE + "com.bluefin.beatbuilder");
		ToggleButtonView price = (ToggleButtonView) view.findViewById(R.id.appPriceAlarmToggle);
		ToggleButtonView update = (ToggleButtonView) view.findViewById(R.id.appUpdateAlarmToggle);
		// Both toggles are clicked before either answer arrives, and neither shows the change
		// until the backend agrees.
		assertTrue(price.performClick());
		assertTrue(update.performClick());
		assertFalse(price.isChecked());
		waitUntil(() -> price.isChecked() && update.isChecked());

		assertTrue(myQuareVikList(activity.getString(R.string.myQuarevik_price_alarms)).contains("Beat Builder"));
		// Reopening reads the alert state back, so the price toggle starts checked.
		view = open(STORE + "com.bluefin.beatbuilder");
		ToggleButtonView priceAgain = (ToggleButtonView) view.findViewById(R.id.appPriceAlarmToggle);
		assertTrue(priceAgain.isChecked());
		assertTrue(priceAgain.performClick());
		waitUntil(() -> !priceAgain.isChecked());
		// After removal the price list no longer has the app, while the untouched update alert is
		// still listed after going back to the menu.
		assertFalse(myQuareVikList(activity.getString(R.string.myQuarevik_price_alarms)).contains("Beat Builder"));
		activity.onBackPressed();
		assertTrue(myQuareVikList(activity.getString(R.string.myQuarevik_update_alarms)).contains("Beat Builder"));
	}
}

/*
 * Checks the news list and its item pages, the feedback mail, the about page and back-key handling
 * in the main activity. launchOnNewDevice sets a random ANDROID_ID before launch, which gives a
 * device on which all eight news are unread. openNews waits until the list has more than eight
 * rows, and tapNews finds an item by title and clicks a freshly bound row. Tests then inspect the
 * fragment from shown(), the intents the activity started and what the web view loaded.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.fragments.FragmentAppDetails;
import de.quarevik.app.fragments.FragmentListNews;
import de.quarevik.app.fragments.FragmentNewsApp;
import de.quarevik.app.fragments.FragmentWebview;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

/** The news list and its items, feedback, about and the back key. */
public class NewsTest extends AppTestBase {

	/** Launches on a device of its own: all news unread. */
	private void launchOnNewDevice() {
		// A random id per call keeps read marks from any earlier launch from applying.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"news-" + UUID.randomUUID());
		launch();
	}

	/** Opens the news from the menu. */
	private ListView openNews() {
		((ViewGroup) activity.findViewById(R.id.news)).getChildAt(0).performClick();
		// More than 8 rows means the 8 items plus at least one header have been bound.
		waitUntil(() -> shown() instanceof FragmentListNews && ((FragmentListNews) shown()).getListView().getCount() > 8);
		return ((FragmentListNews) shown()).getListView();
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof BONewsItem
					&& ((BONewsItem) list.getItemAtPosition(i)).getTitle().equals(title))
				return i;
		// An unknown title fails the test instead of returning an invalid position.
		throw new AssertionError("no news " + title);
	}

	private void tapNews(ListView list, String title) {
		int pos = position(list, title);
		// The position is passed both as position and as id, and idle() lets the resulting
		// navigation finish.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	private TextView badge() {
		return (TextView) activity.findViewById(R.id.news).findViewById(R.id.menuNotificationCount);
	}

	@Test
	public void newsListGroupedWithTypeIconsAndClearsTheBadge() {
		launchOnNewDevice();
		assertEquals(View.VISIBLE, badge().getVisibility());
		// A new device sees all eight news as unread.
		assertEquals("8", badge().getText().toString());
		ListView list = openNews();

		// Each run of items under the header of its group; the first row is a header.
		List<String> headers = new ArrayList<String>();
		// header stays null until the first header row, so an item before any header fails the
		// group check.
		String header = null;
		for (int i = 0; i < list.getCount(); i++) {
			String text = texts(list.getAdapter().getView(i, null, list)).get(0);
			if (list.getItemAtPosition(i) instanceof BONewsItem) {
				// An item's group must equal the most recent header text; the row's text is the
				// failure message.
				assertEquals(text, ((BONewsItem) list.getItemAtPosition(i)).getGroupString(), header);
			} else {
				// Non-item rows are headers; they are recorded and become the current group.
				headers.add(header = text);
			}
		}
		// The row count must be exactly 8 items plus the headers. Because headers are unique, each
		// group forms one contiguous run.
		assertEquals(8 + headers.size(), list.getCount());
		assertEquals(new java.util.HashSet<String>(headers).size(), headers.size());
		assertTrue(headers.contains("Older"));

		// Icon by news type: price, update, other news.
		assertEquals(R.drawable.ic_type_drop, typeIcon(list, "Budget Buddy at half price"));
		assertEquals(R.drawable.ic_type_update, typeIcon(list, "Storm Radar update notes"));
		assertEquals(R.drawable.ic_type_news, typeIcon(list, "Welcome to QuareVik"));
		View row = list.getAdapter().getView(position(list, "Welcome to QuareVik"), null, list);
		// The description shows the item's HTML as rendered text, not markup.
		assertEquals(Html.fromHtml("<p>Follow prices, updates and new apps in one place.</p>").toString(),
				((TextView) row.findViewById(R.id.listItemDescription)).getText().toString());

		// Seen: the count and its badge are gone.
		assertEquals(0, QuareVik.getInstance().getNewsCount());
		// A count of 0 makes the menu badge GONE, not just empty.
		assertEquals(View.GONE, badge().getVisibility());
	}

	private int typeIcon(ListView list, String title) {
		View row = list.getAdapter().getView(position(list, title), null, list);
		return shadowOf(((ImageView) row.findViewById(R.id.listItemType)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapActsByTargetType() {
		launchOnNewDevice();
		ListView list = openNews();

		// 2: the app's details at once.
		tapNews(list, "Budget Buddy at half price");
		assertTrue(shown() instanceof FragmentAppDetails);
		// Target type 2 opens the app details at once, for app 114.
		assertEquals(114, shown().getArguments().getInt("appId"));
		activity.onBackPressed();
		idle();

		// 5: the browser.
		list = ((FragmentListNews) shown()).getListView();
		tapNews(list, "Storm Radar update notes");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Target type 5 starts an ACTION_VIEW intent for the news page and leaves the list shown.
		assertTrue(browser.getDataString().endsWith("/news/5.html"));
		assertTrue(shown() instanceof FragmentListNews);

		// 1: the news item; its header opens the app.
		tapNews(list, "Pixel Puzzle Deluxe 2.0 is out");
		assertTrue(shown() instanceof FragmentNewsApp);
		View page = shown().getView();
		assertEquals("Pixel Puzzle Deluxe 2.0 is out", ((TextView) page.findViewById(R.id.appTitle)).getText().toString());
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("One hundred new puzzles"));
		// The caret is visible when the header leads somewhere; for this item that is app 101.
		assertEquals(View.VISIBLE, page.findViewById(R.id.appLinkCarot).getVisibility());
		page.findViewById(R.id.appHeader).performClick();
		idle();
		assertTrue(shown() instanceof FragmentAppDetails);
		assertEquals(101, shown().getArguments().getInt("appId"));
	}

	@Test
	public void newsItemPageByTargetType() {
		launchOnNewDevice();
		ListView list = openNews();

		// 3: the message; the header opens the target page in the browser.
		tapNews(list, "Our summer picks");
		View page = shown().getView();
		// the message is the page as it stands: a % or # in it is text
		assertEquals("<p>Twelve apps for the summer, up to 50% off, #1 picked by our team.</p>",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
		page.findViewById(R.id.appHeader).performClick();
		// For target type 3 the header opens the target page in the browser.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/news/3.html"));
		activity.onBackPressed();
		idle();

		// 4: the target page in the web view, no caret.
		tapNews(((FragmentListNews) shown()).getListView(), "How price alerts work");
		page = shown().getView();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/news/4.html"));
		// Target type 4 loads the page URL into the web view and hides the caret.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.appLinkCarot).getVisibility());
		activity.onBackPressed();
		idle();

		// 6: the message; the header leads nowhere.
		tapNews(((FragmentListNews) shown()).getListView(), "Welcome to QuareVik");
		page = shown().getView();
		assertEquals(View.INVISIBLE, page.findViewById(R.id.appLinkCarot).getVisibility());
		page.findViewById(R.id.appHeader).performClick();
		idle();
		// For target type 6 no activity starts, and the news page stays shown.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shown() instanceof FragmentNewsApp);
	}

	@Test
	public void feedbackMailCarriesTheFilledTemplate() {
		launch();
		tap(activity.findViewById(R.id.fragmentMenu), "Settings");
		idle();
		tap(shown().getView(), "Feedback");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail goes through a chooser wrapping ACTION_SEND to the configured address and
		// subject.
		assertEquals(Configuration.FEEDBACK_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Configuration.FEEDBACK_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("App: de.quarevik.app"));
		assertTrue(body, body.contains("Version: 1"));
		assertTrue(body, body.contains("Android SDK: 35"));
		// Every placeholder in the template must be filled, so no %s may remain.
		assertTrue(body, !body.contains("%s"));
	}

	@Test
	public void aboutShowsTheAboutPage() {
		launch();
		tap(activity.findViewById(R.id.fragmentMenu), "Settings");
		idle();
		tap(shown().getView(), "About");
		idle();
		assertTrue(shown() instanceof FragmentWebview);
		assertEquals("About", ((TextView) shown().getView().findViewById(R.id.headerBarTitle)).getText().toString());
		assertEquals(Configuration.ABOUT_URL,
				shadowOf((WebView) shown().getView().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void backClosesTheMenuThenAsksBeforeLeaving() {
		launch();
		// The menu slides with the scroller's frames (computeScroll, as drawing runs it).
		activity.findViewById(R.id.headerBarMenuToggle).performClick();
		waitUntil(() -> {
			// Nothing draws in the test, so each poll advances the scroller by calling
			// computeScroll itself.
			activity.scroller.computeScroll();
			return activity.showingMenu;
		});
		activity.onBackPressed();
		waitUntil(() -> {
			activity.scroller.computeScroll();
			return !activity.showingMenu;
		});
		// A closed menu is scrolled by exactly the menu width.
		assertEquals(activity.getMenuWidth(), activity.scroller.getScrollX());
		assertTrue(!activity.isFinishing());

		activity.onBackPressed();
		// The first back press only shows the toast and does not finish the activity.
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		// Past 8 s (the window runs on the wall clock) the first press asks again.
		try {
			// Sleeps just past the 8 s window on the wall clock, since the code reads real time.
			Thread.sleep(8100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The toast record is reset, so the latest toast can only come from the next press.
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		// A second press within the window finishes the activity.
		assertTrue(activity.isFinishing());
	}
}

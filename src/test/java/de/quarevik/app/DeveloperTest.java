/*
 * Checks the developer screen, reached from an app's details or from the developer chart, together
 * with its alert toggles. It reuses an AppDetailsTest instance for open(), shown() and
 * myQuareVikList(). That instance has its own activity field, so each test copies the current
 * activity between the two objects before using their helpers. developerPage() waits until
 * FragmentDeveloperDetails lists rows, and apps() reads the app names out of that list.
 */
package de.quarevik.app;

import static de.quarevik.app.AppDetailsTest.STORE;
import static de.quarevik.app.AppDetailsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.quarevik.app.bo.BOApp;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.fragments.FragmentDeveloperDetails;
import de.quarevik.app.fragments.FragmentList;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.views.ToggleButtonView;

public class DeveloperTest extends AppTestBase {
	/**
	 * Used only for its helpers; its activity must match this one's so that shown() and the menu
	 * helpers see the same screen.
	 */
	private final AppDetailsTest details = new AppDetailsTest();

	private View openDeveloperOf(String bundle, int button) {
		View app = details.open(STORE + bundle);
		// Copies the activity that details.open started into this object, so intents checked
		// through shadowOf(activity) come from it.
		activity = details.activity;
		assertTrue(app.findViewById(button).performClick());
		return developerPage();
	}

	private View developerPage() {
		// FragmentDeveloperDetails is treated as a FragmentList, and the page counts as loaded
		// once its list has rows.
		waitUntil(() -> details.shown() instanceof FragmentDeveloperDetails && details.shown().getView() != null
				&& ((FragmentList) details.shown()).getListView().getCount() > 0);
		idle();
		return details.shown().getView();
	}

	/** The names of the apps the developer page lists. */
	private static List<String> apps(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof BOApp)
				names.add(((BOApp) list.getItemAtPosition(i)).getName());
		return names;
	}

	@Test
	public void developerPageFromAppDetailsShowsTheDeveloperAndItsApps() {
		View page = openDeveloperOf("com.northwind.pixelpuzzle", R.id.appDeveloperApps);
		assertEquals("Northwind Games", text(page, R.id.devName));
		// The count field and the number of listed apps must both be 8.
		assertEquals("8", text(page, R.id.devAppsCount));
		ImageView icon = (ImageView) page.findViewById(R.id.devLogo);
		// The logo loads separately, so the wait ends once a BitmapDrawable with a bitmap is set.
		waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
		assertTrue(apps(page).containsAll(Arrays.asList("Pixel Puzzle Deluxe", "Castle Siege")));
		assertEquals(8, apps(page).size());

		assertTrue(page.findViewById(R.id.devEmail).performClick());
		// The email button starts a chooser whose wrapped intent carries the address as a
		// one-element EXTRA_EMAIL array, while the website button opens a view of the address
		// itself.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "hello@northwind.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(page.findViewById(R.id.devWebsite).performClick());
		assertEquals("https://northwind.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void developerFromTheChartHidesEmptyEmailAndWebsite() {
		launch();
		// This test launches through its own helpers, so the activity is handed to details for
		// shown().
		details.activity = activity;
		((ViewGroup) activity.findViewById(R.id.charts_developer)).getChildAt(0).performClick();
		waitUntil(() -> details.shown() instanceof FragmentList && ((FragmentList) details.shown()).getListView().getCount() > 0);
		idle();
		ListView list = ((FragmentList) details.shown()).getListView();
		int pos = 0;
		// Steps through the chart rows until it reaches the developer with that name, passing over
		// other developers and non-developer rows.
		while (!(list.getItemAtPosition(pos) instanceof BODeveloper && ((BODeveloper) list.getItemAtPosition(pos)).getName().equals("Orbit Works")))
			pos++;
		list.performItemClick(list.getChildAt(pos), pos, pos);
		View page = developerPage();
		assertEquals("Orbit Works", text(page, R.id.devName));
		// This developer has neither email nor website, and both buttons are hidden rather than
		// shown empty.
		assertEquals(View.GONE, page.findViewById(R.id.devEmail).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.devWebsite).getVisibility());
		assertTrue(apps(page).containsAll(Arrays.asList("Storm Radar", "Sky Atlas")));
	}

	@Test
	public void developerAlertsAreSetAndShownInMyQuareVik() throws Exception {
		AppDetailsTest.loggedInUser();
		// The developer alarm button on the details screen also leads to the developer page.
		View page = openDeveloperOf("com.meridian.cityhopper", R.id.appListAlarmsDev);
		// All three toggles are clicked before waiting, and each must end checked once the backend
		// has answered.
		int[] toggles = { R.id.devPriceAlarmToggle, R.id.devNewAlarmToggle, R.id.devUpdateAlarmToggle };
		for (int id : toggles)
			assertTrue(page.findViewById(id).performClick());
		waitUntil(() -> ((ToggleButtonView) page.findViewById(R.id.devPriceAlarmToggle)).isChecked()
				&& ((ToggleButtonView) page.findViewById(R.id.devNewAlarmToggle)).isChecked()
				&& ((ToggleButtonView) page.findViewById(R.id.devUpdateAlarmToggle)).isChecked());
		// The developer-alert list opened through myQuareVikList must then show the developer.
		assertTrue(details.myQuareVikList(activity.getString(R.string.developer_alerts)).contains("Meridian Apps"));
	}

	@Test
	public void developerAlertWithoutLoginShowsTheLoginScreen() {
		View page = openDeveloperOf("com.pocketforge.trailcam", R.id.appDeveloperApps);
		// Each button's visibility follows its own field: here the website is hidden while the
		// email shows.
		assertEquals(View.GONE, page.findViewById(R.id.devWebsite).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.devEmail).getVisibility());
		// Without stored credentials, tapping an alert toggle leads to the login screen.
		assertTrue(page.findViewById(R.id.devNewAlarmToggle).performClick());
		idle();
		assertTrue(details.shown() instanceof FragmentLogin);
	}
}

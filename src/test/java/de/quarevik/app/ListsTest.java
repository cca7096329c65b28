/*
 * Drives the main activity's app lists through the UI and checks what they show against the
 * backend's own answers. The lists covered are the activity lists from the menu, paging and
 * refresh, row recycling in the list adapters, per-list filters, the top, community and developer
 * charts, search, and the filter bar. Each test calls launch(), taps a menu entry and reads the
 * shown ListFragment through rows(), which waits for an adapter and then binds one fresh view per
 * app or developer item. Expected chart and search rows come from backend(), which asks
 * MobileService directly with the body the app should send, so a wrong request parameter shows up
 * as a different row list. Filter tests open the dialog with openFilters() and reach its controls
 * by child index.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvenia.util.EndlessAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.quarevik.app.api.Parser;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.bo.BOObjectList;
import de.quarevik.app.fragments.FragmentDeveloperDetails;
import de.quarevik.app.fragments.FragmentFilterDialog;
import de.quarevik.app.fragments.FragmentListCommunityCharts;
import de.quarevik.app.fragments.FragmentListSearchResults;
import de.quarevik.app.fragments.FragmentListTopCharts;
import de.quarevik.app.views.AppListArrayAdapter;
import de.quarevik.app.views.DeveloperListArrayAdapter;
import de.quarevik.app.views.DeveloperNameListArrayAdapter;
import de.quarevik.app.views.FilterBarView;
import de.quarevik.app.views.FilterDropdownView;
import de.quarevik.app.views.FilterScaleView;
import de.quarevik.app.views.NewsListArrayAdapter;
import de.quarevik.app.views.TSListArrayAdapter;
import stubs.backend.MobileService;

/** The activity lists, their filters, the charts and the search. */
public class ListsTest extends AppTestBase {

	@Test
	public void activityListsFromTheMenuShowOnlyTheirActivity() {
		launch();
		// Each pair is a menu entry id and the type icon that every row of that list must show.
		// The header title must equal the first text of the tapped entry.
		int[][] lists = { { R.id.newApps, R.drawable.ic_type_new }, { R.id.updates, R.drawable.ic_type_update },
				{ R.id.offers, R.drawable.ic_type_drop } };
		for (int[] list : lists) {
			tap(list[0]);
			assertEquals(texts(activity.findViewById(list[0])).get(0), text(shown().getView(), R.id.headerBarTitle));
			List<View> rows = rows();
			assertFalse(rows.isEmpty());
			for (View row : rows)
				assertEquals(list[1], resId(((ImageView) row.findViewById(R.id.listItemType)).getDrawable()));
		}
		// The changes list mixes activity types, so at least two distinct icons show that it is
		// not narrowed to one type.
		tap(R.id.changes);
		Set<Integer> types = new HashSet<Integer>();
		for (View row : rows())
			types.add(resId(((ImageView) row.findViewById(R.id.listItemType)).getDrawable()));
		assertTrue(types.size() > 1);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndRefreshStartsAgain() {
		launch();
		tap(R.id.changes);
		List<String> first = names(rows());
		// The first page holds 25 rows, matching the appsPerPage sent with page 1.
		assertEquals(25, first.size());
		ListView list = listView();
		// Selecting a row three from the end is what brings in the next page here. waitUntil then
		// polls until at least 50 app rows are bound.
		list.setSelection(list.getAdapter().getCount() - 3);
		waitUntil(() -> rows().size() >= 50);
		// Paging appends: the first 25 names keep their places, and rows 25 to 49 differ from
		// them.
		assertEquals(first, names(rows()).subList(0, 25));
		assertNotEquals(first, names(rows()).subList(25, 50));
		// The list's adapter is the EndlessAdapter wrapper, so the section check unwraps it and
		// runs with both pages loaded.
		sectionsLeadToTheirSeparators((TSListArrayAdapter) ((EndlessAdapter) list.getAdapter()).getWrappedAdapter());

		// Refresh must drop the loaded pages and start again from page 1, so the rows end up equal
		// to the first page alone, 25 and not 50.
		shown().getView().findViewById(R.id.headerBarButtonRefresh).performClick();
		waitUntil(() -> rows().size() > 0);
		assertEquals(first, names(rows()));
	}

	@Test
	public void newDataIsShownOnRowsTheListRecycles() throws Exception {
		launch();
		// The items are fetched straight from the backend, so the adapters can be tested outside
		// any list fragment.
		ArrayList<BOObject> apps = items("GetActivitiesWithFilter");
		ArrayList<BOObject> developers = items("GetDeveloperCharts");
		ArrayList<BOObject> news = items("GetNewsListing");
		// Each adapter is built on a copy, leaving the fetched list untouched as the reference
		// that is passed alongside.
		TSListArrayAdapter grouped = new AppListArrayAdapter(activity, new ArrayList<BOObject>(apps), true);
		showsNewItemsOnRecycledRows(grouped, apps);
		sectionsLeadToTheirSeparators(grouped);
		showsNewItemsOnRecycledRows(new DeveloperListArrayAdapter(activity, new ArrayList<BOObject>(developers)), developers);
		showsNewItemsOnRecycledRows(new NewsListArrayAdapter(activity, new ArrayList<BOObject>(news)), news);
		showsNewItemsOnRecycledRows(new DeveloperNameListArrayAdapter(activity, new ArrayList<BOObject>(developers)), developers);
	}

	/** The items of the backend's first page for the operation. */
	private static ArrayList<BOObject> items(String operation) throws Exception {
		// Asks for page 1 with 25 per page, as the app does, and reads the first parsed object as
		// a BOObjectList.
		String answer = MobileService.answer(operation, "{\"page\":\"1\",\"appsPerPage\":\"25\"}");
		return ((BOObjectList) Parser.loadObject(answer).get(0)).getObjects();
	}

	/** Replaces the adapter's items by the same in reverse order; a row bound before shows the new item. */
	private void showsNewItemsOnRecycledRows(TSListArrayAdapter adapter, ArrayList<BOObject> items) {
		ArrayList<BOObject> reversed = new ArrayList<BOObject>(items);
		Collections.reverse(reversed);
		// View type 0 marks a separator row. When position 0 is a separator, the first item row is
		// position 1, so a grouped adapter is checked at row 1.
		int row = adapter.getItemViewType(0) == 0 ? 1 : 0; // after a separator
		// A null convertView forces a newly inflated row. That row is kept and later handed back
		// as the recycled view.
		View view = adapter.getView(row, null, listView());
		String before = text(view, R.id.listItemTitle);
		adapter.setmItems(reversed);
		adapter.notifyDataSetChanged();
		// After reversal, the item at the same position must differ. This needs at least two
		// distinct titles in the data.
		String fresh = text(adapter.getView(row, null, listView()), R.id.listItemTitle);
		assertNotEquals(before, fresh);
		// Passing the old view as convertView must show the new title, so a recycled row never
		// keeps stale text.
		assertEquals(fresh, text(adapter.getView(row, view, listView()), R.id.listItemTitle));
	}

	/** Each fast-scroll section leads to the separator of its group, and each group has its section. */
	private void sectionsLeadToTheirSeparators(TSListArrayAdapter adapter) {
		// Collects the title of every separator row. This set must equal the adapter's sections,
		// with no group missing and none extra.
		Set<String> groups = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemViewType(i) == 0)
				groups.add(text(adapter.getView(i, null, listView()), R.id.listSeparatorTitle));
		assertEquals(groups, new HashSet<Object>(Arrays.asList(adapter.getSections())));
		// getPositionForSection must land exactly on the separator that bears that section's
		// title. For example, section 2 must give a position whose separator reads sections[2].
		for (int s = 0; s < adapter.getSections().length; s++)
			assertEquals(adapter.getSections()[s], text(adapter.getView(adapter.getPositionForSection(s), null, listView()), R.id.listSeparatorTitle));
	}

	@Test
	public void filtersApplyPerListAndSurviveANewInstance() {
		launch();
		tap(R.id.changes);
		// rows() is called only to wait for the list to load before the diode is read.
		rows();
		// The header diode shows whether this list has a filter applied. It is off here because
		// nothing has been chosen yet.
		assertEquals(R.drawable.ic_diode_off, diode());
		ViewGroup box = openFilters();
		// list 0: activity and price dropdowns, downloads and rating scales, category dropdown
		Class<?>[] kinds = { FilterDropdownView.class, FilterDropdownView.class, FilterScaleView.class, FilterScaleView.class,
				FilterDropdownView.class };
		// The dialog's child order is fixed, so the later spinner() and seekBar() calls rely on
		// these indexes.
		assertEquals(kinds.length, box.getChildCount());
		for (int i = 0; i < kinds.length; i++)
			assertSame(kinds[i], box.getChildAt(i).getClass());
		assertEquals("Downloads", text(box.getChildAt(2), R.id.filterTitle));
		assertEquals("Show all", text(box.getChildAt(3), R.id.filterSelectionValue));
		assertEquals("All changes", spinner(box, 0).getSelectedItem());

		// Sets changes first so that reset has something to undo. Slider progress 2 on the rating
		// scale reads "2 stars or more".
		spinner(box, 0).setSelection(3);
		seekBar(box, 3).setProgress(2);
		assertEquals("2 stars or more", text(box.getChildAt(3), R.id.filterSelectionValue));
		// Reset returns each dropdown to position 0 and the scale to "Show all", and does so
		// without applying.
		box.getRootView().findViewById(R.id.filter_dialog_reset).performClick();
		assertEquals(0, spinner(box, 0).getSelectedItemPosition());
		assertEquals("Show all", text(box.getChildAt(3), R.id.filterSelectionValue));

		spinner(box, 0).setSelection(1); // Updates
		spinner(box, 1).setSelection(1); // Free
		// Apply reloads the list with activity position 1 and price position 1. Each row must then
		// be an update and free, and the diode turns on.
		box.getRootView().findViewById(R.id.filter_dialog_apply).performClick();
		assertUpdatesFree();
		assertEquals(R.drawable.ic_diode_on, diode());

		// Filters are kept per list. The updates list has none, so its diode is off and at least
		// one row must show a price other than Free.
		tap(R.id.updates); // its own filters
		assertEquals(R.drawable.ic_diode_off, diode());
		boolean paid = false;
		for (View row : rows())
			paid |= !text(row, R.id.listItemPrice).equals("Free");
		assertTrue(paid);

		// Tapping changes again builds a new instance, and the applied filter must still hold in
		// the rows, the diode and the dropdown.
		tap(R.id.changes); // a new instance of the list
		assertUpdatesFree();
		assertEquals(R.drawable.ic_diode_on, diode());
		assertEquals("Updates", spinner(openFilters(), 0).getSelectedItem());
	}

	/**
	 * The rows must be non-empty, so that the per-row checks cannot pass on an empty list.
	 */
	private void assertUpdatesFree() {
		List<View> rows = rows();
		assertFalse(rows.isEmpty());
		for (View row : rows) {
			assertEquals(R.drawable.ic_type_update, resId(((ImageView) row.findViewById(R.id.listItemType)).getDrawable()));
			assertEquals("Free", text(row, R.id.listItemPrice));
		}
	}

	@Test
	public void topChartsShowPositionAndRankMoveAndTakeGenreAndPrice() {
		launch();
		tap(R.id.charts_all);
		assertTrue(shown() instanceof FragmentListTopCharts);
		List<View> rows = rows();
		Set<Integer> badges = new HashSet<Integer>();
		for (int i = 0; i < rows.size(); i++) {
			View row = rows.get(i);
			// Chart rows prefix the title with their 1-based rank, so the third row starts with
			// "3. ".
			assertTrue(text(row, R.id.listItemTitle).startsWith((i + 1) + ". "));
			assertNotEquals("Free", text(row, R.id.listItemPrice)); // top paid by default
			// On charts the previous-price field holds the rank move as an integer, and its badge
			// follows the sign: 0 is grey, below 0 red, above 0 green. For example, -2 gives red.
			int moved = Integer.parseInt(text(row, R.id.listItemPreviousPrice));
			int badge = resId(row.findViewById(R.id.listItemPreviousPrice).getBackground());
			assertEquals(moved == 0 ? R.drawable.bg_listitem_chart_grey : moved < 0 ? R.drawable.bg_listitem_chart_red
					: R.drawable.bg_listitem_chart_green, badge);
			badges.add(badge);
		}
		// All three colours must occur, so the data exercises each branch.
		assertEquals(3, badges.size());

		ViewGroup box = openFilters();
		spinner(box, 0).setSelection(2); // Games
		spinner(box, 1).setSelection(0); // Top free
		box.getRootView().findViewById(R.id.filter_dialog_apply).performClick();
		// Genre position 2 sends chartGenre games, and price position 0 sends chartType free. The
		// rows must then equal the backend's answer for exactly that body.
		assertEquals(backend("GetTopCharts", "{source:'Top',chartType:'free',chartGenre:'games'}"), names(rows()));

		// The newcomer chart starts from paid and all genres, not from the filter just applied to
		// the top chart.
		tap(R.id.charts_newcomer);
		assertEquals(backend("GetTopCharts", "{source:'NewComer',chartType:'paid',chartGenre:'all'}"), names(rows()));
	}

	@Test
	public void communityChartTakesTimeAndPrice() {
		launch();
		tap(R.id.charts_views);
		assertTrue(shown() instanceof FragmentListCommunityCharts);
		// The community chart defaults to paid and today.
		assertEquals(backend("GetCommunityCharts", "{source:'Views',priceFilter:'paid',timing:'today'}"), names(rows()));
		ViewGroup box = openFilters();
		spinner(box, 0).setSelection(3); // All time
		spinner(box, 1).setSelection(1); // Free
		box.getRootView().findViewById(R.id.filter_dialog_apply).performClick();
		List<String> expected = backend("GetCommunityCharts", "{source:'Views',priceFilter:'free',timing:'all'}");
		// This makes sure the timing parameter changes the data. Otherwise the next assertion
		// would also pass if the app ignored timing.
		assertNotEquals(backend("GetCommunityCharts", "{source:'Views',priceFilter:'free',timing:'today'}"), expected);
		assertEquals(expected, names(rows()));
	}

	@Test
	public void developerChartTakesTimeAndATapOpensTheDeveloper() {
		launch();
		tap(R.id.charts_developer);
		ViewGroup box = openFilters();
		spinner(box, 0).setSelection(2); // This month
		box.getRootView().findViewById(R.id.filter_dialog_apply).performClick();
		List<View> rows = rows();
		assertEquals(backend("GetDeveloperCharts", "{timing:'month'}"), names(rows));
		// Developer rows also fill an app count field.
		assertFalse(text(rows.get(1), R.id.listItemAppsCount).isEmpty());

		// The second row is tapped, and the details title must equal its name without the "2. "
		// rank prefix.
		listView().performItemClick(rows.get(1), 1, 1);
		waitUntil(() -> shown() instanceof FragmentDeveloperDetails);
		assertEquals(names(rows).get(1), "2. " + shown().getArguments().getString("title"));
	}

	@Test
	public void searchFromTheMenuShowsMatchesWithFilters() {
		launch();
		Fragment start = shown();
		TextView search = (TextView) activity.findViewById(R.id.searchBox);
		// A search with an empty box does nothing, so the start fragment stays shown.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertSame(start, shown());

		// The term matches only a developer, so no result title contains it. Search rows carry no
		// rank prefix, which is why backend() leaves it off for this operation.
		search.setText("pocket"); // a developer: no title holds it
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertTrue(shown() instanceof FragmentListSearchResults);
		List<String> found = names(rows());
		assertEquals(backend("GetSearchWithFilters", "{term:'pocket'}"), found);
		assertFalse(found.isEmpty());
		for (String name : found)
			assertFalse(name.toLowerCase().contains("pocket"));

		ViewGroup box = openFilters();
		spinner(box, 0).setSelection(1); // Free
		box.getRootView().findViewById(R.id.filter_dialog_apply).performClick();
		assertEquals(backend("GetSearchWithFilters", "{term:'pocket',priceFilter:'free'}"), names(rows()));
		// The free filter must narrow the results, not just reorder them.
		assertTrue(names(rows()).size() < found.size());
	}

	@Test
	public void filterBarPassesOnOnlyTheUsersChange() {
		launch();
		// A bar built in code starts out GONE; initFilter is what makes it visible.
		FilterBarView bar = new FilterBarView(activity, Robolectric.buildAttributeSet().build());
		assertEquals(View.GONE, bar.getVisibility());
		((ViewGroup) activity.findViewById(R.id.fragmentsContainerMain)).addView(bar);
		List<String> changes = new ArrayList<String>();
		ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		// The second argument is the initial selection, so genre at 2 shows "Games".
		filters.add(new FragmentFilterDialog.ListFilter("genreFilter", 2, 0, false));
		filters.add(new FragmentFilterDialog.ListFilter("priceFilter", 1, 0, false));
		bar.initFilter((name, position) -> changes.add(name + "=" + position), filters);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		ViewGroup spinners = (ViewGroup) bar.findViewById(R.id.filterBarContainer);
		assertEquals(2, spinners.getChildCount());
		assertEquals("Games", ((Spinner) spinners.getChildAt(0)).getSelectedItem());
		assertFalse(spinners.getChildAt(0).isEnabled());
		// Selections set by initFilter must not reach the listener, and the spinners stay disabled
		// until enableFilter(true) is called.
		assertTrue(changes.isEmpty());

		bar.enableFilter(true);
		((Spinner) spinners.getChildAt(1)).setSelection(2);
		idle();
		// Only the user's change is passed on, as name=position.
		assertEquals(List.of("priceFilter=2"), changes);
	}

	// helpers ----------------------------------------------------------------------------------

	private ListView listView() {
		// The shown fragment must be a ListFragment; otherwise the cast throws.
		return ((ListFragment) shown()).getListView();
	}

	/** The app and developer rows of the shown list, once it has loaded. */
	private List<View> rows() {
		// The conditions short-circuit in order, so listView() is never called while a non-list
		// fragment or an unbuilt view is shown.
		waitUntil(() -> shown() instanceof ListFragment && shown().getView() != null && listView().getAdapter() != null);
		ListAdapter adapter = listView().getAdapter();
		List<View> rows = new ArrayList<View>();
		// Separators and other non-item rows are skipped. Each app or developer item is bound to a
		// fresh view.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof BOAppListItem || adapter.getItem(i) instanceof BODeveloper)
				rows.add(adapter.getView(i, null, listView()));
		return rows;
	}

	private static List<String> names(List<View> rows) {
		List<String> names = new ArrayList<String>();
		for (View row : rows)
			names.add(text(row, R.id.listItemTitle));
		return names;
	}

	/** The rows the backend gives for a request, named as the charts show them. */
	private static List<String> backend(String operation, String body) {
		try {
			// Adds the paging fields the app sends, so the body matches its page 1 request.
			JSONObject in = new JSONObject(body).put("page", "1").put("appsPerPage", "25");
			// Rows sit under d.Items. A missing array gives an empty list rather than an error.
			JSONArray items = new JSONObject(MobileService.answer(operation, in.toString())).getJSONObject("d").optJSONArray("Items");
			List<String> names = new ArrayList<String>();
			for (int i = 0; items != null && i < items.length(); i++) {
				// Apps name rows by Title and developers by Author. An item with neither gives an
				// empty string.
				String name = items.getJSONObject(i).optString("Title", items.getJSONObject(i).optString("Author"));
				// Charts prefix the 1-based rank, for example "1. " and "2. ", matching the row
				// titles. Search rows stay bare.
				names.add(operation.equals("GetSearchWithFilters") ? name : (i + 1) + ". " + name);
			}
			return names;
		} catch (Exception e) {
			// Any JSON or backend failure fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	private ViewGroup openFilters() {
		shown().getView().findViewById(R.id.headerBarButtonFilter).performClick();
		idle();
		// isAdded skips a dialog instance that is still listed but no longer attached.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentFilterDialog && f.isAdded())
				return (ViewGroup) f.getView().findViewById(R.id.filter_container);
		throw new AssertionError("no filter dialog");
	}

	private static Spinner spinner(ViewGroup box, int i) {
		return (Spinner) box.getChildAt(i).findViewById(R.id.filterDropdown);
	}

	private static SeekBar seekBar(ViewGroup box, int i) {
		return (SeekBar) box.getChildAt(i).findViewById(R.id.filterSlider);
	}

	private int diode() {
		// The diode is compared by the resource id of its drawable.
		return resId(((ImageView) shown().getView().findViewById(R.id.headerBarButtonFilterDiode)).getDrawable());
	}

	private static int resId(android.graphics.drawable.Drawable drawable) {
		// Robolectric records the resource a drawable was created from, which lets icons be
		// compared by id.
		return shadowOf(drawable).getCreatedFromResId();
	}
}

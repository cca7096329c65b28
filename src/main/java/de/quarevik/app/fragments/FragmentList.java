/*
 * Base for paged list screens that load items from the web service one page at a time, under a
 * header bar with refresh and optional filter buttons. displayItems drives the cycle: with no
 * items it bumps page and calls the subclass's loadItems, whose request answers through listener,
 * which appends the page and calls displayItems again to attach or update the adapter. A single
 * page gets a plain adapter; more pages get an AppListEndlessAdapter that requests the next page
 * at the list's end. Filter values persist per subclass in shared preferences, and refreshing or
 * changing filters restarts at page 1.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.CustomException;
import com.fenvenia.util.EndlessAdapter;
import com.fenvenia.util.FragmentHelper;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.bo.BOAd;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.bo.BOObjectList;
import de.quarevik.app.fragments.FragmentFilterDialog.ListFilter;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AppListArrayAdapter;
import de.quarevik.app.views.HeaderBarView;
import de.quarevik.app.views.TSListArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class FragmentList extends ListFragment {

	/**
	 * Fields
	 */
	private static final String PREFS_LIST_FILTERS = "prefsListFilters";
	
	private static String TAG = FragmentList.class.getSimpleName();

	private String title;
	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
	private OnAppSelectedListener appListener;
	private OnShowFiltersListener showFilterListener;
	private HeaderBarView header;
	/**
	 * Start time of the latest load in epoch milliseconds; 0 means none yet, which makes onResume
	 * skip the timeout check.
	 */
	private long lastLoad;

	protected ArrayList<BOObject> items;
	/**
	 * Last page requested, counted from 1 once loading starts; it is 0 only between a refresh and
	 * the next displayItems, which increments it before loadItems reads it.
	 */
	protected int page = 0;
	private int totalPages;
	protected int totalItems;

	private BroadcastReceiver swipeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentHelper.showSwipeNote(false, getView());
		}
	};

	protected ArrayList<ListFilter> filters = null;

	// Filter
	public static final String FILTER_GENRE = "genreFilter";
	public static final String FILTER_CATEGORY = "categoryFilter";
	public static final String FILTER_TIME = "timeFilter";
	public static final String FILTER_PRICE = "priceFilter";
	public static final String FILTER_RATING = "ratingFilter";
	public static final String FILTER_DOWNLOADS = "downloadsFilter";
	public static final String FILTER_ACTIVITY = "activityFilter";

	public static final int GENRE_FILTER_All = 0;
	public static final int GENRE_FILTER_APPS = 1;
	public static final int GENRE_FILTER_GAMES = 2;

	public static final int CATEGORY_FILTER_ALL = 0;

	public static final int TIME_FILTER_TODAY = 0;
	public static final int TIME_FILTER_WEEK = 1;
	public static final int TIME_FILTER_MONTH = 2;
	public static final int TIME_FILTER_ALL = 3;

	public static final int PRICE_FILTER_All = 0;
	public static final int PRICE_FILTER_FREE = 1;
	public static final int PRICE_FILTER_PAID = 2;

	public static final int RATING_FILTER_ALL = 0;
	public static final int RATING_FILTER_1 = 1;
	public static final int RATING_FILTER_2 = 2;
	public static final int RATING_FILTER_3 = 3;
	public static final int RATING_FILTER_4 = 4;
	public static final int RATING_FILTER_5 = 5;

	public static final int ACTIVITY_FILTER_ALL = 0;
	public static final int ACTIVITY_FILTER_UPDATE = 1;
	public static final int ACTIVITY_FILTER_NEW = 2;
	public static final int ACTIVITY_FILTER_PRICE = 3;

	public static final int DOWNLOADS_FILTER_ALL = 0;
	public static final int DOWNLOADS_FILTER_100 = 1;
	public static final int DOWNLOADS_FILTER_500 = 2;
	public static final int DOWNLOADS_FILTER_1000 = 3;
	public static final int DOWNLOADS_FILTER_5000 = 4;
	public static final int DOWNLOADS_FILTER_10000 = 5;
	public static final int DOWNLOADS_FILTER_50000 = 6;
	public static final int DOWNLOADS_FILTER_100000 = 7;

	/**
	 * Callback definitions for this fragment
	 * Here we define an Interfaces (or classes). Container activities of the
	 * fragment must implement the interface
	 */
	public interface OnDeveloperSelectedListener {
		public void onDeveloperSelected(BODeveloper developer);
	}

	public interface OnAppSelectedListener {
		public void onAppSelected(int appId);
	}

	public interface OnShowFiltersListener {
		public void onShowFilterOverlay(Fragment listParentFragment, ArrayList<ListFilter> Filters);
	}

	/**
	 * Lifecycle methods
	 * Here we handle all the standard activity/fragment lifecycle events.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each cast throws ClassCastException unless the host activity implements all three
		// listener interfaces.
		homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
		appListener = (OnAppSelectedListener) activity;
		showFilterListener = (OnShowFiltersListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_list, container, false);

		return layoutContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The retained instance keeps items and page across configuration changes; a saved bundle
		// below still overwrites them when present.
		setRetainInstance(true);

		title = getArguments().getString("title");

		initUi();

		final String LOADED_ITEMS_SAVE = "items";
		final String PAGE_SAVE = "page";
		final String TOTAL_PAGES_SAVE = "totalPages";

		if (savedInstanceState != null) {
			Log.d(TAG, "recreate from saved instance");
			items = (ArrayList<BOObject>) savedInstanceState.getSerializable(LOADED_ITEMS_SAVE);
			page = savedInstanceState.getInt(PAGE_SAVE);
			totalPages = savedInstanceState.getInt(TOTAL_PAGES_SAVE);
		}

		// Dropping any old adapter makes displayItems build a new one around the current items.
		setListAdapter(null);

		displayItems();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the swipe note is only hidden while the
		// fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(swipeReceiver, new IntentFilter(QuareVik.INTENT_SWIPED));
	}

	@Override
	public void onResume() {
		super.onResume();

		if (lastLoad != 0) {
			Calendar lastCheckTimeout = Calendar.getInstance();
			lastCheckTimeout.setTimeInMillis(lastLoad);
			// Example: lastLoad at 10:00 and a timeout of, say, 30 minutes give a deadline of
			// 10:30; resuming at 10:31 finds it before now and reloads from page 1.
			lastCheckTimeout.add(Configuration.LIST_TIMEOUT_UNIT, Configuration.LIST_TIMEOUT);

			if (lastCheckTimeout.compareTo(Calendar.getInstance()) < 0) {
				Log.d(TAG, "Last list load timed out - refreshItems");
				refreshItems();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(swipeReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		final String LOADED_ITEMS_SAVE = "items";
		final String PAGE_SAVE = "page";
		final String TOTAL_PAGES_SAVE = "totalPages";

		// items is null while a first load is pending; restoring that null makes displayItems
		// start the load again.
		outState.putSerializable(LOADED_ITEMS_SAVE, items);
		outState.putInt(PAGE_SAVE, page);
		outState.putInt(TOTAL_PAGES_SAVE, totalPages);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Initialization
	private void initFilterHeader() {

		// Lists whose getFilters returns null get no filter button.
		if (filters == null) {
			return;
		}

		Log.d(TAG, "init filterbar");

		// Check, if any filter is set
		boolean filterIsSet = false;

		// One filter away from its unset value is enough to show the header's filtered state.
		for (ListFilter filter : filters) {
			if (filter.isSetToFilteredValue()) {
				filterIsSet = true;
				break;
			}
		}

		// Init filter-header
		header.initFilter(new HeaderBarView.OnHeaderBarFilterButtonClickedListener() {

			@Override
			public void onHeaderBarFilter() {

				showFilterListener.onShowFilterOverlay(FragmentList.this, filters);
			}
		}, filterIsSet);
	}

	/**
	 * Stores the new values before reloading, so later getFilters calls for this list start from
	 * them.
	 */
	public void applyFilters(ArrayList<ListFilter> newFilters) {

		this.filters = newFilters;

		storeFilters();
		initFilterHeader();

		refreshItems();
	}

	protected void initUi() {

		// Init header
		header = (HeaderBarView) getView().findViewById(R.id.headerBar);
		header.initMenu(title, homeListener);
		header.initRefresh(new HeaderBarView.OnHeaderBarRefreshButtonClickedListener() {

			@Override
			public void onHeaderBarRefresh() {
				refreshItems();
			}
		});

		// Init filter-header
		filters = getFilters();
		// getFilters must run first because initFilterHeader reads the filters field.
		initFilterHeader();
		
		// The note stays until the swipe pref is set; swipeReceiver hides it when a swipe
		// broadcast arrives.
		if (!QuareVik.getInstance().prefs.getBoolean(QuareVik.PREF_SWIPED, false)) {
			FragmentHelper.showSwipeNote(true, getView());
		}

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {

				// The shared image fetcher pauses during a fling, so rows that only fly past
				// trigger no image work; any other scroll state resumes it.
				if (scrollState == SCROLL_STATE_FLING) {

					Log.d(TAG, "flinging");
					QuareVik.getInstance().getImageFetcher().setPauseWork(true);

				} else {

					Log.d(TAG, "flinging stopped");
					QuareVik.getInstance().getImageFetcher().setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Do nothing
			}
		});

		getListView().setOnItemClickListener(getItemClickListener());
	}

	/**
	 * The default treats every row as a BOAppListItem and reports its uid; lists with other row
	 * types override this.
	 */
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
				BOAppListItem selectedApp = (BOAppListItem) getListView().getItemAtPosition(itemIndex);
				appListener.onAppSelected(selectedApp.getUid());
			}
		};
	}

	protected boolean displayItems() {

		boolean success = true;

		if (items == null) {

			items = new ArrayList<BOObject>();
			FragmentHelper.showProgressSpinner(getView(), android.R.id.list);

			Log.d(TAG, "displayItems - loading due to null");
			// Incrementing first makes a fresh or refreshed list request page 1, and the empty
			// list gives the callback something to add to.
			page = page + 1;
			lastLoad = new Date().getTime();
			loadItems();
			success = false;

		} else {

			Log.d(TAG, "Ich bin "+getClass().getSimpleName());
			
			ListAdapter adapter = getListAdapter();
			
			if (adapter == null) {
				// Example: a response with totalPages 1 gets the plain adapter from getAdapter;
				// totalPages 3 gets the endless adapter, which later asks for pages 2 and 3.
				if (totalPages == 1) {
					Log.d(TAG, "MyAdapter");
					setListAdapter(getAdapter());
				} else {
					Log.d(TAG, "AppListEndlessAdapter");
					AppListEndlessAdapter listAdapter = new AppListEndlessAdapter();
					setListAdapter(listAdapter);
				}
			} else if (adapter instanceof AppListEndlessAdapter) {
				((AppListEndlessAdapter) adapter).onDataReady();
			}
			
			// Turns back on the buttons that refreshItems switched off while loading.
			header.enableListButtons();
			FragmentHelper.showContent(getView(), android.R.id.list);
			
			EasyTracker.getTracker().trackView(TAG + " - " + title + " - Page: " + page);
		}
		// Returns false if a load was started
		return success;
	}

	// Methods
	private void refreshItems() {
		// With page reset, the page check in listener drops any late response for an older page,
		// and displayItems starts over at page 1.
		items = null;
		page = 0;
		setListAdapter(null);
		header.disableListButtons();
		displayItems();
	}

	/**
	 * Returns a filter's value (int) by checking a passed string (filter name) against the list's current filters. If filter isn't found returning -1
	 */
	protected int getFilterValue(String filterName) {

		// Returns -1 when no filter matches; filters must be non-null here, so only lists that
		// define filters should call this.
		int retVal = -1;

		for (ListFilter filterChecked : filters) {
			if (filterChecked.filterName.equals(filterName)) {
				retVal = filterChecked.value;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Prefix for stored filter keys, giving each subclass its own values under "<class
	 * name>_<filter name>".
	 */
	protected String getListIdentifier() {
		return this.getClass().getSimpleName();
	}

	protected ListFilter getNewListFilter(String filterName, int defaultValue) {

		return getNewListFilter(filterName, defaultValue, 0, false);
	}

	protected ListFilter getNewListFilter(String filterName, int defaultValue, boolean scale) {

		return getNewListFilter(filterName, defaultValue, 0, scale);
	}

	protected ListFilter getNewListFilter(String filterName, int defaultValue, int nonSetValue) {

		return getNewListFilter(filterName, defaultValue, nonSetValue, false);
	}

	/**
	 * A stored value wins over defaultValue; -1 marks "not stored", so it cannot serve as a real
	 * filter value.
	 */
	protected ListFilter getNewListFilter(String filterName, int defaultValue, int nonSetValue, boolean scale) {

		int initialValue = getStoredFilter(filterName);

		if (initialValue == -1) {
			initialValue = defaultValue;
		}

		return new ListFilter(filterName, initialValue, nonSetValue, scale);
	}

	private void storeFilter(String filterName, int value) {

		SharedPreferences.Editor edit = getActivity().getSharedPreferences(PREFS_LIST_FILTERS, Context.MODE_PRIVATE).edit();
		edit.putInt(getListIdentifier() + "_" + filterName, value);
		edit.commit();
	}

	private void storeFilters() {

		SharedPreferences.Editor edit = getActivity().getSharedPreferences(PREFS_LIST_FILTERS, Context.MODE_PRIVATE).edit();

		for (ListFilter filter : filters) {
			// All values go through one editor and a single commit.
			edit.putInt(getListIdentifier() + "_" + filter.filterName, filter.value);
		}

		edit.commit();
	}

	private int getStoredFilter(String filterName) {

		SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_LIST_FILTERS, Context.MODE_PRIVATE);
		return prefs.getInt(getListIdentifier() + "_" + filterName, -1);
	}

	/**
	 * Subclasses override this for other row types; the endless adapter wraps this adapter, and
	 * its addItems needs a TSListArrayAdapter.
	 */
	protected ListAdapter getAdapter() {
		return new AppListArrayAdapter(getActivity(), items, true);
	}
	
	/**
	 * Used when more than one page exists. cacheInBackground only starts the request; rows arrive
	 * through addItems from listener, and displayItems then calls onDataReady.
	 */
	class AppListEndlessAdapter extends EndlessAdapter {
		  AppListEndlessAdapter() {
		    super(FragmentList.this.getAdapter());
		    setRunInBackground(false);
		  }

		  @Override
		  protected View getPendingView(ViewGroup parent) {
		    View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_loadmore_listitem, parent, false);

		    TextView tv = (TextView) row.findViewById(R.id.pendingText);
		    tv.setText(String.format(getString(R.string.list_loadmore),
		                             Configuration.APPS_PER_LISTPAGE));

		    return (row);
		  }

		  @Override
		  protected boolean cacheInBackground() throws Exception {
		    Log.d(TAG, "cacheInBackground");

		    page = page + 1;
		    loadItems();
		    
		    // True while pages remain after the one just requested: with totalPages 3, asking for
		    // page 3 returns false.
		    return(page < totalPages);
		  }

		  @Override
		  protected void appendCachedData() {
		    // Do nothing, since data should by handled in api callback (page completed etc)
		  }
		  
		  public void addItems(ArrayList<BOObject> items) {
			  // The cast fails unless getAdapter returned a TSListArrayAdapter.
			  TSListArrayAdapter adapter = (TSListArrayAdapter) getWrappedAdapter();
			  adapter.addItems(items);
		  }
		  
		  @Override
		  protected boolean onException(View pendingView, Exception e) {
		    Log.e(TAG, "Exception while loading pages "+e);
		    return(true);
		  }
		}

	/**
	 * API callback for the loaded list pages
	 */
	protected APIController.ApiCallFinishListener listener = new APIController.ApiCallFinishListener() {

		@Override
		public void onApiCallFinish(APIController.ApiResponseMessage message) {

			// Get payload object from message
			BOObjectList appList = (BOObjectList) message.getPayload().get(0);

			// Totals come from every response, including ones dropped below as stale.
			totalPages = appList.getTotalPages();
			totalItems = appList.getTotalItems();

			// Prüfen ob der load schon zu spät kommt
			if (page == appList.getCurrentPage()) {

				// Every accepted page gets a trailing BOAd entry before its rows are added.
				ArrayList<BOObject> newItems = appList.getObjects();
				newItems.add(new BOAd());
				
				ListAdapter adapter = getListAdapter();
				
				// With the endless adapter active, rows go to its wrapped adapter; otherwise they
				// go into items, which displayItems then wraps in a new adapter.
				if (adapter != null && adapter instanceof AppListEndlessAdapter) {
					((AppListEndlessAdapter) adapter).addItems(newItems);
				} else {
					items.addAll(newItems);
				}
				
				displayItems();

			} else {
				Log.d(TAG, String.format("page %s not requested anymore", appList.getCurrentPage()));
			}
		}

		@Override
		public void onApiCallException(Exception e) {

			// Stops once detached, since getString and getView need an attached fragment.
			if (isAdded() == false) {
				return;
			}

			// The buttons come back so refresh can retry, and items is cleared so that the retry
			// starts a new load.
			if (header != null) {
				header.enableListButtons();
			}

			// Reset items property
			items = null;

			String errorTitle = getString(R.string.error_api_general_title);
			String errorEmptyTitle = getString(R.string.error_list_empty_title);
			String errorText = getString(R.string.error_appslist_error_text);
			String emptyText = getString(R.string.error_appslist_empty_text);
			String timeOutText = getString(R.string.error_timeout_text);

			// ApiErrorException shows the general error, ApiEmptyResponseException the empty view,
			// and any other exception the timeout text.
			if (e instanceof CustomException.ApiErrorException) {
				FragmentHelper.showError(getView(), android.R.id.list, errorTitle, errorText);
			} else if (e instanceof CustomException.ApiEmptyResponseException) {
				FragmentHelper.showEmpty(getView(), android.R.id.list, errorEmptyTitle, emptyText);
			} else {
				FragmentHelper.showError(getView(), android.R.id.list, errorTitle, timeOutText);
			}
		}
	};

	/**
	 * Must request page number page and pass listener, so the response returns through
	 * onApiCallFinish.
	 */
	protected abstract void loadItems();

	/**
	 * May return null to hide the filter button; otherwise entries built with getNewListFilter
	 * pick up stored values.
	 */
	protected abstract ArrayList<ListFilter> getFilters();
}

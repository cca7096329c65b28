/*
 * Shows the side menu with a search box, news and alert counters, and login or logout entries.
 * Counters and login visibility follow local broadcasts, whose receivers are registered in onStart
 * and unregistered in onStop, so updates arrive only while the fragment is started. Each counter
 * broadcast rereads both counts from the QuareVik singleton. Search terms go to the host activity,
 * which must implement OnSearchListener or the cast in onAttach throws ClassCastException.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.MenuItemView;

public class FragmentMenu extends Fragment {

	public static FragmentMenu newInstance() {
		FragmentMenu myFragment = new FragmentMenu();

		return myFragment;
	}

	private static String TAG = FragmentMenu.class.getSimpleName();

	private EditText searchBox;
	private MenuItemView menuNews;
	private MenuItemView menuMyQuarevik;
	private OnSearchListener searchListener;
	private View login;
	private View logout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		searchListener = (OnSearchListener) activity;
	}

	public interface OnMenuItemSelectedListener {
		/**
		 * Notifies the containing activity that a certain menu item was
		 * selected.
		 * 
		 * @param itemID
		 *            The id of the item that was selected.
		 * @param sectionTitle
		 *            The section title of the menu item.
		 */
		public void onMenuItemSelected(int itemID, String sectionTitle);
	}

	public interface OnLoginRequiredListener {
		public void onLoginRequired();
	}

	public interface OnSearchListener {
		public void onSearch(String searchTerm);
	}

	@Override
	public void onStart() {
		super.onStart();
		// All three receivers are registered here and removed in onStop, so broadcasts sent while
		// the fragment is stopped are missed, and the counters only refresh on the next broadcast.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newsReadReceiver, new IntentFilter(QuareVik.INTENT_NEWS_COUNT));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(alertsReadReceiver, new IntentFilter(QuareVik.INTENT_ALERT_COUNT));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loggedinReceiver, new IntentFilter(QuareVik.INTENT_LOGGEDIN));
		EasyTracker.getTracker().trackView(TAG);

	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newsReadReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(alertsReadReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loggedinReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_menu, container, false);

		initUi(layoutContainer);

		return layoutContainer;
	}

	private BroadcastReceiver newsReadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "newsReadReceiver fired");
			initCounters();
		}
	};

	/**
	 * Both counts are always read from the QuareVik singleton rather than from the intent. The
	 * null checks let a broadcast arrive before initUi has found the menu views without failing.
	 */
	private void initCounters() {
		int newsCount = QuareVik.getInstance().getNewsCount();
		int alertCount = QuareVik.getInstance().getAlertCount();

		if (menuNews != null)
			menuNews.setNotificationCount(newsCount);
		if (menuMyQuarevik != null)
			menuMyQuarevik.setNotificationCount(alertCount);
	}

	private BroadcastReceiver alertsReadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "alertsReadReceiver fired");
			initCounters();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Keeps the keyboard closed whenever the menu comes back into view, even if the search box
		// had focus.
		Utils.hideSoftKeyboard(getActivity(), searchBox);
	}

	private void initUi(ViewGroup layoutContainer) {
		searchBox = (EditText) layoutContainer.findViewById(R.id.searchBox);
		menuMyQuarevik = (MenuItemView) layoutContainer.findViewById(R.id.menuMyQuarevikItem);
		menuNews = (MenuItemView) layoutContainer.findViewById(R.id.news);

		initCounters();

		login = layoutContainer.findViewById(R.id.menu_login);
		logout = layoutContainer.findViewById(R.id.menu_logout);

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; an empty term is ignored but still returns
				// true, so the editor does not handle that action itself. Other actions return
				// false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchString = v.getText().toString();
					if (!searchString.equals("")) {
						searchListener.onSearch(searchString);
						Utils.hideSoftKeyboard(getActivity(), v);
					}
					return true;
				}
				return false;
			}
		});

		// white search text from Honeycomb on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchBox.setTextColor(getResources().getColor(android.R.color.white));
		}

	}

	private BroadcastReceiver loggedinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "loggedInBroadcast received");
			// Ignores the broadcast until initUi has found both views, because reflectLoginStatus
			// needs them.
			if (login == null || logout == null)
				return;
			// Bundle.getBoolean yields false when the extra is missing, so such a broadcast shows
			// the logged-out state.
			reflectLoginStatus(intent.getExtras().getBoolean(QuareVik.INTENT_LOGGEDIN_EXTRA));
		}
	};

	/**
	 * Public so the host can set the state directly, but it dereferences login and logout, so it
	 * must only be called after onCreateView. Exactly one of the two entries is ever visible, for
	 * example true hides login and shows logout.
	 */
	public void reflectLoginStatus(boolean isLoggedIn) {
		if (isLoggedIn) {
			Log.d(TAG, "reflectLoginStatus true");
			login.setVisibility(View.GONE);
			logout.setVisibility(View.VISIBLE);

		} else {
			Log.d(TAG, "reflectLoginStatus false");
			login.setVisibility(View.VISIBLE);
			logout.setVisibility(View.GONE);
		}
	}
}

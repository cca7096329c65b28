/*
 * A FragmentList screen of the developers followed with an alert. loadItems asks the web service
 * for the current page, getAdapter renders the accumulated items by name, and a tap hands the
 * BODeveloper at that position to the hosting Activity.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.fragments.FragmentFilterDialog.ListFilter;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.DeveloperNameListArrayAdapter;

import java.util.ArrayList;

/**
 * The developers the user follows with a developer alert.
 */
public class FragmentListDeveloperAlertsSet extends FragmentList {

	OnDeveloperSelectedListener devSelectedListener;

	public static FragmentListDeveloperAlertsSet newInstance(String title) {
		FragmentListDeveloperAlertsSet myFragment = new FragmentListDeveloperAlertsSet();

		Bundle args = new Bundle();
		// Arguments survive the fragment's re-creation by the system, which constructor parameters
		// would not.
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host Activity does not implement
		// OnDeveloperSelectedListener.
		devSelectedListener = (OnDeveloperSelectedListener) activity;
	}

	@Override
	protected void loadItems() {
		QuareVik.getInstance().getWebservice().getDeveloperAlertsSetList(page, Configuration.APPS_PER_LISTPAGE, listener);
	}

	@Override
	protected ListAdapter getAdapter() {
		return new DeveloperNameListArrayAdapter(getActivity(), items);
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View clickedView, int pos, long id) {
				// The click position indexes items directly, so it relies on rows matching items
				// one to one.
				devSelectedListener.onDeveloperSelected((BODeveloper) items.get(pos));
			}
		};
	}

	@Override
	protected ArrayList<ListFilter> getFilters() {
		return null;
	}
}

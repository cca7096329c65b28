/*
 * Lists the alert history with no filters and clears the stored alert count once the list is
 * actually on screen, telling other components through a local broadcast.
 */
package de.quarevik.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import de.quarevik.app.R;
import de.quarevik.app.fragments.FragmentFilterDialog.ListFilter;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

import java.util.ArrayList;

public class FragmentListAlertHistory extends FragmentList {
	
	public static FragmentListAlertHistory newInstance(String title) {
		FragmentListAlertHistory myFragment = new FragmentListAlertHistory();

	    Bundle args = new Bundle();
	    args.putString("title", title);
	    myFragment.setArguments(args);
	    

	    return myFragment;
	}
	
	/**
	 * Methods
	 */
	@Override
	protected void loadItems() {
		
		// Uses the entries at PRICE_FILTER_All and ACTIVITY_FILTER_ALL of the filter string arrays
		// instead of any stored filter.
		QuareVik.getInstance().getWebservice().getAlertHistory(getResources().getStringArray(R.array.priceFilter)[PRICE_FILTER_All], getResources().getStringArray(R.array.activityFilter)[ACTIVITY_FILTER_ALL], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected boolean displayItems() {
				
		// Mark alert-history as seen
		boolean wasSeen = false;
		
		// super returns true only when items were shown rather than a load started, so the count
		// is cleared after the history is visible, not when the request goes out.
		if (super.displayItems()) {
			
			// Reset prefs
			QuareVik.getInstance().storeAlertCount(0);
			
			// Broadcast the changed alert count
			Intent i = new Intent(QuareVik.INTENT_ALERT_COUNT);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
			
			wasSeen = true;
		}
		
		return wasSeen;
	}

	@Override
	protected ArrayList<ListFilter> getFilters() {
		// null leaves the header without a filter button.
		return null;
	}
}

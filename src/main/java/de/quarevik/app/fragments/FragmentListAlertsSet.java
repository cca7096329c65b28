/*
 * Lists the alerts of the type named in the arguments, paged by the base class and without
 * filters.
 */
package de.quarevik.app.fragments;

import android.os.Bundle;

import de.quarevik.app.fragments.FragmentFilterDialog.ListFilter;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

import java.util.ArrayList;

public class FragmentListAlertsSet extends FragmentList {
	
	public static FragmentListAlertsSet newInstance(String alertTypeIdentifier, String title) {
		FragmentListAlertsSet myFragment = new FragmentListAlertsSet();

	    Bundle args = new Bundle();
	    args.putString("alertType", alertTypeIdentifier);
	    args.putString("title", title);
	    myFragment.setArguments(args);
	    

	    return myFragment;
	}
	
	/**
	 * Methods
	 */
	@Override
	protected void loadItems() {
		
		// The alertType argument from newInstance picks which list the web service returns.
		QuareVik.getInstance().getWebservice().getAlertsSetList(getArguments().getString("alertType"), page, Configuration.APPS_PER_LISTPAGE, listener);
	}

	@Override
	protected ArrayList<ListFilter> getFilters() {
		// No filters, so the header shows no filter button.
		return null;
	}
}

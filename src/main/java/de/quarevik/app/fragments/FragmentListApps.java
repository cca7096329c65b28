/*
 * Shows a paged list of apps for one activity type passed in through the fragment arguments.
 * loadItems reads each filter as an index, turns it into a string from the matching resource array
 * and sends those strings to getActivities, together with the inherited page and listener.
 * getFilters chooses which filters the dialog offers, and the defaults they get, based on the
 * activity type. getListIdentifier adds the activity type to the base identifier, so each type has
 * its own identifier.
 */
package de.quarevik.app.fragments;

import android.os.Bundle;

import de.quarevik.app.R;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentListApps extends FragmentList{

	/**
	 * The value stored under "activityFilter" is read back by all three methods below. It also
	 * serves as the fallback activity when no activity filter value is set.
	 */
	public static FragmentListApps newInstance(int actFilter, String title){
		FragmentListApps myFragment = new FragmentListApps();

		Bundle args = new Bundle();
		args.putInt("activityFilter",actFilter);
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}

	public static final String FILTER_DISCOUNT="discountFilter";


	/**
	 * These are positions in R.array.discountFilter, not percentages. For example,
	 * DISCOUNT_FILTER_30 is 2, so it selects the third string of that array.
	 */
	public static final int DISCOUNT_FILTER_10 = 0;
	public static final int DISCOUNT_FILTER_20 = 1;
	public static final int DISCOUNT_FILTER_30 = 2;
	public static final int DISCOUNT_FILTER_40 = 3;
	public static final int DISCOUNT_FILTER_50 = 4;
	public static final int DISCOUNT_FILTER_60 = 5;
	public static final int DISCOUNT_FILTER_70 = 6;
	public static final int DISCOUNT_FILTER_80 = 7;
	public static final int DISCOUNT_FILTER_90 = 8;
	public static final int DISCOUNT_FILTER_100 = 9;

	
	protected void loadItems(){
		// A negative filter value counts as unset. Activity then falls back to the constructor
		// argument, and price, downloads and discount fall back to index 0. For example, a value
		// of -1 with an argument of 2 gives actFilter 2. Category and rating have no fallback, so
		// they must already be valid indexes.
		int actFilter = (getFilterValue("activityFilter") < 0 ? getArguments().getInt("activityFilter") : getFilterValue("activityFilter"));
		int priceFilter = (getFilterValue("priceFilter") < 0 ? 0 : getFilterValue("priceFilter"));
		int downloadsFilter = (getFilterValue("downloadsFilter") < 0 ? 0 : getFilterValue("downloadsFilter"));
		int discountFilter = (getFilterValue(FILTER_DISCOUNT) < 0 ? 0 : getFilterValue(FILTER_DISCOUNT));

		// Each index picks the string at that position in its resource array, so array order must
		// match the filter indexes. The country is the default locale's country in lower case.
		QuareVik.getInstance().getWebservice().getActivities(Locale.getDefault().getCountry().toLowerCase(), 
															getResources().getStringArray(R.array.priceFilter)[priceFilter], 
															getResources().getStringArray(R.array.activityFilter)[actFilter], 
															getResources().getStringArray(R.array.categoryFilter)[getFilterValue("categoryFilter")], 
															getResources().getStringArray(R.array.discountFilter)[discountFilter], 
															getResources().getStringArray(R.array.downloadsFilter)[downloadsFilter], 
															getResources().getStringArray(R.array.ratingFilter)[getFilterValue("ratingFilter")], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters(){
		 ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		 
		int actFilter = getArguments().getInt("activityFilter");
		 
		 // Only ACTIVITY_FILTER_ALL lets the user change activityFilter itself. Any argument outside 0 to 3
		 // gets an empty filter list.
		 switch(actFilter){
		 	case ACTIVITY_FILTER_ALL:
		 		filters.add(getNewListFilter("activityFilter", 0));
		 		filters.add(getNewListFilter("priceFilter", 0));
		 		filters.add(getNewListFilter("downloadsFilter", 0, true));
		 		filters.add(getNewListFilter("ratingFilter", 0, true));
		 		filters.add(getNewListFilter("categoryFilter", 0));
		 		break;
		 	case ACTIVITY_FILTER_UPDATE:
		 		filters.add(getNewListFilter("priceFilter", 0));
		 		filters.add(getNewListFilter("downloadsFilter", 0, true));
		 		filters.add(getNewListFilter("ratingFilter", 0, true));
		 		filters.add(getNewListFilter("categoryFilter", 0));
		 		break;
		 	case ACTIVITY_FILTER_NEW:
		 		filters.add(getNewListFilter("priceFilter", 0));
		 		filters.add(getNewListFilter("ratingFilter", 0, true));
		 		filters.add(getNewListFilter("categoryFilter", 0));
		 		break;
		 	case ACTIVITY_FILTER_PRICE:
		 		// The price list starts with filters set to the named presets rather than to the
		 		// first entry. These keys must match the ones loadItems reads.
		 		filters.add(getNewListFilter(FILTER_DISCOUNT, DISCOUNT_FILTER_30, true));
		 		filters.add(getNewListFilter("downloadsFilter", DOWNLOADS_FILTER_1000, true));
		 		filters.add(getNewListFilter("ratingFilter", RATING_FILTER_4, true));
		 		filters.add(getNewListFilter("categoryFilter", 0));
		 		break;
		 }
		
		 return filters;
	}
	
	protected String getListIdentifier(){
		// The result is the base identifier, then "_", then the activity argument. For argument 2
		// it ends in "_2".
		return super.getListIdentifier()+"_"+getArguments().getInt("activityFilter");
	}
}

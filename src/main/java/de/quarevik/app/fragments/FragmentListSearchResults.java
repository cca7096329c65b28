/*
 * Lists search results for a term stored in the arguments. loadItems sends the term with the
 * price, downloads, category and rating strings picked by filter index. getFilters offers the same
 * four keys, all with default 0. The list identifier comes from the base class unchanged, so it
 * does not include the term.
 */
package de.quarevik.app.fragments;

import android.os.Bundle;

import de.quarevik.app.R;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;

import java.util.ArrayList;

public class FragmentListSearchResults extends FragmentList {

	/**
	 * The term is sent to getSearchResult exactly as stored here.
	 */
	public static FragmentListSearchResults newInstance(String term, String title){
		FragmentListSearchResults myFragment = new FragmentListSearchResults();

		Bundle args = new Bundle();
		args.putString("term",term);
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	protected void loadItems(){
		
		// All four filter values are used as array indexes without a fallback, so each must
		// already be a valid index.
		QuareVik.getInstance().getWebservice().getSearchResult(	getArguments().getString("term"), 
																getResources().getStringArray(R.array.priceFilter)[getFilterValue("priceFilter")], 
																getResources().getStringArray(R.array.downloadsFilter)[getFilterValue("downloadsFilter")], 
																getResources().getStringArray(R.array.categoryFilter)[getFilterValue("categoryFilter")], 
																getResources().getStringArray(R.array.ratingFilter)[getFilterValue("ratingFilter")], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters(){
		 ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		 
		 // A default of 0 selects the first string of each resource array. These keys must match
		 // the ones loadItems reads.
		 filters.add(getNewListFilter("priceFilter", 0));
		 filters.add(getNewListFilter("downloadsFilter", 0, true));
		 filters.add(getNewListFilter("ratingFilter", 0, true));
		 filters.add(getNewListFilter("categoryFilter", 0));
		 
		 return filters;
	}
	
}

/*
 * Shows developer charts filtered only by time and passes the tapped developer to the host
 * activity. onAttach stores the activity as an OnDeveloperSelectedListener, and the item click
 * handler calls it with the BODeveloper at the clicked position. Rows are drawn by
 * DeveloperListArrayAdapter.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import de.quarevik.app.R;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.DeveloperListArrayAdapter;

import java.util.ArrayList;

public class FragmentListDeveloperCharts extends FragmentList {

	/**
	 * This is null until onAttach runs. The click handler depends on it being set.
	 */
	OnDeveloperSelectedListener devSelectedListener;
	
	public static FragmentListDeveloperCharts newInstance(String title){
		FragmentListDeveloperCharts myFragment = new FragmentListDeveloperCharts();

		Bundle args = new Bundle();
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// If the host activity does not implement OnDeveloperSelectedListener, this cast throws a
		// ClassCastException.
		devSelectedListener = (OnDeveloperSelectedListener)activity;
	}
	
	protected void loadItems(){
		// The time filter index picks a string from R.array.timeFilter. Time is the only filter
		// that getFilters offers.
		QuareVik.getInstance().getWebservice().getDeveloperCharts(getResources().getStringArray(R.array.timeFilter)[getFilterValue("timeFilter")], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected ListAdapter getAdapter(){
		return new DeveloperListArrayAdapter(getActivity(),items);
	}
	
	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters(){
		 ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		 
		 filters.add(getNewListFilter("timeFilter", TIME_FILTER_TODAY, TIME_FILTER_ALL));
		 
		 return filters;
	}
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener(){
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View clickedView, int pos, long id) {
				// pos indexes items directly, so every entry there must be a BODeveloper or the
				// cast fails.
				devSelectedListener.onDeveloperSelected((BODeveloper)items.get(pos));
			}
		};
	}
	
}

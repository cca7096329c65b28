/*
 * Shows community charts for one source, which is stored in the arguments, such as Downloads,
 * Likes or Views. loadItems sends the source, the price and time strings picked by filter index,
 * and a genre that is fixed to the first community genre. Rows come from a private adapter that
 * puts the list position in front of each name.
 */
package de.quarevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListAdapter;

import de.quarevik.app.R;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AppListArrayAdapter;

import java.util.ArrayList;

public class FragmentListCommunityCharts extends FragmentList {

	/**
	 * These values are sent to getCommunityCharts unchanged and are appended to the list
	 * identifier. A typo here would reach the webservice as a wrong source.
	 */
	public static final String SOURCE_DOWNLOADS="Downloads";
	public static final String SOURCE_LIKES="Likes";
	public static final String SOURCE_VIEWS="Views";
	
	public static FragmentListCommunityCharts newInstance(String source, String title){
		FragmentListCommunityCharts myFragment = new FragmentListCommunityCharts();

		Bundle args = new Bundle();
		args.putString("source",source);
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	public static final String FILTER_GENRE_COMMUNITY="genreFilterCommunity";
	
	public static final int GENRE_FILTER_COMMUNITY_All = 0;
	
	protected void loadItems(){
		// Genre is always index GENRE_FILTER_COMMUNITY_All (0), because getFilters offers no genre
		// filter. Price and time are used directly as array indexes.
		QuareVik.getInstance().getWebservice().getCommunityCharts(	getArguments().getString("source"), 
																	getResources().getStringArray(R.array.priceFilter)[getFilterValue("priceFilter")], 
																	getResources().getStringArray(R.array.genreFilterCommunity)[GENRE_FILTER_COMMUNITY_All], 
																	getResources().getStringArray(R.array.timeFilter)[getFilterValue("timeFilter")], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected ListAdapter getAdapter(){
		return new MyAdapter(getActivity(),items);
	}
	
	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters(){
		 ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		 
		 // Only timeFilter and priceFilter are offered, and those are the only filter keys
		 // loadItems reads.
		 filters.add(getNewListFilter("timeFilter", TIME_FILTER_TODAY, TIME_FILTER_ALL));
		 filters.add(getNewListFilter("priceFilter", PRICE_FILTER_PAID));
		 
		 return filters;
	}
	
	protected String getListIdentifier(){
		// Each source gets its own identifier, for example one ending in "_Likes".
		return super.getListIdentifier()+"_"+getArguments().getString("source");
	}
	
	/**
	 * Only initName is overridden; every other part of the row comes from AppListArrayAdapter.
	 */
	private class MyAdapter extends AppListArrayAdapter{

		public MyAdapter(Context ctx, ArrayList<BOObject> objects) {
			super(ctx, objects, false);
		}
		
		protected void initName(ViewHolder holder, String name, int pos){
			// String concatenation turns the Spanned result into plain text, keeping decoded
			// entities but dropping styling. Position 3 with name "A&amp;B" shows "3. A&B".
			holder.name.setText(pos+". "+Html.fromHtml(name));
		}
		
	}

}

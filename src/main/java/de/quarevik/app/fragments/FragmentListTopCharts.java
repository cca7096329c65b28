/*
 * Shows the top or newcomer chart for a source stored in the arguments. loadItems sends the source
 * with the price string from R.array.priceFilterTop and the genre string, both picked by filter
 * index. A private adapter changes each row: it numbers the name, shows the rank movement as a
 * coloured badge and leaves the rank view alone.
 */
package de.quarevik.app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.widget.ListAdapter;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.AppListArrayAdapter;

import java.util.ArrayList;

public class FragmentListTopCharts extends FragmentList {

	/**
	 * These values are sent to getTopCharts unchanged and are appended to the list identifier.
	 */
	public static final String SOURCE_TOP="Top";
	public static final String SOURCE_NEWCOMER="NewComer";
	
	public static FragmentListTopCharts newInstance(String source, String title){
		FragmentListTopCharts myFragment = new FragmentListTopCharts();

		Bundle args = new Bundle();
		args.putString("source",source);
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	public static final String FILTER_PRICE="priceFilterTop";
	
	/**
	 * These are positions in R.array.priceFilterTop. Their key, FILTER_PRICE, is separate from the
	 * "priceFilter" key used by the other lists.
	 */
	public static final int PRICE_FILTER_TOP_FREE = 0;
	public static final int PRICE_FILTER_TOP_PAID = 1;
	public static final int PRICE_FILTER_TOP_GROSSING = 2;
	
	protected void loadItems(){
		QuareVik.getInstance().getWebservice().getTopCharts(	getArguments().getString("source"), 
																	getResources().getStringArray(R.array.priceFilterTop)[getFilterValue(FILTER_PRICE)], 
																	getResources().getStringArray(R.array.genreFilter)[getFilterValue("genreFilter")], page, Configuration.APPS_PER_LISTPAGE, listener);
	}
	
	@Override
	protected ListAdapter getAdapter(){
		return new MyAdapter(getActivity(),items);
	}
	
	@Override
	protected ArrayList<FragmentFilterDialog.ListFilter> getFilters(){
		 ArrayList<FragmentFilterDialog.ListFilter> filters = new ArrayList<FragmentFilterDialog.ListFilter>();
		 
		 filters.add(getNewListFilter("genreFilter", 0));
		 // The price filter starts at PRICE_FILTER_TOP_PAID (1), which is the second string of
		 // priceFilterTop.
		 filters.add(getNewListFilter(FILTER_PRICE, PRICE_FILTER_TOP_PAID, -1));
		 
		 return filters;
	}
	
	protected String getListIdentifier(){
		return super.getListIdentifier()+"_"+getArguments().getString("source");
	}
	
	private class MyAdapter extends AppListArrayAdapter{

		public MyAdapter(Context ctx, ArrayList<BOObject> objects) {
			super(ctx, objects, false);
		}
		
		/**
		 * The previousPrice view is reused to show the rank movement. A movement of 0 gets a grey
		 * background, a negative one red and a positive one green. For example, -3 shows "-3" on
		 * red, in bold 9dip text.
		 */
		protected void initStatus(ViewHolder holder, BOAppListItem item){
			holder.previousPrice.setText(item.getRankMoved()+"");
			holder.previousPrice.setTextColor(getResources().getColor(R.color.white));
			holder.previousPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			holder.previousPrice.setPadding(Utils.d2p(getActivity(), 2), 0, 0, Utils.d2p(getActivity(), 2));
			holder.previousPrice.setTypeface(null, Typeface.BOLD);
			holder.previousPrice.setBackgroundResource(item.getRankMoved()==0 ? R.drawable.bg_listitem_chart_grey : (item.getRankMoved() < 0 ? R.drawable.bg_listitem_chart_red : R.drawable.bg_listitem_chart_green));
		}
		
		protected void initName(ViewHolder holder, String name, int contentPos){
			// contentPos is printed as given, so any numbering offset comes from the caller.
			holder.name.setText(contentPos+". "+Html.fromHtml(name));
		}
		
		/**
		 * The empty body replaces the base initRank, so rank is not shown here; the number in
		 * front of the name stands in for it.
		 */
		protected void initRank(ViewHolder holder, int rank){
			
		}
		
	}

}

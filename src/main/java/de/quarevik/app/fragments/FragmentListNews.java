/*
 * A paged news list that also clears the unread-news counter. When the base class's displayItems
 * returns true, the stored count is set to 0 and a local broadcast tells the rest of the app. A
 * tap resolves the item through the ListView and passes it to the hosting Activity.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.fragments.FragmentFilterDialog.ListFilter;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.NewsListArrayAdapter;

import java.util.ArrayList;

public class FragmentListNews extends FragmentList {

	private OnNewsSelectedListener newsSelectedListener;

	public interface OnNewsSelectedListener {
		public void onNewsSelected(BONewsItem news);
	}

	public static FragmentListNews newInstance(String title) {
		FragmentListNews myFragment = new FragmentListNews();

		Bundle args = new Bundle();
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host Activity does not implement
		// OnNewsSelectedListener.
		newsSelectedListener = (OnNewsSelectedListener) activity;
	}

	@Override
	protected void loadItems() {
		QuareVik.getInstance().getWebservice().getNews(page, Configuration.APPS_PER_LISTPAGE, listener);
	}

	@Override
	protected boolean displayItems() {

		// Mark news as read
		boolean wasSeen = false;

		// The counter is only reset when the base class reports true; otherwise it is left
		// unchanged and false is returned.
		if (super.displayItems()) {

			// Reset prefs
			QuareVik.getInstance().storeNewsCount(0);

			// Broadcast the changed news count
			Intent i = new Intent(QuareVik.INTENT_NEWS_COUNT);
			// Stays within the process; the intent carries no extras.
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

			wasSeen = true;
		}

		return wasSeen;
	}

	@Override
	protected ListAdapter getAdapter() {
		return new NewsListArrayAdapter(getActivity(), items);
	}

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
				// Resolved through the list's adapter rather than by indexing items; the cast
				// fails if that position holds something other than a BONewsItem.
				newsSelectedListener.onNewsSelected((BONewsItem) getListView().getItemAtPosition(itemIndex));
			}
		};
	}

	@Override
	protected ArrayList<ListFilter> getFilters() {
		return null;
	}
}

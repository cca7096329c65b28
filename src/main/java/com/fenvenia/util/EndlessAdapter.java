/*
 * Shows a wrapped ListAdapter plus one trailing pending row and drives paging from getView. The
 * first time that row is requested, getView creates the pending view and calls cacheInBackground
 * synchronously. Its result, or onException's, decides whether a row stays after the current load.
 * onDataReady clears the pending view, lets the subclass append, and notifies, which re-counts
 * rows. A DataSetObserver forwards the wrapped adapter's own changes to this adapter's observers.
 */
package com.fenvenia.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds the pending view as a last row while more data may come. When that
 * row is shown, cacheInBackground is called on the UI thread; the subclass loads on its own and
 * calls onDataReady() when the data is there. Its result says whether a further pending row follows.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private View pendingView;
	/**
	 * Starts true, so even an empty wrapped adapter has one row (position 0), and showing it
	 * triggers the first load.
	 */
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The row shown while the next data is loading.
	 */
	protected abstract View getPendingView(ViewGroup parent);

	/**
	 * Loads the next data; returns whether more may come after it.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds the data cacheInBackground loaded to the wrapped adapter; called on the UI thread.
	 */
	protected abstract void appendCachedData();

	/**
	 * Called when cacheInBackground throws; returns whether more may come.
	 */
	protected boolean onException(View pendingView, Exception e) {
		// Without an override, a failed load ends paging: keepOnAppending becomes false, and the
		// row disappears at the next onDataReady.
		return false;
	}

	/**
	 * Only false is supported: loading runs on the UI thread, as described above.
	 */
	public void setRunInBackground(boolean runInBackground) {
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	/**
	 * Ends the pending row: appends the cached data and shows either the next pending row or none.
	 */
	public void onDataReady() {
		// Cleared before notifying, so the next getView for the new last position creates a fresh
		// pending view and starts the next load, or getCount drops the row if keepOnAppending is
		// false.
		pendingView = null;
		appendCachedData();
		notifyDataSetChanged();
	}

	/**
	 * The pending row counts as long as more may come or a load is still running.
	 */
	private boolean hasPendingRow() {
		// Example: 20 wrapped items, a load running and cacheInBackground returned false: 21 rows
		// until onDataReady; then, with 30 items appended, 30 rows.
		return keepOnAppending || pendingView != null;
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (hasPendingRow() ? 1 : 0);
	}

	private boolean isPendingRow(int position) {
		// The pending row always sits right after the wrapped items, e.g. position 20 for 20
		// items.
		return position == wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the ListView from recycling the pending view as a
		// convertView for ordinary rows.
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Always false because the pending row is never enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isPendingRow(position) ? false : wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPendingRow(position)) {
			return wrapped.getView(position, convertView, parent);
		}

		// Repeated getView calls for the same pending row, as in several layout passes, return the
		// same view without starting another load.
		if (pendingView == null) {
			pendingView = getPendingView(parent);

			try {
				// The subclass must call onDataReady later; getView only stores whether more may
				// follow.
				keepOnAppending = cacheInBackground();
			} catch (Exception e) {
				keepOnAppending = onException(pendingView, e);
			}
		}

		return pendingView;
	}
}

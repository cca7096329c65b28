/*
 * Presents a list of BOObject items with optional separator rows, keeping the separators, their
 * section index and a running number for content rows in step with the list. setmItems and
 * addItems pass each batch through initiateListItems, which inserts separators into the caller's
 * list in place, then rebuild the sorted section array. getView, getItemViewType and isEnabled
 * answer separators here and hand every other row to the four abstract hooks a subclass
 * implements. Subclasses can read getContentRow and isEvenContentRow for alternating row styles.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.quarevik.app.R;
import de.quarevik.app.bo.BOObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

abstract public class TSListArrayAdapter extends BaseAdapter implements SectionIndexer {
	private static final String TAG = TSListArrayAdapter.class.getSimpleName();
	/**
	 * Separators take view type 0, so the types returned by getContentViewType have to fall in
	 * 1..getContentTypeCount() for getViewTypeCount() to cover them.
	 */
	private static final int TYPE_SEPARATOR = 0;

	protected ArrayList<BOObject> mItems;
	protected Context ctx;

	private int contentItemCount = 0;
	private boolean groupingEnabled;
	private String previousGroup = "";
	/**
	 * Group title to the absolute list position of its separator; a title that comes back later
	 * after another group overwrites the earlier position.
	 */
	private HashMap<String, Integer> alphaIndexer;
	// maps absolute positions to the running index of content rows
	protected HashMap<Integer, Integer> contentPosMapping;
	/**
	 * Sorted group titles, rebuilt after every batch; it stays null while grouping is disabled.
	 */
	String[] sections;

	protected TSListArrayAdapter(Context ctx, ArrayList<BOObject> items, boolean groupingEnabled) {
		this.ctx = ctx;
		this.groupingEnabled = groupingEnabled;
		alphaIndexer = new HashMap<String, Integer>();
		contentPosMapping = new HashMap<Integer, Integer>();
		// numbers and groups the items, and builds the sections when grouping is enabled
		setmItems(items);
	}

	/**
	 * Sorting means section order is alphabetical by title, not the order the groups appear in the
	 * list.
	 */
	private void initiateGrouping() {
		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		Collections.sort(keyList);
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		int type = getItemViewType(position);
		// Separator rows are built here from a shared layout, and a recycled separator view is
		// reused as is.
		if (type == TYPE_SEPARATOR) {
			if (convertView == null)
				convertView = LayoutInflater.from(ctx).inflate(R.layout.view_list_separator, viewGroup, false);
			((TextView) convertView.findViewById(R.id.listSeparatorTitle)).setText(((BOSeparator)mItems.get(position)).getTitle());
		} else {
			convertView = getContentView(type, position, convertView, viewGroup);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	/** Note: returns 1 more than the implementing class usually does!! */
	@Override
	public int getViewTypeCount() {
		return getContentTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions past the end of the list report -1 instead of indexing out of range.
		return position < mItems.size() ? mItems.get(position) instanceof BOSeparator ? TYPE_SEPARATOR : getContentViewType(mItems.get(position)) : -1;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// Separators are never clickable; content rows defer to the subclass per type.
		return type == TYPE_SEPARATOR ? false : isClickableEntry(type);
	};

	@Override
	public boolean areAllItemsEnabled() { return false; }

	@Override
	public BOObject getItem(int position) { return mItems.get(position); }

	public void setmItems(ArrayList<BOObject> items) {
		// a new list is numbered and grouped from its start
		mItems = null;
		contentItemCount = 0;
		previousGroup = "";
		contentPosMapping.clear();
		alphaIndexer.clear();
		initiateListItems(items);
		mItems = items;
		if (groupingEnabled) initiateGrouping();
	}

	/**
	 * New items are numbered from the current list size, and previousGroup carries over, so a
	 * batch that starts in the last group gets no extra separator.
	 */
	public void addItems(ArrayList<BOObject> items) {
		initiateListItems(items);
		mItems.addAll(items);
		if (groupingEnabled) initiateGrouping();
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		int pos = 0;
		if (alphaIndexer != null && section < sections.length) {
			String letter = sections[section];
			pos = alphaIndexer.get(letter).intValue();
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) { return 0; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public Object[] getSections() {
		return sections;
	}

	private void initiateListItems(ArrayList<BOObject> items) {
		// A list that already starts with a separator is taken as prepared and gets no separators
		// or content numbering.
		if (! items.isEmpty() && items.get(0) instanceof BOSeparator) return;
		boolean justAddedSeparator = false;
		// items.size() is read again on each pass because separators are inserted while looping.
		// Example with first-letter groups on [Apple, Avocado, Banana]: it becomes [A, Apple,
		// Avocado, B, Banana], with A at 0, B at 3, and content rows 1, 2, 4 numbered 0, 1, 2.
		for (int i = 0; i < items.size(); i++) {
			if (groupingEnabled) {
				// The slot after a new separator holds the item that triggered it, so its group
				// check is skipped.
				if (justAddedSeparator) justAddedSeparator = false;
				else {
					// add a separator whenever the group changes
					BOObject item = items.get(i);
					if ( getGroupingString(item) != null ) {
						String newGroup = getGroupingString(item);
						if ( ! newGroup.equals(previousGroup) ) {
							items.add(i, new BOSeparator(newGroup));
							justAddedSeparator = true;
							previousGroup = newGroup;
							alphaIndexer.put(newGroup, (mItems == null ? 0 : mItems.size()) + i);
						}
					}
				}
			}
			BOObject item = items.get(i);
			if ( ignoreTypeForOddEven(item) ) continue;
			// Positions are absolute, offset by the rows already in mItems when appending.
			contentPosMapping.put( (mItems == null ? 0 : mItems.size()) + i, contentItemCount);
			contentItemCount++;
		}
	}

	/**
	 * Returns whether the position is an even content row, counting only
	 * the content items that are not ignored for odd/even
	 */
	protected boolean isEvenContentRow(int pos) {
		return contentPosMapping.get(pos) == null ? false : contentPosMapping.get(pos)%2 == 0;
	}

	protected int getContentRow(int pos) {
		// Separators and ignored rows have no entry and report 0.
		return contentPosMapping.get(pos) == null ? 0 : contentPosMapping.get(pos);
	}

	/** Returns true for any types we want to ignore for figuring out the odd/even rows */
	private boolean ignoreTypeForOddEven(BOObject item) {
		return item instanceof BOSeparator ? true : ignoreContentTypeForOddEven(item);
	}

	protected boolean ignoreContentTypeForOddEven(BOObject item) { return false; }

	protected String getGroupingString(BOObject item) { return null; }
		
	protected abstract int getContentTypeCount();
	protected abstract boolean isClickableEntry(int type);
	protected abstract int getContentViewType(BOObject item);
	protected abstract View getContentView(int type, int position, View v, ViewGroup viewGroup);
	
	private static class BOSeparator extends BOObject {
		private static final long serialVersionUID = 1L;
		private String title;

		public BOSeparator(String title) { this.title = title; }

		public String getTitle() { return title; }

		@Override
		public void initWithJSON(JSONObject in) throws Exception {
		}
	}
}

/*
 * A horizontal strip that holds one dropdown per list filter and reports each selection change to
 * a listener. It starts hidden. initFilter shows it and, for each filter, adds a spinner filled
 * from the string array named after the filter, preselects the stored value and wires it to the
 * listener. All spinners then start disabled until enableFilter(true) is called. The horizontal
 * scroll offset can be read and restored through getScrollPos and setScrollerPos.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenvenia.util.Log;
import com.fenvenia.util.OnItemSelectedListenerWrapper;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.fragments.FragmentFilterDialog;

import java.util.ArrayList;

public class FilterBarView extends LinearLayout {
	private static final String TAG = FilterBarView.class.getSimpleName();
	private LinearLayout filterContainer;
	private HorizontalScrollView scroller;
	private Context context;

	public FilterBarView(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, so its container and scroller are found among
		// this view's children.
		inflater.inflate(R.layout.view_filter_bar, this);

		filterContainer = (LinearLayout) findViewById(R.id.filterBarContainer);
		scroller = (HorizontalScrollView) findViewById(R.id.filterBarScroller);
		this.context = context;

		// The bar stays invisible until initFilter is called.
		setVisibility(View.GONE);
	}

	public void initFilter(final OnFilterBarChangeListener filterListener,
			ArrayList<FragmentFilterDialog.ListFilter> filters) {
		setVisibility(View.VISIBLE);

		// Spinners are appended, not replaced, so calling initFilter twice adds a second set.
		for (final FragmentFilterDialog.ListFilter filter : filters) {
			Spinner spinner = new Spinner(context);
			LayoutParams layoutParamsSpinner = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Every spinner has the fixed width given by Utils.d2p(context, 140), whatever its
			// option text.
			layoutParamsSpinner.width = Utils.d2p(context, 140);
			spinner.setLayoutParams(layoutParamsSpinner);

			// The options come from the array resource whose name is the filter name plus
			// "_DISPLAY"; for a filter named "SORT" that is SORT_DISPLAY. getIdentifier returns 0
			// when no such array exists, and loading resource 0 throws
			// Resources.NotFoundException.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(
							context,
							getResources().getIdentifier(
									filter.filterName + "_DISPLAY", "array",
									context.getPackageName()),
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// The stored value is a position in that array.
			spinner.setSelection(filter.value);
			Log.d(TAG, "filter spinner value set: " + filter.value);

			// The wrapper is given the initial value together with the listener; the listener
			// passes the filter name and the chosen position on.
			spinner.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							Log.d(TAG, "filter spinner updated");
							filterListener.onFilterUpdated(filter.filterName,
									pos);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					}, filter.value));
			filterContainer.addView(spinner);
			Log.d(TAG, "filter spinner added");
		}

		// The new spinners start disabled; callers must call enableFilter(true) to make them
		// usable.
		enableFilter(false);
	}

	/**
	 * Together with getScrollPos, this saves and restores the horizontal offset of the spinner
	 * strip.
	 */
	public void setScrollerPos(int pos) {
		scroller.scrollTo(pos, 0);
	}

	public int getScrollPos() {
		return scroller.getScrollX();
	}

	public void enableFilter(boolean enable) {
		// Nothing to do before initFilter has added any spinner.
		if (filterContainer == null || filterContainer.getChildCount() <= 0) {
			return;
		}
		for (int i = 0; i < filterContainer.getChildCount(); i++) {
			Spinner spinner = (Spinner) filterContainer.getChildAt(i);
			spinner.setEnabled(enable);
		}
	}

	public interface OnFilterBarChangeListener {
		public void onFilterUpdated(String filterName, int position);
	}
}

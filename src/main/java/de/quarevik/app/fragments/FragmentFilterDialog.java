/*
 * Dialog that lets the user edit a list of filters and hands the edited list back to its target
 * fragment. newInstance puts the filters into the arguments and removes the title.
 * onActivityCreated reads them back and builds one view per filter: a scale view when scaleValue
 * is set, a dropdown otherwise. Reset puts each view back to its reset state. Apply copies each
 * view's selection into the filter at the same index, calls applyFilters and closes the dialog.
 * Views and filters are matched by position.
 */
package de.quarevik.app.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.views.FilterDropdownView;
import de.quarevik.app.views.FilterScaleView;
import de.quarevik.app.views.FilterView;

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentFilterDialog extends DialogFragment {

	public static FragmentFilterDialog newInstance(ArrayList<ListFilter> listFilters) {
		FragmentFilterDialog myFragment = new FragmentFilterDialog();

		Bundle args = new Bundle();
		args.putSerializable("filters", listFilters);
		myFragment.setArguments(args);

		myFragment.setStyle(STYLE_NO_TITLE, 0);
		return myFragment;
	}

	/**
	 * One filter setting: value is the selected index and showAllIndex the index meaning no
	 * filtering. For example, value 2 with showAllIndex 0 counts as filtered, while value 0 does
	 * not.
	 */
	public static class ListFilter implements Serializable {

		private static final long serialVersionUID = 1L;
		public String filterName;
		public int value = 0;
		public int showAllIndex = 0;
		public boolean scaleValue = false;

		public ListFilter(String name, int startValue, int showAllIndex, boolean scale) {
			this.filterName = name;
			this.value = startValue;
			this.showAllIndex = showAllIndex;
			this.scaleValue = scale;
		}

		public boolean isSetToFilteredValue() {
			return (value != showAllIndex);
		}

		public int getShowAllIndex() {
			return showAllIndex;
		}
	}

	private ArrayList<ListFilter> filters;
	private ViewGroup filterContainer;
	private static final String TAG = FragmentFilterDialog.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_filter_dialog, null);

		return layoutContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read here rather than in onCreateView because initUi, called next, needs getView, which
		// is only set once onCreateView has returned.
		filters = (ArrayList<FragmentFilterDialog.ListFilter>) getArguments().getSerializable("filters");

		initUi();
	}

	private void initUi() {
		filterContainer = (ViewGroup) getView().findViewById(R.id.filter_container);
		View resetButton = getView().findViewById(R.id.filter_dialog_reset);

		View applyButton = getView().findViewById(R.id.filter_dialog_apply);

		showFilters();

		// Reset changes only the views; the filter objects keep their values until Apply is
		// pressed.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < filterContainer.getChildCount(); i++) {
					FilterView filterView = (FilterView) filterContainer.getChildAt(i);
					filterView.reset();
				}
			}
		});

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < filterContainer.getChildCount(); i++) {
					FilterView filterView = (FilterView) filterContainer.getChildAt(i);
					// Child i matches filters.get(i) because showFilters adds one view per filter
					// in list order; the filter objects are changed in place and then passed back.
					filters.get(i).value = filterView.getSelection();
				}
				((FragmentList) getTargetFragment()).applyFilters(filters);
				dismiss();
			}
		});
	}

	private void showFilters() {
		// Cleared first so a repeated call does not stack extra views and break the index match
		// with filters.
		filterContainer.removeAllViews();
		for (ListFilter filter : filters) {
			if (filter.scaleValue) {
				FilterScaleView filterView = new FilterScaleView(getActivity(), filter);
				filterContainer.addView(filterView);
			} else {
				FilterDropdownView filterDropdownView = new FilterDropdownView(getActivity(), filter);
				filterContainer.addView(filterDropdownView);
			}

		}
	}
}

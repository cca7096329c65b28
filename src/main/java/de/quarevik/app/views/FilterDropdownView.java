/*
 * A filter control that shows its choices as a spinner. init is run from the FilterView
 * constructor: it inflates the layout, loads the filter name plus "_DISPLAY" string array into the
 * spinner and selects the filter's stored value. getSelection reports the position currently
 * chosen.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.quarevik.app.R;
import de.quarevik.app.fragments.FragmentFilterDialog;

public class FilterDropdownView extends FilterView {
	/**
	 * Declared without an initializer, so the value assigned in init, which runs inside the
	 * superclass constructor, is not overwritten afterwards.
	 */
	private Spinner spinner;

	public FilterDropdownView(Context context, FragmentFilterDialog.ListFilter filter) {
		super(context, filter);
	}

	@Override
	protected void init() {
		inflate(getContext(), R.layout.view_filter_dropdown, this);

		spinner = (Spinner) findViewById(R.id.filterDropdown);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(), getResources().getIdentifier(
						filter.filterName + "_DISPLAY", "array",
						getContext().getPackageName()),
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		displayInitialFilter();
	}

	@Override
	protected void displayInitialFilter() {
		spinner.setSelection(filter.value);
	}

	@Override
	public int getSelection() {
		return spinner.getSelectedItemPosition();
	}
}

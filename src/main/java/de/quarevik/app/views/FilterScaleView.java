/*
 * A filter control that shows its choices as a slider, with one step per entry of the filter name
 * plus "_DISPLAY" string array. The title comes from the string resource named after the filter
 * plus "_TITLE". A label under the slider shows the entry for the current step, or the "show all"
 * text when the step equals the filter's show-all index. The stored value sets the initial step,
 * and getSelection returns the current step.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.fragments.FragmentFilterDialog;

public class FilterScaleView extends FilterView {
	private static final String TAG = FilterScaleView.class.getSimpleName();
	private SeekBar seekBar;
	private TextView valueTitle;
	private String[] elements;

	public FilterScaleView(Context context, FragmentFilterDialog.ListFilter filter) {
		super(context, filter);
	}

	@Override
	protected void init() {
		inflate(getContext(), R.layout.view_filter_scale, this);

		elements = getResources().getStringArray(
				getResources().getIdentifier(filter.filterName + "_DISPLAY",
						"array", getContext().getPackageName()));

		Log.d(TAG, "elems " + elements.toString());

		TextView title = (TextView) findViewById(R.id.filterTitle);
		title.setText(getResources().getIdentifier(
				filter.filterName + "_TITLE", "string",
				getContext().getPackageName()));

		valueTitle = (TextView) findViewById(R.id.filterSelectionValue);
		seekBar = (SeekBar) findViewById(R.id.filterSlider);
		// The slider's range matches the array indexes: with 5 entries it runs from 0 to 4.
		seekBar.setMax(elements.length - 1);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs for user drags and for programmatic changes alike, so the label always
				// follows the slider.
				reflectCurrentSelection(progress);
			}
		});

		displayInitialFilter();
	}

	private void reflectCurrentSelection(int progress) {
		Log.d(TAG, "show scaleProgress " + progress
				+ " (" + filter.getShowAllIndex());
		// The show-all step uses the shared filter_showAll string instead of the array entry at
		// that index.
		if (progress == filter.getShowAllIndex()) {
			valueTitle.setText(getResources().getString(R.string.filter_showAll));
		} else {
			valueTitle.setText(elements[progress]);
		}
	}

	@Override
	protected void displayInitialFilter() {
		// setProgress may not notify the listener when the step is unchanged, so the label is also
		// updated directly below.
		seekBar.setProgress(filter.value);
		reflectCurrentSelection(filter.value);
	}

	@Override
	public int getSelection() {
		return seekBar.getProgress();
	}
}

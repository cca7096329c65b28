/*
 * Base class for a single filter control. The constructor stores the filter and then calls init,
 * so subclasses build their views there. reset restores the stored value through
 * displayInitialFilter, and getSelection reads the current choice.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.widget.LinearLayout;

import de.quarevik.app.fragments.FragmentFilterDialog;

public abstract class FilterView extends LinearLayout {
	protected FragmentFilterDialog.ListFilter filter;

	public FilterView(Context context, FragmentFilterDialog.ListFilter filter) {
		super(context);
		this.filter = filter;
		init();
	}

	protected abstract void init();

	protected abstract void displayInitialFilter();

	public void reset() {
		displayInitialFilter();
	}

	public abstract int getSelection();
}

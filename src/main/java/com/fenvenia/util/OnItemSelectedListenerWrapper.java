/*
 * Filters spinner selection callbacks by remembering the last position it passed on.
 * Nothing-selected events are always forwarded and leave that position unchanged.
 */
package com.fenvenia.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes a selection on only when it differs from the last known position, starting from the
 * position the spinner was set to. So the selection a spinner reports on its first layout does not
 * reach the listener, only a user's change does.
 */
public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {

	private final AdapterView.OnItemSelectedListener listener;
	private int lastPosition;

	public OnItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener listener, int initialPosition) {
		this.listener = listener;
		this.lastPosition = initialPosition;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Example: initial 2; the layout reports 2, which is dropped; the user picks 5, which is
		// forwarded and remembered; 5 reported again is dropped.
		if (position != lastPosition) {
			lastPosition = position;
			listener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		listener.onNothingSelected(parent);
	}
}

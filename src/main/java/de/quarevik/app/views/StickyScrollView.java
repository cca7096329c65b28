/*
 * Extends ScrollView to pass each scroll change's new top offset to its listeners, in the order
 * they were added, after the framework has handled the change. No method removes listeners, so the
 * view keeps them for as long as it exists.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * ScrollView that tells its listeners each vertical scroll offset.
 */
public class StickyScrollView extends ScrollView {

	private static final String TAG = StickyScrollView.class.getSimpleName();

	public interface OnScrollChangedListener {
		public void onVerticalScrollChanged(int offsetY);
	}

	private ArrayList<OnScrollChangedListener> scrollListeners = new ArrayList<OnScrollChangedListener>();

	public StickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A listener added again (StickyLayout adds itself on every attach) is kept once.
	 */
	public void addOnScrollListener(OnScrollChangedListener listener) {
		// Duplicates are detected with equals, by a linear search.
		if (!scrollListeners.contains(listener)) {
			scrollListeners.add(listener);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (OnScrollChangedListener listener : scrollListeners) {
			// t is the new vertical scroll position in pixels; horizontal changes are passed on
			// with the same t.
			listener.onVerticalScrollChanged(t);
		}
	}
}

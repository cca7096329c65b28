/*
 * A horizontal scroller that slides a side menu in and out and always comes to rest at one of two
 * positions. Flings are ignored. On finger release the view snaps to offset 0 (menu shown) or to
 * the activity's menu width (menu hidden), whichever side of the halfway point it is on. The first
 * time it snaps open, a preference is written and a local broadcast is sent. onScrollChanged keeps
 * the activity's showingMenu flag in step with the two end positions.
 */
package de.quarevik.app.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.fenvenia.util.Log;

import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.main.QuareVik;

public class HorizontalScrollViewNoFling extends HorizontalScrollView {
	private static final String TAG = HorizontalScrollViewNoFling.class
			.getSimpleName();
	private FragmentActivityMain context;

	/**
	 * Without fling momentum, scrolling stops where the finger lifts and the snap in onTouchEvent
	 * decides where it settles.
	 */
	public void fling(int velocityX) {
		// Ignore fling events and do nothing
	}

	public HorizontalScrollViewNoFling(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The host must be a FragmentActivityMain; any other context makes this cast throw a
		// ClassCastException.
		this.context = (FragmentActivityMain) context;
		Log.d(TAG, "context: " + context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// The halfway point decides the side: with a menu width of 300, releasing at 149 snaps
			// to 0 and releasing at 150 snaps to 300.
			if (getScrollX() < context.getMenuWidth() / 2) {
				smoothScrollTo(0, 0);

				// The preference makes this happen once: after it is written, later snaps to 0
				// send no broadcast.
				if (!QuareVik.getInstance().prefs
						.getBoolean(QuareVik.PREF_SWIPED, false)) {
					SharedPreferences.Editor editor = QuareVik.getInstance().prefs
							.edit();

					editor.putBoolean(QuareVik.PREF_SWIPED, true);
					editor.commit();

					Intent i = new Intent(QuareVik.INTENT_SWIPED);
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}
			} else {
				smoothScrollTo(context.getMenuWidth(), 0);
			}
		}
		// The result of the superclass handling is discarded and false is always returned.
		return false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Only the two exact end offsets change the flag; positions in between keep the previous
		// value.
		if (l == context.getMenuWidth()) {
			context.showingMenu = false;
		} else if (l == 0) {
			context.showingMenu = true;
		}
	}
}

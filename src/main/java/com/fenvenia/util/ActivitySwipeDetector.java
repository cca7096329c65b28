package com.fenvenia.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Detects left, right, top, and bottom swipes
public class ActivitySwipeDetector implements View.OnTouchListener {
	static final String logTag = "ActivitySwipeDetector";

	public interface SwipeDelegate {

		public void onLeftToRightSwipe();

		public void onRightToLeftSwipe();

		public void onTopToBottomSwipe();

		public void onBottomToTopSwipe();
	}

	/**
	 * Threshold in pixels, taken from the system touch slop. A move must exceed it along its
	 * dominant axis to count as a swipe.
	 */
	private int minDistance;
	private float downX, downY, upX, upY;
	private SwipeDelegate delegate;
	

	public ActivitySwipeDetector(Context context, SwipeDelegate delegate) {
		this.delegate = delegate;
		ViewConfiguration vc = ViewConfiguration.get(context);
		minDistance = vc.getScaledTouchSlop();
	}

	/**
	 * Only DOWN and UP are handled, so a swipe is judged from its two endpoints alone; the path in
	 * between is ignored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();

			return false; // allow other events like Click to be processed
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// A positive delta means the finger moved left (X) or up (Y). For example, down at 300
			// and up at 100 gives deltaX 200, a right-to-left swipe.
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// Ties go to the vertical branch: deltaX = deltaY = 40 is tested as a vertical swipe.
			boolean leftRightSwipe = Math.abs(deltaX) > Math.abs(deltaY);

			if (leftRightSwipe) {
				// horizontal swipe detection

				// swipe horizontal?
				if (Math.abs(deltaX) > minDistance) {
					// left or right
					if (deltaX < 0) {
						delegate.onLeftToRightSwipe();
						Log.d(logTag, "LeftToRightSwipe!");
						return true;
					}
					if (deltaX > 0) {
						delegate.onRightToLeftSwipe();
						Log.d(logTag, "RightToLeftSwipe!");
						return true;
					}
				} else {
					Log.d(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + minDistance);
					return false; // We don't consume the event
				}
			} else {

				// vertical swipe detection

				// swipe vertical?
				if (Math.abs(deltaY) > minDistance) {
					// top or bottom
					if (deltaY < 0) {
						delegate.onTopToBottomSwipe();
						Log.d(logTag, "onTopToBottomSwipe!");
						// Vertical swipes notify the delegate but do not consume the event, unlike
						// horizontal ones.
						return false;
					}
					if (deltaY > 0) {
						delegate.onBottomToTopSwipe();
						Log.d(logTag, "onBottomToTopSwipe!");
						return false;
					}
				} else {
					Log.d(logTag, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + minDistance);
					return false; // We don't consume the event
				}
			}

			return false; // no swipe horizontally and no swipe vertically
		}
		}
		return false;
	}
}

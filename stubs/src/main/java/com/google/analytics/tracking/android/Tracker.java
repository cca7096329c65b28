/*
 * Stand-in for Google Analytics v2's Tracker: sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void trackView(String appScreen) {
	}

	public void trackEvent(String category, String action, String label, Long value) {
	}
}

/*
 * Switches a fragment's layout among a progress spinner, loaded content and an empty-or-error
 * panel by setting the visibility of views found by id under the given root. Each public method
 * calls the private setters in a fixed combination. The panel comes from a ViewStub that is
 * inflated on its first use and is afterwards looked up through its container id. A null root view
 * makes every method return without doing anything.
 */
package com.fenvenia.util;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import de.quarevik.app.R;

public class FragmentHelper {
	public static final String TAG = FragmentHelper.class.getSimpleName();

	/**
	 * Leaves the content view as it is, unlike the overload that takes a content id.
	 */
	public static void showProgressSpinner(View fragmentView) {
		FragmentHelper.showProgressSpinner(true, fragmentView);
		FragmentHelper.hideEmptyOrError(fragmentView);
	}

	public static void hideProgressSpinner(View fragmentView) {
		FragmentHelper.showProgressSpinner(false, fragmentView);
	}
	
	public static void showProgressSpinner(View fragmentView, int contentResId) {
		FragmentHelper.showProgressSpinner(true, fragmentView); // progress
		FragmentHelper.showContent(false, fragmentView, contentResId); // content hidden
		FragmentHelper.hideEmptyOrError(fragmentView); // empty or error hidden
	}

	public static void showContent(View fragmentView, int contentResId) {
		FragmentHelper.showProgressSpinner(false, fragmentView); // progress hidden
		FragmentHelper.showContent(true, fragmentView, contentResId); // content
		FragmentHelper.hideEmptyOrError(fragmentView); // empty or error hidden
	}

	public static void showEmpty(View fragmentView, int contentResId, String title, String subtitle) {
		FragmentHelper.showProgressSpinner(false, fragmentView); // progress hidden
		FragmentHelper.showContent(false, fragmentView, contentResId); // content hidden
		FragmentHelper.showEmptyOrError(true, fragmentView, true, title, subtitle); // empty
	}

	public static void showError(View fragmentView, int contentResId, String title, String subtitle) {
		FragmentHelper.showProgressSpinner(false, fragmentView); // progress hidden
		FragmentHelper.showContent(false, fragmentView, contentResId); // content hidden
		FragmentHelper.showEmptyOrError(true, fragmentView, false, title, subtitle); // error
	}

	/**
	 * Hidden views become INVISIBLE rather than GONE, so they keep their space in the layout; if
	 * the root has no spinner view, nothing happens.
	 */
	private static void showProgressSpinner(boolean show, View fragmentView) {
		if (fragmentView == null) {
			return;
		}
		View pb = fragmentView.findViewById(R.id.progressSpinner);
		if (pb != null) {
			Log.d(TAG, "show Progress " + show);
			pb.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private static void showContent(boolean show, View fragmentView, int contentResId) {
		if (fragmentView == null) {
			return;
		}
		View loadedContent = fragmentView.findViewById(contentResId);
		if (loadedContent != null) {
			Log.d(TAG, "show Content " + show);
			loadedContent.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private static void hideEmptyOrError(View fragmentView) {
		FragmentHelper.showEmptyOrError(false, fragmentView, false, null, null);
	}

	private static void showEmptyOrError(boolean show, View fragmentView, boolean emptyNotError, String title, String subtitle) {
		if (fragmentView == null) {
			return;
		}
		// EMPTY OR ERROR
		View emptyOrError = null;

		// lazy inflation
		View vStubError = fragmentView.findViewById(R.id.stub_error);
		// The stub can be found only before its first inflate, because inflating replaces it in
		// the hierarchy; later calls use the container id instead. Hiding the panel also inflates
		// the stub if it has not been inflated yet.
		if (vStubError != null) {
			// inflate
			emptyOrError = ((ViewStub) vStubError).inflate();
		} else {
			emptyOrError = fragmentView.findViewById(R.id.containerEmptyOrError);
		}

		// if available, show or hide it
		if (emptyOrError != null) {
			emptyOrError.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			// The title and subtitle are applied only when showing, and emptyNotError selects the
			// empty or error drawable. The panel must contain emptyLogo, emptyTitle and
			// emptySubtitle.
			if (show) {
				// image
				ImageView emptyLogo = (ImageView) emptyOrError.findViewById(R.id.emptyLogo);
				emptyLogo.setImageResource(emptyNotError ? R.drawable.ic_emptylist : R.drawable.ic_errorlist);
				
				TextView emptyTitle = (TextView) emptyOrError.findViewById(R.id.emptyTitle);
				emptyTitle.setText(title);
				TextView emptySubtitle = (TextView) emptyOrError.findViewById(R.id.emptySubtitle);
				emptySubtitle.setText(subtitle);
			}
		}
	}

	public static void showSwipeNote(boolean show, View listFragment) {
		if (listFragment == null) {
			return;
		}

		// lazy inflation
		View vStubSwipeMsg = listFragment.findViewById(R.id.stub_swipe_msg);
		// The first call that shows the note inflates the stub; after that, calls toggle
		// swipe_notification, and hiding uses GONE so the note frees its space. Hiding before any
		// inflation finds no view and does nothing.
		if (show && vStubSwipeMsg != null) {
			// inflate
			((ViewStub) vStubSwipeMsg).inflate();
		} else {
			// show or hide
			View swipe_notification = listFragment.findViewById(R.id.swipe_notification);
			if (swipe_notification != null) {
				swipe_notification.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}

	}
}

/*
 * Shows a screen with a header bar titled from the menu_myappzapp string. The inflated layout is
 * kept in a field between onCreateView and onActivityCreated, and the header is set up in the
 * second callback. The host activity must implement the header bar's menu listener, or the cast in
 * onAttach throws ClassCastException.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.views.HeaderBarView;

public class FragmentMyQuareVik extends Fragment {

	public static FragmentMyQuareVik newInstance() {
		FragmentMyQuareVik myFragment = new FragmentMyQuareVik();

		return myFragment;
	}

	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
	private static String TAG = FragmentMyQuareVik.class.getSimpleName();;

	private HeaderBarView header;
	/**
	 * Set in onCreateView and read in onActivityCreated, which must therefore run after it.
	 */
	private ViewGroup layoutContainer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_myappzapp, container, false);
		return layoutContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi(layoutContainer);

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(TAG);
	}

	private void initUi(ViewGroup layoutContainer) {

		header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
		// The header's menu button reports to the host activity's listener stored in onAttach.
		header.initMenu(getString(R.string.menu_myappzapp), homeListener);

	}
}

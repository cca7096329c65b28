/*
 * Shows the settings screen. Its only wiring here is the header bar, which gets its title and the
 * menu listener taken from the host activity.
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

public class FragmentSettings extends Fragment {

    private static String TAG = FragmentSettings.class.getSimpleName();

    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

    private ViewGroup layoutContainer;

    public static FragmentSettings newInstance() {
        FragmentSettings myFragment = new FragmentSettings();
        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement the header-menu
        // listener.
        homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Only inflated here; the header is set up later in onActivityCreated from this field.
        layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        return layoutContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so layoutContainer is already set when initUi reads it.
        initUi(layoutContainer);
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getTracker().trackView(TAG);
    }

    private void initUi(ViewGroup layoutContainer) {
        header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
        header.initMenu(getString(R.string.menu_settings), homeListener);
    }
}

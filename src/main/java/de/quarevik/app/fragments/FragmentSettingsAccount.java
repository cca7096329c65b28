/*
 * Shows login, logout and register entries and switches which of them are visible by login state.
 * initUi asks the main activity for the state through verifyLoggedIn and applies the returned
 * value at once. The listener passed in applies any state it reports later. While the fragment is
 * started, a local broadcast receiver listens for the logged-in intent and applies its boolean
 * extra through the same reflectLoginStatus.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.activities.FragmentActivityMain;
import de.quarevik.app.views.HeaderBarView;

public class FragmentSettingsAccount extends Fragment {

    private static String TAG = FragmentSettingsAccount.class.getSimpleName();

    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

    private View login;
    private View logout;
    private View register;
    
    private BroadcastReceiver loggedinReceiver;

    public static FragmentSettingsAccount newInstance() {
        FragmentSettingsAccount myFragment = new FragmentSettingsAccount();
        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
        // The receiver is created once per attach, but it is registered only between onStart and
        // onStop.
        loggedinReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                if(login != null && logout != null) { // only once the views exist
                   // getBoolean returns false when the extra is absent, which shows the logged-out
                   // entries.
                   reflectLoginStatus(intent.getExtras().getBoolean(QuareVik.INTENT_LOGGEDIN_EXTRA)); 
                }
                
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_settings_account,
                container, false);
        initUi(layoutContainer);
        return layoutContainer;

    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Paired with the unregister call in onStop, so broadcasts reach this fragment only while
        // it is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loggedinReceiver, new IntentFilter(QuareVik.INTENT_LOGGEDIN));
        
        EasyTracker.getTracker().trackView(TAG);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loggedinReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initUi(ViewGroup layoutContainer) {
        header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
        header.initMenu(getString(R.string.settings_account), homeListener);

        login = layoutContainer.findViewById(R.id.settings_account_login);
        logout = layoutContainer.findViewById(R.id.settings_account_logout);
        register = layoutContainer.findViewById(R.id.settings_account_register);

        // Throws ClassCastException unless the host is FragmentActivityMain. The boolean that
        // verifyLoggedIn returns is applied straight away, before its listener fires.
        reflectLoginStatus(((FragmentActivityMain) getActivity())
                .verifyLoggedIn(new FragmentActivityMain.OnIsLoggedInListener() {

                    @Override
                    public void onIsLoggedIn(boolean loggedIn) {
                        reflectLoginStatus(loggedIn);
                    }
                }));
    }

    /**
     * Login and register always share one visibility, and logout always takes the opposite one.
     */
    private void reflectLoginStatus(boolean loggedIn) {
        if (loggedIn) {
            Log.d(TAG, "reflectLoginStatus true");
            login.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
            logout.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "reflectLoginStatus false");
            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
            logout.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a header bar and a WebView that loads one URL, both taken from the arguments that
 * newInstance stores under "header" and "url". onAttach takes the host activity as the header's
 * menu listener, and onCreateView builds the UI and starts loading. The lifecycle methods resume,
 * pause and stop the WebView together with the fragment, and every link opens inside the same
 * WebView.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.views.HeaderBarView;

import java.lang.reflect.InvocationTargetException;

public class FragmentWebview extends Fragment {

    private static String TAG = FragmentWebview.class.getSimpleName();

    private WebView webview;
    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

    public static FragmentWebview newInstance(String title, String url) {
        FragmentWebview myFragment = new FragmentWebview();

        Bundle args = new Bundle();
        // These keys are read again in onStart, initUi and displayHtml; renaming one here needs
        // the same change there.
        args.putString("header", title);
        args.putString("url", url);
        myFragment.setArguments(args);

        return myFragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	// Must run before onCreateView, because initUi hands homeListener to the header; a host
    	// without the interface fails here with ClassCastException.
    	homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        ViewGroup layoutContainer = (ViewGroup)inflater.inflate(R.layout.fragment_webview, container, false);
        
        // initUi must come first, because displayHtml uses the webview field it sets.
        initUi(layoutContainer);

        // load the url
        displayHtml();
        
        return layoutContainer;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// start Google Analytics Tracker
    	EasyTracker.getTracker().trackView(TAG+" - "+getArguments().getString("header"));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The method is looked up by name at runtime and every exception is swallowed, so any
            // failure only skips the resume.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[])null).invoke(webview, (Object[])null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Uses the same lookup as onResume, but catches only the four reflection exceptions
            // listed; any other exception propagates from onPause.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null).invoke(webview, (Object[])null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }

    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// quit any video playing
        webview.stopLoading();
    }
    private void initUi(ViewGroup layoutContainer) {
        header = (HeaderBarView)layoutContainer.findViewById(R.id.headerBar);
        header.initMenu(getArguments().getString("header"), homeListener);

        webview = (WebView)layoutContainer.findViewById(R.id.webview);
        webview.setWebViewClient(new MyWebViewClient());

    }
    
    private void displayHtml() {
        webview.loadUrl(this.getArguments().getString("url"));
    }
    
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The link is loaded into the same view, and returning true marks it handled, so
            // navigation stays in this WebView.
            view.loadUrl(url);
            
            return true;
        }
    }
}

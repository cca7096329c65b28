/*
 * Shows one news entry in a web view under a header with icon and title. The entry comes either as
 * a serialized item in the arguments or is fetched by id through the API controller. onAttach
 * casts the host activity to the header-menu and app-selection listener types, and onCreateView
 * inflates the layout and binds the views. onActivityCreated hands the argument item to showItem,
 * which falls back to loadItem when it is null; loadItem shows a spinner, fetches the item and, if
 * the fragment is still added, calls showItem again with the result. The later lifecycle callbacks
 * pause, resume and stop the web view and report the screen to the analytics tracker.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.FragmentHelper;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.views.AsyncLoadingImageView;
import de.quarevik.app.views.HeaderBarView;

import java.lang.reflect.InvocationTargetException;

public class FragmentNewsApp extends Fragment {

    /**
     * Used both as the log tag and as the prefix of the view name sent to the tracker in onStart.
     */
    private static String TAG = FragmentNewsApp.class.getSimpleName();

    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

    private FragmentList.OnAppSelectedListener appSelectedListener;
    private ViewGroup layoutContainer;

    private WebView webview;
    private View appHeader;
    private AsyncLoadingImageView icon;
    private TextView title;

    /**
     * Set only from the arguments in onActivityCreated, never from loadItem's result. It therefore
     * stays null for a fragment built from an id, and onStart then tracks the id instead of a
     * title.
     */
    private BONewsItem newsItem;

    /**
     * Stores the whole item under "newsItem", so onActivityCreated can show it without a network
     * call.
     */
    public static FragmentNewsApp newInstance(BONewsItem newsItem) {
        FragmentNewsApp myFragment = new FragmentNewsApp();

        Bundle args = new Bundle();
        args.putSerializable("newsItem", newsItem);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Only the id is stored. "newsItem" then reads as null in onActivityCreated, so showItem
     * calls loadItem.
     */
    public static FragmentNewsApp newInstance(String newsId) {
        FragmentNewsApp myFragment = new FragmentNewsApp();

        Bundle args = new Bundle();
        args.putString("newsId", newsId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException at attach time if the host activity does not
        // implement these interfaces.
        homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
        appSelectedListener = (FragmentList.OnAppSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_news_app, container,
                false);
        // The views are bound here, before onActivityCreated runs, so showItem finds every field
        // it writes to already set.
        initUi(layoutContainer);
        return layoutContainer;
    }

    private void initUi(ViewGroup layoutContainer) {
        header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
        // homeListener is already set because onAttach runs before onCreateView.
        header.initMenu(getString(R.string.news_app_details_title), homeListener);

        webview = (WebView) layoutContainer.findViewById(R.id.webview);
        appHeader = layoutContainer.findViewById(R.id.appHeader);
        icon = (AsyncLoadingImageView) layoutContainer.findViewById(R.id.appLogo);
        title = (TextView) layoutContainer.findViewById(R.id.appTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        newsItem = (BONewsItem) getArguments().getSerializable("newsItem");

        // Called with the argument item, which may be null; that null is what routes the fragment
        // to loadItem.
        showItem(newsItem);
    }

    private void showItem(final BONewsItem newsItem) {
        if (newsItem == null) {
            loadItem();
        } else {
            // TARGET_URL_IN_APP loads the target URL into the web view. Every other type renders the
            // message text as HTML.
            if (newsItem.getTargetType() == BONewsItem.TARGET_URL_IN_APP) {
                webview.loadUrl(newsItem.getTargetUrl());
            } else {
                // The base URL and history URL are both null, and the message string becomes the
                // page body, read as UTF-8 HTML.
                webview.loadDataWithBaseURL(null, newsItem.getMessage(), "text/html", "UTF-8", null);
            }

            // The icon and title come from the same item whatever its target type.
            icon.loadImage(newsItem.getIconUrl());
            title.setText(newsItem.getTitle());

            // For TARGET_URL_IN_APP and TARGET_NO_TARGET the caret is hidden with INVISIBLE rather than GONE, so it keeps
            // its space and the header layout does not shift.
            switch (newsItem.getTargetType()) {
                case BONewsItem.TARGET_URL_IN_APP:
                case BONewsItem.TARGET_NO_TARGET:
                    layoutContainer.findViewById(R.id.appLinkCarot).setVisibility(View.INVISIBLE);
                    break;
            }

            // setOnClickListener replaces any earlier listener, so each call to showItem leaves
            // only the latest item wired to the header.
            appHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only TARGET_APP and TARGET_URL react to a tap on the header. Other types ignore it. The
                    // listener uses the item passed to showItem.
                    switch (newsItem.getTargetType()) {
                        case BONewsItem.TARGET_APP:
                            // Passes the target id to the host activity through the listener cast
                            // in onAttach.
                            appSelectedListener.onAppSelected(newsItem.getTargetId());
                            break;
                        case BONewsItem.TARGET_URL:
                            Utils.openUrlInBrowser(getActivity(), newsItem.getTargetUrl());
                            break;
                    }
                }
            });
        }
    }

    private void loadItem() {
        String newsItemId = getArguments().getString("newsId");

        // The spinner stays over the layout until one of the two callbacks below hides it.
        FragmentHelper.showProgressSpinner(layoutContainer);

        APIController.getInstance(getActivity()).getNewsItem(newsItemId,
                new APIController.ApiCallFinishListener() {

                    @Override
                    public void onApiCallFinish(APIController.ApiResponseMessage message) {
                        // Only the first payload element is read, and it is cast to BONewsItem.
                        BONewsItem newsItem = (BONewsItem) message.getPayload().get(0);

                        Log.d(TAG, "loaded news " + newsItem.getTitle());

                        // The spinner is hidden before the isAdded check, so it goes away whether
                        // or not the item is then shown.
                        FragmentHelper.hideProgressSpinner(layoutContainer);

                        // The reply can arrive after the fragment has left its activity, and then
                        // the views are not touched.
                        if (isAdded()) {
                            showItem(newsItem);
                        }
                    }

                    @Override
                    public void onApiCallException(Exception exception) {
                        FragmentHelper.hideProgressSpinner(layoutContainer);

                        Utils.showExceptionOcurred(getActivity(), exception);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view name is TAG, " - " and either the item title or, for an id-only fragment, the
        // id; for example, id "42" gives "FragmentNewsApp - 42".
        EasyTracker.getTracker().trackView(
                TAG
                        + " - "
                        + (newsItem != null ? newsItem.getTitle() : getArguments().getString(
                                "newsId")));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes what onPause paused, invoked the same way
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webview, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause is invoked via reflection; failures are ignored
        try {
            // The null arrays select the no-argument onPause and invoke it on this fragment's web
            // view.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webview, (Object[]) null);
        } catch (ClassNotFoundException cnfe) { } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Halts any page that is still loading once the fragment is no longer visible; the web
        // view itself is kept.
        webview.stopLoading();
    }
}

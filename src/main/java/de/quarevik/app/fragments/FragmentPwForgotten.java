/*
 * Lets the user ask for a new password for an e-mail address. initUi binds the header and fills
 * the e-mail field from the stored login credentials. It also wires both the request button and
 * the keyboard's Go action to requestPw. requestPw rejects an empty address with a toast;
 * otherwise it shows a spinner, disables the inputs and calls the webservice's lostPassword. Each
 * callback returns early once the fragment is no longer added; otherwise it reports the outcome,
 * hides the spinner and re-enables the inputs.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenvenia.util.FragmentHelper;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.api.LoginManager;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.HeaderBarView;

public class FragmentPwForgotten extends Fragment {

    private static String TAG = FragmentPwForgotten.class.getSimpleName();

    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

    private EditText email;
    private Button buttonRequest;

    /**
     * No arguments are set, because everything the screen needs comes from the app singleton and
     * the user's input.
     */
    public static FragmentPwForgotten newInstance() {
        FragmentPwForgotten myFragment = new FragmentPwForgotten();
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

        // The root is kept only locally, so requestPw and its callbacks reach it through
        // getView().
        ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_pwforgotten,
                container, false);
        initUi(layoutContainer);
        return layoutContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getTracker().trackView(TAG);
    }

    private void initUi(ViewGroup layoutContainer) {
        header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
        header.initMenu(getString(R.string.pwforgotten_header), homeListener);

        email = (EditText) layoutContainer.findViewById(R.id.pwforgotten_email);
        buttonRequest = (Button) layoutContainer.findViewById(R.id.pwforgotten_request);

        // Prefills the field with the e-mail from the stored credentials, and the user may change
        // it before sending.
        LoginManager.LoginCredentials creds = QuareVik.getInstance().getLoginCredentials();
        email.setText(creds.getEmail());

        buttonRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestPw();
            }
        });

        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action starts a request and is consumed; any other action returns
                // false, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    requestPw();
                    return true;
                }
                return false;
            }
        });
    }

    private void requestPw() {
        // The raw text is sent as typed, and only an exactly empty string is rejected; for
        // example, "  " passes the check.
        final String mail = email.getText().toString();

        if (mail.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.login_pw_forgotten_noinput),
                    Toast.LENGTH_LONG).show();
        } else {
            Utils.hideSoftKeyboard(getActivity(), email);
            FragmentHelper.showProgressSpinner(getView());

            Utils.hideSoftKeyboard(getActivity(), email);
            FragmentHelper.showProgressSpinner(getView());

            // Both inputs stay disabled until a callback answers, so a second request cannot be
            // started while one is pending.
            email.setEnabled(false);
            buttonRequest.setEnabled(false);

            QuareVik.getInstance().getWebservice().lostPassword(mail, new APIController.ApiCallFinishListener() {

                @Override
                public void onApiCallFinish(APIController.ApiResponseMessage message) {
                    // The response may arrive after the fragment has been detached; then there is
                    // nothing left to show it on.
                    if (!isAdded())
                        return;
                    // The first payload element is read as a BOResult, and its success flag picks
                    // the toast below.
                    BOResult result = (BOResult) message.getPayload().get(0);

                    if (result.isSuccessful()) {
                        Log.d(TAG, "pw requested");
                        Toast.makeText(getActivity(),
                                getString(R.string.login_pw_forgotten_success), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.login_pw_forgotten_failure), Toast.LENGTH_LONG)
                                .show();
                    }

                    // The spinner is hidden and the inputs are re-enabled on every outcome.
                    FragmentHelper.hideProgressSpinner(getView());

                    email.setEnabled(true);
                    buttonRequest.setEnabled(true);
                }

                @Override
                public void onApiCallException(Exception exception) {
                    if (!isAdded())
                        return;
                    // The error is shown first, and then the screen is restored in the same way as
                    // after a normal reply.
                    Utils.showExceptionOcurred(getActivity(), exception);
                    
                    FragmentHelper.hideProgressSpinner(getView());

                    email.setEnabled(true);
                    buttonRequest.setEnabled(true);
                }
            });
        }
    }
}

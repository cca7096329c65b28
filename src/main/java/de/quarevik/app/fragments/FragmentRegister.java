/*
 * Collects an e-mail address, a name and a password typed twice, and registers a new account
 * through the webservice. initUi wires the register button and the Go action of the confirm field
 * to register. register checks that no field is empty and that both passwords match, then hides
 * the keyboard and shows a spinner for register_content. On success the thanks text and an okay
 * button appear, and tapping okay tells the host activity through OnRegisterSuccessfulListener. On
 * failure a toast reports either a used e-mail or a general error, and the content is shown again
 * so the user can retry.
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
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.HeaderBarView;

public class FragmentRegister extends Fragment {

    /**
     * Implemented by the host activity; onRegistered is called only when the user taps okay after
     * a successful registration.
     */
    public interface OnRegisterSuccessfulListener {
        public void onRegistered();
    }

    private static String TAG = FragmentRegister.class.getSimpleName();

    private HeaderBarView header;
    private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
    private OnRegisterSuccessfulListener registeredListener;

    private ViewGroup layoutContainer;

    public static FragmentRegister newInstance() {
        FragmentRegister myFragment = new FragmentRegister();
        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
        // Both casts throw ClassCastException if the host activity does not implement these
        // interfaces.
        registeredListener = (OnRegisterSuccessfulListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Kept in a field because register looks up every input from it each time it runs.
        layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);
        initUi();
        return layoutContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getTracker().trackView(TAG);
    }

    private void initUi() {
        header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
        header.initMenu(getString(R.string.register_header), homeListener);

        // Only the confirm field and the button are bound here; register reads every input afresh
        // from the layout on each call.
        EditText editPwConfirm = (EditText) layoutContainer.findViewById(R.id.register_pw_confirm);
        Button buttonRegister = (Button) layoutContainer.findViewById(R.id.register_send);

        editPwConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    register();
                    return true;
                }
                return false;
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        EditText editMail = (EditText) layoutContainer.findViewById(R.id.register_email);
        EditText editName = (EditText) layoutContainer.findViewById(R.id.register_name);
        EditText editPw = (EditText) layoutContainer.findViewById(R.id.register_pw);
        final EditText editPwConfirm = (EditText) layoutContainer
                .findViewById(R.id.register_pw_confirm);
        final TextView textThanks = (TextView) layoutContainer.findViewById(R.id.register_thanks);
        final Button buttonOkay = (Button) layoutContainer.findViewById(R.id.register_okay);

        String mail = editMail.getText().toString();
        String name = editName.getText().toString();
        String pw = editPw.getText().toString();
        String pwConfirm = editPwConfirm.getText().toString();

        // Fields are compared with the exact empty string, and the checks run in order. For
        // example, pw "abc" with confirm "abd" passes the first check and fails only the match
        // check.
        if (mail.equals("") || name.equals("") || pw.equals("") || pwConfirm.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.register_missing_input),
                    Toast.LENGTH_LONG).show();
        } else if (!pw.equals(pwConfirm)) {
            Toast.makeText(getActivity(), getString(R.string.register_pw_no_match),
                    Toast.LENGTH_LONG).show();
        } else {
            Utils.hideSoftKeyboard(getActivity(), editPwConfirm);
            // The spinner is tied to register_content, which the failure paths restore with
            // showContent.
            FragmentHelper.showProgressSpinner(getView(), R.id.register_content);

            QuareVik.getInstance().getWebservice()
                    .registerUser(mail, name, pw, new APIController.ApiCallFinishListener() {

                        @Override
                        public void onApiCallFinish(APIController.ApiResponseMessage message) {
                            // The response may arrive after the fragment has been detached; then
                            // there is nothing left to show it on.
                            if (!isAdded())
                                return;
                            // The first payload element is read as a BOResult.
                            BOResult result = (BOResult) message.getPayload().get(0);

                            if (result.isSuccessful()) {
                                Log.d(TAG, "registered");

                                // The thanks text and the okay button are shown only if the layout
                                // contains register_thanks; without it, nothing here calls
                                // registeredListener.
                                if (textThanks != null) {
                                    textThanks.setVisibility(View.VISIBLE);
                                    buttonOkay.setVisibility(View.VISIBLE);
                                    buttonOkay.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            registeredListener.onRegistered();
                                        }
                                    });
                                }

                                // Unlike the failure paths, this calls hideProgressSpinner rather
                                // than showContent for register_content.
                                FragmentHelper.hideProgressSpinner(getView());
                            } else {
                                // A used e-mail gets its own message, and any other failure reason
                                // falls back to the general error text.
                                if (result.getReasonIfFailure() == BOResult.FAILURE_REGISTER_MAIL_USED) {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.register_mail_used),
                                            Toast.LENGTH_LONG).show();

                                    // Shows register_content again so the user can change the
                                    // address and retry.
                                    FragmentHelper.showContent(getView(), R.id.register_content);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.exception_general),
                                            Toast.LENGTH_LONG).show();

                                    FragmentHelper.showContent(getView(), R.id.register_content);
                                }
                            }
                        }

                        @Override
                        public void onApiCallException(Exception exception) {
                            if (!isAdded())
                                return;
                            // The error is shown and register_content is restored, so the form can
                            // be sent again.
                            Utils.showExceptionOcurred(getActivity(), exception);
                            FragmentHelper.showContent(getView(), R.id.register_content);
                        }
                    });
        }
    }
}

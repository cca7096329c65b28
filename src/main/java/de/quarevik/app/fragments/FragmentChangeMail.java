/*
 * Screen for sending a new email address for the current account to the web service. Both the
 * request button and the keyboard's Go action call requestChange. It rejects empty input with a
 * toast; otherwise it locks the field and button, shows a progress spinner and sends the address.
 * The callback stores the address locally through QuareVik only when the result reports success.
 * It unlocks the controls on success, on an unsuccessful result and on an exception alike. The
 * host activity must implement the header bar menu listener.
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

public class FragmentChangeMail extends Fragment {

	public static FragmentChangeMail newInstance() {
		FragmentChangeMail myFragment = new FragmentChangeMail();
		return myFragment;
	}

	private static String TAG = FragmentChangeMail.class.getSimpleName();
	private HeaderBarView header;
	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
	private Button buttonRequest;
	private EditText email;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unconditional, so a host activity without the header bar listener fails here
		// with a ClassCastException.
		homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_changemail, container, false);

		initUi(layoutContainer);
		return layoutContainer;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen to analytics under the class name each time the fragment starts.
		EasyTracker.getTracker().trackView(TAG);
	}

	private void initUi(ViewGroup layoutContainer) {
		header = (HeaderBarView) layoutContainer.findViewById(R.id.headerBar);
		header.initMenu(getString(R.string.settings_account_changemail), homeListener);

		email = (EditText) layoutContainer.findViewById(R.id.changemail_newemail);

		buttonRequest = (Button) layoutContainer.findViewById(R.id.changemail_request);
		buttonRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestChange();
			}
		});

		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Go action is consumed; returning false for other actions leaves them to
				// the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					requestChange();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void requestChange() {
		final String mail = email.getText().toString();
		// Only an exactly empty string is rejected; any other text, whitespace included, is sent
		// as typed.
		if (mail.equals("")) {
			Toast.makeText(getActivity(), getString(R.string.login_pw_forgotten_noinput), Toast.LENGTH_LONG).show();
		} else {

			Utils.hideSoftKeyboard(getActivity(), email);
			FragmentHelper.showProgressSpinner(getView());
			Utils.hideSoftKeyboard(getActivity(), email);
			FragmentHelper.showProgressSpinner(getView());
			// With the field and button disabled, a second request cannot start while this one is
			// running.
			email.setEnabled(false);
			buttonRequest.setEnabled(false);

			QuareVik.getInstance().getWebservice().changeEmail(mail, new APIController.ApiCallFinishListener() {

				@Override
				public void onApiCallFinish(APIController.ApiResponseMessage msg) {
					// The first payload entry is read as the BOResult of the call.
					BOResult result = (BOResult) msg.getPayload().get(0);
					if (result.isSuccessful()) {
						Log.d(TAG, "mail changed");
						// The local address changes only after the server reports success, so a
						// failed request leaves the stored address as it was.
						QuareVik.getInstance().changeEmail(mail);
						Toast.makeText(getActivity(), getString(R.string.settings_changemail_success),
								Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(getActivity(), getString(R.string.exception_general), Toast.LENGTH_LONG).show();
					// This runs after both branches above, so the screen is usable again for a
					// retry whatever the result.
					FragmentHelper.hideProgressSpinner(getView());
					email.setEnabled(true);
					buttonRequest.setEnabled(true);
				}

				@Override
				public void onApiCallException(Exception e) {
					Utils.showExceptionOcurred(getActivity(), e);
					FragmentHelper.hideProgressSpinner(getView());
					email.setEnabled(true);
					buttonRequest.setEnabled(true);
				}
			});

		}
	}
}

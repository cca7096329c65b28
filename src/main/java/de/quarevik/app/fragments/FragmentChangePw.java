/*
 * Screen for changing the account password, using the old password, a new one and a confirmation.
 * Both the send button and the keyboard's Send action on the confirmation field call changePw. It
 * reads all three fields and shows a toast when any is empty or when the new and confirmed values
 * differ. Otherwise it shows a spinner over the content area and sends the old and new passwords
 * to the web service. On a successful result the new password is also stored through QuareVik, and
 * in every outcome the content area is shown again.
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

public class FragmentChangePw extends Fragment {

	public static FragmentChangePw newInstance() {
		FragmentChangePw myFragment = new FragmentChangePw();
		return myFragment;
	}

	private static String TAG = FragmentChangePw.class.getSimpleName();
	private HeaderBarView header;
	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;
	private EditText editPwConfirm;
	/**
	 * Root of the inflated layout, kept so that changePw can look up the old and new password
	 * fields on every call.
	 */
	private ViewGroup layoutContainer;
	private Button buttonSend;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unconditional, so the host activity must implement the header bar listener
		// or onAttach throws.
		homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView " + this);
		layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_changepw, container, false);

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
		header.initMenu(getString(R.string.settings_account_changepw), homeListener);

		editPwConfirm = (EditText) layoutContainer.findViewById(R.id.pwchange_pwconfirm);
		buttonSend = (Button) layoutContainer.findViewById(R.id.pwchange_button);

		editPwConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The trigger is the Send action on the last field; other actions return false and
				// keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					changePw();
					handled = true;
				}
				return handled;
			}
		});

		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePw();
			}
		});
	}

	private void changePw() {
		EditText editPwOld = (EditText) layoutContainer.findViewById(R.id.pwchange_pwold);
		EditText editPwNew = (EditText) layoutContainer.findViewById(R.id.pwchange_pwnew);
		final String pwOld = editPwOld.getText().toString();
		final String pwNew = editPwNew.getText().toString();
		final String pwConfirm = editPwConfirm.getText().toString();

		// Empty fields are checked before the match. For example, old "a", new "b", confirm "c"
		// gets the mismatch toast, but an empty old field gets the missing-input toast whatever
		// the other two hold.
		if (pwOld.equals("") || pwNew.equals("") || pwConfirm.equals("")) {
			Toast.makeText(getActivity(), getString(R.string.settings_changepw_missing_input), Toast.LENGTH_LONG)
					.show();
		} else if (!pwNew.equals(pwConfirm)) {
			Toast.makeText(getActivity(), getString(R.string.register_pw_no_match), Toast.LENGTH_LONG).show();
		} else {
			Utils.hideSoftKeyboard(getActivity(), editPwConfirm);
			// The spinner is tied to the pwchange_content area; both callbacks switch it back with
			// showContent on the same id.
			FragmentHelper.showProgressSpinner(getView(), R.id.pwchange_content);

			QuareVik.getInstance().getWebservice().changePassword(pwOld, pwNew, new APIController.ApiCallFinishListener() {

				@Override
				public void onApiCallFinish(APIController.ApiResponseMessage msg) {
					BOResult result = (BOResult) msg.getPayload().get(0);
					if (result.isSuccessful()) {
						Log.d(TAG, "changed pw");
						// The new password is stored locally only after the server accepts the
						// change; pwNew is final so this callback can read it.
						QuareVik.getInstance().changePw(pwNew);
						Toast.makeText(getActivity(), getString(R.string.settings_changepw_success), Toast.LENGTH_LONG)
								.show();
					} else
						Toast.makeText(getActivity(), getString(R.string.exception_general), Toast.LENGTH_LONG).show();
					// Runs for both success and an unsuccessful result, so the form becomes usable
					// again either way.
					FragmentHelper.showContent(getView(), R.id.pwchange_content);
				}

				@Override
				public void onApiCallException(Exception e) {
					Utils.showExceptionOcurred(getActivity(), e);
					FragmentHelper.showContent(getView(), R.id.pwchange_content);
				}
			});
		}
	}

}

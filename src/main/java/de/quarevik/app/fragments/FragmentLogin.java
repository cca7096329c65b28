/*
 * Shows a login screen with three ways to sign in: email and password sent through the app's
 * webservice, a Facebook LoginButton, and a Google account button. Each path shows a progress
 * spinner over the fragment's view. Results come back through ApiCallFinishListener callbacks,
 * which hide the spinner, check isAdded before using the activity or resources, and on success
 * call the host's onLoggedIn. The Facebook and Google paths share socialListener. The Google path
 * first checks Play services, then passes this fragment to LoginManager as the
 * GoogleAccountDialogListener, whose callbacks set the account, open settings or show an account
 * picker.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenvenia.util.FontUtils;
import com.fenvenia.util.FragmentHelper;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController.ApiCallFinishListener;
import de.quarevik.app.api.APIController.ApiResponseMessage;
import de.quarevik.app.api.LoginManager;
import de.quarevik.app.api.LoginManager.LoginCredentials;
import de.quarevik.app.api.PlayServicesUpdateDialogFragment;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.HeaderBarView;

import java.util.Arrays;

public class FragmentLogin extends Fragment implements AccountDialogFragment.GoogleAccountDialogListener {

	public static FragmentLogin newInstance() {
		FragmentLogin myFragment = new FragmentLogin();

		return myFragment;
	}

	private static String TAG = FragmentLogin.class.getSimpleName();;

	private LoginButton facebookLoginButton;
	private TextView fb;
	private HeaderBarView header;
	private OnLoginSubButtonClickedListener loginSubsListener;
	private HeaderBarView.OnHeaderBarMenuButtonClickedListener homeListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both listener interfaces, otherwise these casts throw
		// ClassCastException when the fragment is attached.
		homeListener = (HeaderBarView.OnHeaderBarMenuButtonClickedListener) activity;
		loginSubsListener = (OnLoginSubButtonClickedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		ViewGroup layoutContainer = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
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
		header.initMenu(getString(R.string.login_header), homeListener);
		final EditText editUser = (EditText) layoutContainer.findViewById(R.id.login_user);
		final EditText editPass = (EditText) layoutContainer.findViewById(R.id.login_pass);
		LoginButton loginFacebook = (LoginButton) layoutContainer.findViewById(R.id.loginFacebookButton);
		View loginGoogle = (View) layoutContainer.findViewById(R.id.loginGoogleButton);
		loginFacebook.setTypeface(FontUtils.getTypeface("RobotoBold.ttf"));
		((TextView) layoutContainer.findViewById(R.id.loginGoogleText)).setTypeface(FontUtils.getTypeface("RobotoBold.ttf"));

		loginFacebook.setBackgroundResource(de.quarevik.app.R.drawable.ic_facebook_login);
		loginFacebook.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		loginFacebook.setCompoundDrawablePadding(0);
		loginFacebook.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		loginFacebook.setPadding(Utils.d2p(getActivity(), 60), 0, 0, 0);
		// Asks Facebook for the email read permission in addition to the defaults.
		loginFacebook.setReadPermissions(Arrays.asList("email"));
		// Runs on every Facebook session state change. A session holding an access token starts
		// the shared social login; any other state, including a null session, shows the
		// missing-input toast.
		loginFacebook.setSessionStatusCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "call state: " + state.name() + " token: " + (session != null && session.getAccessToken() != null ? "present" : "null"));

				if (session != null && session.getAccessToken() != null) {
					FragmentHelper.showProgressSpinner(FragmentLogin.this.getView());
					LoginManager.loginWithExistingCredentials(socialListener);
				} else {
					Toast.makeText(getActivity(), getString(R.string.login_missing_input), Toast.LENGTH_LONG).show();
				}
			}
		});

		loginGoogle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// If Play services are not available, checkPlayServices has already shown a dialog
				// or message, and nothing else happens here.
				if (checkPlayServices()) {
					FragmentHelper.showProgressSpinner(FragmentLogin.this.getView());
					// This fragment is passed as the GoogleAccountDialogListener, so the account
					// flow continues in onGoogleAccountSet, onShowGoogleAccountDialog or
					// onGoToGoogleAccountSettings below.
					LoginManager.verifyGoogleAccount(getActivity(), FragmentLogin.this);
				}
			}
		});
		Button loginButton = (Button) layoutContainer.findViewById(R.id.login_login);
		View register = layoutContainer.findViewById(R.id.registerLayout);
		View pwforgotten = layoutContainer.findViewById(R.id.pwforgottenLayout);

		// get login credentials
		final LoginCredentials creds = QuareVik.getInstance().getLoginCredentials();
		// Prefills both fields from the stored credentials, so a returning user only has to press
		// login.
		editUser.setText(creds.getEmail());
		editPass.setText(creds.getPw());

		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String user = editUser.getText().toString();
				final String pass = editPass.getText().toString();

				// Only exactly empty strings are rejected; a single space in either field passes
				// this check and is sent to the server as typed.
				if (user.equals("") || pass.equals("")) {
					Toast.makeText(getActivity(), getString(R.string.login_missing_input), Toast.LENGTH_LONG).show();
				} else {
					// store email already
					QuareVik.getInstance().storeEmailCredentials(user, null);
					FragmentHelper.showProgressSpinner(FragmentLogin.this.getView());
					Utils.hideSoftKeyboard(getActivity(), editPass);
					// The email alone was stored before the call, and the password is stored
					// together with it only once the server reports success.
					QuareVik.getInstance().getWebservice().loginWithEmail(user, pass, new ApiCallFinishListener() {
						@Override
						public void onApiCallException(Exception ex) {
							// As below, the fragment may have been detached by then.
							if (!FragmentLogin.this.isAdded())
								return;
							Utils.showExceptionOcurred(getActivity(), ex);
							FragmentHelper.hideProgressSpinner(FragmentLogin.this.getView());
						}

						@Override
						public void onApiCallFinish(ApiResponseMessage msg) {
							// The first payload element is read as the BOResult that decides
							// success or failure.
							BOResult result = (BOResult) msg.getPayload().get(0);
							if (result.isSuccessful()) {
								// store credentials
								QuareVik.getInstance().storeEmailCredentials(user, pass);

								// Credentials are stored even if the fragment has since been
								// detached, but getString and the host callback need an attached
								// fragment, so they are guarded.
								if (FragmentLogin.this.isAdded()) {
									Utils.showMessage(getString(R.string.login_successful));
									loginSubsListener.onLoggedIn();
								}

							} else if (FragmentLogin.this.isAdded())
								Toast.makeText(getActivity(), FragmentLogin.this.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
							// Runs on both success and failure, so the spinner shown before the
							// call is removed either way.
							FragmentHelper.hideProgressSpinner(FragmentLogin.this.getView());
						}
					});
				}

			}
		});
		register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginSubsListener.onRegisterClicked();
			}
		});
		pwforgotten.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginSubsListener.onPwForgottenClicked();
			}
		});
	}

	/**
	 * Returns true only when Play services report SUCCESS; any other status is shown to the user
	 * before returning false.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// Both error branches return false, so on an error the Google click handler shows no spinner
		// and starts no account verification.
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Utils.showMessage(GooglePlayServicesUtil.getErrorString(status));
			}
			return false;
		}
		return true;
	}

	/**
	 * Request code of the Play services recovery dialog, matched in onActivityResult.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	/**
	 * Shows the Play services error dialog for the given status, tagged with
	 * REQUEST_CODE_RECOVER_PLAY_SERVICES so the result can be matched.
	 */
	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, getActivity(), REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Play services recovery code is handled here, and a cancel there gives a short
		// toast; all other request codes go to the superclass.
		switch (requestCode) {
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shared by the Facebook callback and onGoogleAccountSet, and passed to
	 * LoginManager.loginWithExistingCredentials so the login outcome arrives here. Unlike the
	 * email path, it stores no credentials itself.
	 */
	private final ApiCallFinishListener socialListener = new ApiCallFinishListener() {
		@Override
		public void onApiCallException(Exception e) {
			if (!FragmentLogin.this.isAdded())
				return;
			// A Play services availability exception carries a recovery Intent, and its data
			// string is given to an update dialog shown in the child fragment manager under the
			// tag updatePlay; any other exception uses the generic error display.
			if (e instanceof GooglePlayServicesAvailabilityException) {
				Intent recover = ((GooglePlayServicesAvailabilityException) e).getIntent();
				PlayServicesUpdateDialogFragment.newInstance(recover.getDataString()).show(getChildFragmentManager(), "updatePlay");
				Log.d(TAG, "recover " + recover.getDataString());
			} else
				Utils.showExceptionOcurred(getActivity(), e);
			FragmentHelper.hideProgressSpinner(FragmentLogin.this.getView());
		}

		@Override
		public void onApiCallFinish(ApiResponseMessage msg) {
			BOResult result = (BOResult) msg.getPayload().get(0);
			if (result.isSuccessful()) {
				if (FragmentLogin.this.isAdded()) {
					Utils.showMessage(getString(R.string.login_successful));
					loginSubsListener.onLoggedIn();
				}
			} else if (FragmentLogin.this.isAdded())
				Toast.makeText(getActivity(), FragmentLogin.this.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
			FragmentHelper.hideProgressSpinner(FragmentLogin.this.getView());
		}
	};

	@Override
	public void onGoogleAccountSet() {
		// Called once a Google account has been chosen; it starts the same login as the Facebook
		// path, with its outcome reported to socialListener.
		LoginManager.loginWithExistingCredentials(socialListener);
	}

	@Override
	public void onGoToGoogleAccountSettings() {
		// Tries the sync settings screen first and returns if it starts. If starting it throws,
		// the general settings screen is tried, and a failure there is silently ignored.
		try {
			getActivity().startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
			return;
		} catch (Exception e) {
		}
		try {
			getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
		} catch (Exception e) {
		}
	}

	@Override
	public void onShowGoogleAccountDialog(String[] accounts) {
		// The dialog gets this fragment as its target, with request code 0, and is shown through
		// the child fragment manager under the tag dialog.
		AccountDialogFragment newFragment = AccountDialogFragment.newInstance(accounts);
		newFragment.setTargetFragment(this, 0);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		newFragment.show(fragmentTransaction, "dialog");
	}

	/**
	 * Callbacks the host activity receives from this screen: the register and password-forgotten
	 * rows call the first two, and every successful login calls onLoggedIn.
	 */
	public interface OnLoginSubButtonClickedListener {
		public void onRegisterClicked();

		public void onPwForgottenClicked();

		public void onAccountAdvantagesClicked();

		public void onLoggedIn();
	}

}

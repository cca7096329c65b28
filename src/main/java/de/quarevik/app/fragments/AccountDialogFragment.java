/*
 * Shows a dialog that cannot be cancelled, in which the user picks one of the account names passed
 * in, or is sent to account settings when there are none. newInstance stores the names in the
 * arguments. onAttach takes the listener from the host activity, or else from the target fragment.
 * onCreateDialog reads the names back and builds either a message with one button or a pick list.
 * A pick stores the chosen name through QuareVik and then tells the listener.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.quarevik.app.R;
import de.quarevik.app.main.QuareVik;

public class AccountDialogFragment extends DialogFragment {

	/**
	 * Set in onAttach, which throws if no listener is found, so the click handlers use it without
	 * a null check.
	 */
	GoogleAccountDialogListener mListener;

	public static AccountDialogFragment newInstance(String[] accounts) {
		AccountDialogFragment myFragment = new AccountDialogFragment();

		Bundle args = new Bundle();
		args.putStringArray("accounts", accounts);
		myFragment.setArguments(args);
		// With cancelling turned off, back press and outside touches do not close the dialog, so
		// the user has to pick an account or press OK.
		myFragment.setCancelable(false);

		return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When both the activity and the target fragment implement the listener, the activity
		// wins.
		if (activity instanceof GoogleAccountDialogListener) {
			mListener = (GoogleAccountDialogListener) activity;
		} else if (getTargetFragment() != null && getTargetFragment() instanceof GoogleAccountDialogListener) {
			mListener = (GoogleAccountDialogListener) getTargetFragment();
		}

		if (mListener == null)
			throw new RuntimeException("Need to set GoogleAccountDialogListener in Activity or TargetFragment");

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final String[] accounts = getArguments().getStringArray("accounts");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// With no names there is nothing to choose, so the only button asks the listener to open
		// account settings.
		if (accounts.length == 0) {
			builder.setMessage(R.string.account_dialog_no_accounts).setPositiveButton(R.string.account_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mListener.onGoToGoogleAccountSettings();
						}
					});
		} else {
			builder.setTitle(R.string.account_dialog_title);
			builder.setItems(getArguments().getStringArray("accounts"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					QuareVik.getInstance().storeGoogleAccount(accounts[which]);
					mListener.onGoogleAccountSet();
				}
			});

		}
		return builder.create();
	}

	public interface GoogleAccountDialogListener {
		public void onGoToGoogleAccountSettings();

		public void onGoogleAccountSet();

		public void onShowGoogleAccountDialog(String[] accounts);
	}
}

/*
 * Shows a non-cancelable alert asking the user to update Play Services. Its single button opens
 * the store entry whose uri was given to newInstance, then closes the dialog.
 */
package de.quarevik.app.api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenvenia.util.Utils;

import de.quarevik.app.R;

public class PlayServicesUpdateDialogFragment extends DialogFragment {
	
	public static interface UpdateDialogListener {
		public void onUpdateSelected();
	}
	
	UpdateDialogListener mListener;
	
	/**
	 * The uri is stored in the fragment arguments under "upateUri", so it survives re-creation of
	 * the fragment. onClick must read it back with that exact key.
	 */
	public static PlayServicesUpdateDialogFragment newInstance(String uri) {
		PlayServicesUpdateDialogFragment myFragment = new PlayServicesUpdateDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("upateUri", uri);
		myFragment.setArguments(args);
        // Being non-cancelable blocks the back button and outside touches, so the positive button
        // is the only way to close the dialog.
        myFragment.setCancelable(false);
		
        return myFragment;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.play_services_update_dialog)
	           .setPositiveButton(R.string.play_services_update_dialog_ok, new DialogInterface.OnClickListener() {
	               @Override
	               @SuppressLint("NewApi")
	               public void onClick(DialogInterface dialog, int id) {
	            	   // getActivity() is resolved at click time, so the activity that hosts the
	            	   // fragment at that moment opens the store.
	            	   Utils.openAnyAppInGooglePlay(getActivity(), getArguments().getString("upateUri"));
	            	   
	            	   dialog.dismiss();
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
}

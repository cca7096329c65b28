/*
 * Base activity that swaps fragments into a container, with optional animation and back-stack
 * entries, adds view-less fragments, removes fragments by tag and shows dialogs. fragmentManager
 * is set in onCreate, so every helper must be called after it. All transactions commit with
 * commitAllowingStateLoss, so they go through even after state is saved but may be lost on
 * restore. Dialogs get sequential tags "dialog1", "dialog2" and so on, which closeDialogs walks
 * back down to dismiss them.
 */
package de.quarevik.app.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fenvenia.util.Log;

import de.quarevik.app.R;

public abstract class BaseFragmentActivity extends FragmentActivity {
	
	private static final String TAG = BaseFragmentActivity.class.getSimpleName();
	
	/**
	 * Animation codes for showFragment; any unknown value is treated like ANIMATION_NONE.
	 */
	public static final int ANIMATION_NONE = 0;
	public static final int ANIMATION_BOTTOM_UP = 1;
	public static final int ANIMATION_RIGHT_LEFT = 2;
	public static final int ANIMATION_FADE_IN = 3;
	public static final int ANIMATION_LEFT_RIGHT = 4;
	
	// IDs of fragment containers in the layouts.
	protected static final int CONTAINER_MAIN = R.id.fragmentsContainerMain;

	protected FragmentManager fragmentManager;
	/**
	 * Counter behind the dialog tags: showDialogFragment pre-increments it, so the first tag is
	 * "dialog1"; closeDialogs resets it to 0.
	 */
	int dialogId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (fragmentManager == null) {
			fragmentManager = getSupportFragmentManager();
		}
	}
	
	/**
	 * Default: no animation, and the transaction goes on the back stack.
	 */
	protected int showFragment(int container, Fragment fragment) {
		return this.showFragment(container, fragment, BaseFragmentActivity.ANIMATION_NONE, true);
	}
	
	protected int showFragment(int container, Fragment fragment, boolean storeInBackstack) {
		return this.showFragment(container, fragment, BaseFragmentActivity.ANIMATION_NONE, storeInBackstack);
	}
	
	/**
	 * Returns the commit's back-stack identifier, or a negative number when it was not added to
	 * the back stack; the fragment is tagged with its simple class name, so two fragments of one
	 * class share a tag.
	 */
	private int showFragment(int container, Fragment fragment, int animation, boolean storeInBackstack) {
		
		final FragmentTransaction ft = this.fragmentManager.beginTransaction();
		
		switch (animation) {
			case ANIMATION_BOTTOM_UP:
				// Arguments are enter, exit, pop-enter and pop-exit: the fragment slides up on
				// entry and slides down when popped, while 0 leaves the other two unanimated.
				ft.setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down);
				ft.replace(container, fragment, fragment.getClass().getSimpleName());
				break;
			case ANIMATION_RIGHT_LEFT:
				// The two-argument form animates only the forward change, not a back-stack pop.
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				ft.replace(container, fragment, fragment.getClass().getSimpleName());
				break;
			case ANIMATION_FADE_IN:
				ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
				ft.replace(container, fragment, fragment.getClass().getSimpleName());
				break;
			case ANIMATION_LEFT_RIGHT:
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				ft.replace(container, fragment, fragment.getClass().getSimpleName());
				break;
			case ANIMATION_NONE:
			default:
				// No custom animation, only the standard open transition.
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.replace(container, fragment, fragment.getClass().getSimpleName());
				break;
		}
		
		if (storeInBackstack) {
			ft.addToBackStack(fragment.getClass().getSimpleName());
		}

		return ft.commitAllowingStateLoss();
	}
	
	/**
	 * Added without a container, so the fragment has no view; the tag is what removeFragment later
	 * looks it up by.
	 */
	protected void initNonUiFragment(Fragment fragment, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(fragment, tag);
		ft.commitAllowingStateLoss();
	}
	
	protected void removeFragment(String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// An unknown tag does nothing.
		if (fragment != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
	}
	
	public void showDialogFragment(DialogFragment fragment) {
        final FragmentTransaction ft = this.fragmentManager.beginTransaction();
        // For example the third dialog shown since the last reset gets the tag "dialog3".
        fragment.show(ft, "dialog" + (++dialogId));
	}
	
	public void resetActivity() {
		int countBefore = fragmentManager.getBackStackEntryCount();
		// Pop every entry off the back stack
		while(fragmentManager.popBackStackImmediate()){
			
		}
		
		int countAfter = fragmentManager.getBackStackEntryCount();
		Log.d(TAG, "Popped to Page: trueCount before/after: " + countBefore + "/" + countAfter);
	}
	
	private boolean closeDialogs() {
		boolean foundAtLeastOneDialog = false;
		// Walks from the newest tag down to "dialog1", skipping tags whose dialogs are already
		// gone; with dialogId 3 it checks dialog3, dialog2 and then dialog1.
		for (int i = this.dialogId; i > 0; i--) {
			DialogFragment currentDialog = (DialogFragment) this.fragmentManager.findFragmentByTag("dialog" + i);
			if (currentDialog != null) {
				foundAtLeastOneDialog = true;
				currentDialog.dismiss();
			}
		}
		
		// The next dialog is tagged "dialog1" again.
		this.dialogId = 0;
		
		return foundAtLeastOneDialog;
	}
}

/*
 * Shows the startup screen while two server calls run side by side: checkLogin validates stored
 * credentials, and registerLaunch fetches launch data and starts push setup. Each callback sets a
 * volatile flag. onResume starts a waiting thread that sleeps for the minimum delay, then polls
 * every 150 ms until both loginChecked and launchRegistered are true. It then passes loggedIn to
 * the host activity on the UI thread. onPause sets isCancel, so a waiting thread that finishes
 * after the screen has left does not report.
 */
package de.quarevik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.fenvenia.util.CustomException;
import com.fenvenia.util.Log;

import de.quarevik.app.api.APIController;
import de.quarevik.app.api.LoginManager;
import de.quarevik.app.api.PlayServicesUpdateDialogFragment;
import de.quarevik.app.bo.BOLaunchResponse;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.main.Configuration;

/**
 * Splash screen that checks the login status and registers the application
 *
 */
public class FragmentStartup extends Fragment {
    
    private static final String TAG = FragmentStartup.class.getSimpleName();

    private OnStartupFinishedListener startupListener;
    /**
     * Set in onPause and cleared in onResume; volatile so the waiting thread sees the change
     * without locking.
     */
    private volatile boolean isCancel = false;
    // the waiting thread of the latest resume; an older one finishes nothing
    private volatile Thread startupThread;
    
    // startup state flags, set on the main thread and read by the waiting thread
    volatile boolean loginChecked = false;
    /**
     * Only a successful login response sets this true, so a failed, errored or skipped check
     * reports false.
     */
    volatile boolean loggedIn = false;
    volatile boolean pushChecked=false;
    volatile boolean launchRegistered = false;
    
    // number of registration tries
    private int registerTries = 0;
 
    public static FragmentStartup newInstance() {
    	FragmentStartup myFragment = new FragmentStartup();
        
        return myFragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	
    	// The cast throws ClassCastException when the activity does not implement
    	// OnStartupFinishedListener, so a wrong host fails at attach time rather than when startup
    	// ends.
    	startupListener = (OnStartupFinishedListener)activity;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// start Google Analytics Tracker
    	EasyTracker.getTracker().trackView(TAG);
    	
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	Log.d(TAG, "onResume");
    	
    	// Cleared before the calls start, so a pause followed by a resume can finish startup
    	// again.
    	isCancel = false;
    	
    	// docking process
    	checkLogin();
    	registerLaunch();
    	
    	// only change screen if docking is completed and a minimum screen display time has elapsed
    	startupThread = new Thread(new Runnable(){
    		public void run(){
    			try {
    				// wait for timeout  and registration finished
    				Thread.sleep(Configuration.STARTUP_MIN_DELAY);
    				
    				// The loop ends only when both flags are true and has no upper bound on its
    				// wait; the flags are volatile, so writes from the callbacks become visible
    				// here.
    				while (!loginChecked || !launchRegistered)
    					Thread.sleep(150);

    				
    			} catch (InterruptedException e) {
    				// could not wait for min delay
				}

    			// isCancel stops reporting after onPause, and the identity check silences a thread
    			// from an earlier resume once a newer one has been started. isAdded skips the call
    			// when the fragment is no longer attached. An interrupted sleep also lands here,
    			// skipping the rest of the wait.
    			if (!isCancel && startupThread == Thread.currentThread() && isAdded()) {
    				// The posted runnable runs after the waiting thread has passed its checks, and
    				// isCancel is not tested again on the UI thread.
    				getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// start MainScreen
							startupListener.onStartupFinished(loggedIn);
						}
    				});
    			}
    		}
    	});
    	startupThread.start();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	
    	isCancel = true;
    }
    
    /**
     * Registers the device asynchronously in the push infrastructure.
     * This method should be used if the push registration expired or no token is available. 
     */
    private void initPushRegistration() {
        // register at google push service
        GCMRegistrar.checkDevice(getActivity());
        GCMRegistrar.checkManifest(getActivity());
        
        // A new registration is requested only when the stored registration id is empty; otherwise
        // the existing id is kept and only logged.
        if (GCMRegistrar.getRegistrationId(getActivity()).equals("")) {
            GCMRegistrar.register(getActivity(), Configuration.GCM_SENDER_ID);
        } else {
            Log.v(TAG, "Already registered");
        }
    }
    
    /**
     * Checks if existing login credentials are valid. 
     */
    private void checkLogin() {
    	
    	// only do the check if a logged in state is stored
        if (QuareVik.getInstance().hasLoginCredentials()) {
         
        	Log.d(TAG, "login at server");
        	 
            // Every outcome sets loginChecked except a Play services availability error, which
            // shows the update dialog and leaves loginChecked false, so the waiting thread keeps
            // polling.
            LoginManager.loginWithExistingCredentials(new APIController.ApiCallFinishListener(){
                @Override
                public void onApiCallFinish(APIController.ApiResponseMessage apiMessage) {
                    // Only the first payload item is read, as a BOResult; an unsuccessful result
                    // still counts as a finished check, with loggedIn left false.
                    BOResult result = (BOResult)apiMessage.getPayload().get(0);
                    
                    if (result.isSuccessful()){
                    	Log.d(TAG, "logged in at server");
                    	loggedIn = true;
                    	loginChecked = true;
                    } else {
                    	loginChecked = true;
                    }
                }

                @Override
                public void onApiCallException(Exception e) {
                    
                	if (e instanceof GooglePlayServicesAvailabilityException) {
                    	GooglePlayServicesAvailabilityException playEx = (GooglePlayServicesAvailabilityException)e;
                    	
                    	Intent recoverIntent = playEx.getIntent();
                    	
                    	// The dialog gets the recovery intent's data string and is attached
                    	// through the child fragment manager, so it belongs to this fragment.
                    	PlayServicesUpdateDialogFragment.newInstance(recoverIntent.getDataString()).show(getChildFragmentManager(), "updatePlay");
                    	
                    	Log.d(TAG, "recover "+recoverIntent.getDataString());
                    } else {
                    	Log.d(TAG, "login exception ");
                    	loginChecked = true;
                    }
                }
            });
        } else {
        	Log.d(TAG, "No login creds");
        	// Without stored credentials no request is sent, and the check counts as done at once
        	// with loggedIn false.
        	loginChecked = true;
        }
    }

    /**
     * Check launch validity and mark the launch as registered.
     * Starts the push registration process if necessary.
     */
    private void registerLaunch() {
        // onApiCallException may call this method again, which sends a new request with a fresh
        // listener.
        QuareVik.getInstance().getWebservice().registerLaunch(new APIController.ApiCallFinishListener() {

            @Override
            public void onApiCallFinish(APIController.ApiResponseMessage apiMessage) {
                BOLaunchResponse launchResponse = (BOLaunchResponse)apiMessage.getPayload().get(0);
                // The counts and ad id are stored and broadcast before the isAdded check, so they
                // are kept even when the fragment has already gone.
                QuareVik.getInstance().storeNewsCount(launchResponse.getUnreadNewsCount());
                QuareVik.getInstance().storeAlertCount(launchResponse.getUnreadAlarmsCount());
                QuareVik.getInstance().storeAdWhirlId(launchResponse.getAdWhirlId());
                // the menu shows the new counts
                LocalBroadcastManager.getInstance(QuareVik.getInstance()).sendBroadcast(new Intent(QuareVik.INTENT_ALERT_COUNT));
                
                // Push setup needs getActivity, so it is skipped once the fragment is detached,
                // and launchRegistered then stays unset.
                if (!isAdded())
                	// is not needed anymore
                	return;
                
                // if push registration is not available
                if (!GCMRegistrar.isRegistered(getActivity())) {
                	// start registration
                	initPushRegistration();
                } else if (!GCMRegistrar.isRegisteredOnServer(getActivity())) {
                	// register existing push token
                	registerPushToken();
                }
                
                // launch registration done
                launchRegistered = true;
            }

            @Override
            public void onApiCallException(Exception e) {
            	
            	Log.d(TAG, "register exception "+registerTries+"1");
            	
                // try 2 times if no timeout happens
                if (++registerTries <= 1 && !(e instanceof CustomException.ApiNoTimeoutException)) {
                    registerLaunch();
                } else {
                    // give up and continue the startup
                	launchRegistered = true;
                }
            }
        });
    }

    /**
     * Register the existing push token to the quarevik backend server.
     */
    private void registerPushToken() {
        // register existing push token
        QuareVik.getInstance().getWebservice().updatePushToken(GCMRegistrar.getRegistrationId(getActivity()), new APIController.ApiCallFinishListener() {

            @Override
            public void onApiCallFinish(APIController.ApiResponseMessage apiMessage) {
                // Only a successful result marks the token as known to the server, so otherwise
                // registerLaunch sends it again at the next launch.
                BOResult result = (BOResult)apiMessage.getPayload().get(0);
                
                if (result.isSuccessful()) {
                        
                    // An error from setRegisteredOnServer is logged and dropped so it does not
                    // escape the callback.
                    try {
                        GCMRegistrar.setRegisteredOnServer(getActivity(), true);
                    } catch (Exception e) {
                        Log.w(TAG, "Couldn't GCMRegistrar.setRegisteredOnServer");
                    }
                }
            }

            @Override
            public void onApiCallException(Exception e) {
            }
            
        });
    }

    /**
     * Implemented by the host activity; receives whether the stored credentials were accepted by
     * the server.
     */
    public static interface OnStartupFinishedListener {
    	public void onStartupFinished(boolean loggedIn);
    }
}

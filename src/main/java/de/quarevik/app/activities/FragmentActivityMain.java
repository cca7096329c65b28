/*
 * Runs the app's single main screen: a horizontal scroller holds a menu fragment on the left and a
 * screen-wide content container on the right, and scrolling to the menu width hides the menu.
 * Callbacks from the menu, list, login, register and news fragments each build a fragment and pass
 * it to showFragment on the main container, which first closes the menu. Login state rests on
 * lastLoginCheckTimestamp: verifyLoggedIn trusts it until the session timeout has passed, then
 * asks the server through loginAtServer, whose outcome goes through setAndBroadcastLoggedIn or
 * setAndBroadcastLoggedOut, which update the timestamp and send a local broadcast. On a fresh
 * start a headless startup fragment runs behind the splash view; onStartupFinished removes it,
 * fades the splash and opens whatever the launching intent asks for. Facebook session changes,
 * delivered through UiLifecycleHelper, start a server login or a logout.
 */
package de.quarevik.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adeven.adjustio.AdjustIo;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.fenvenia.util.Log;
import com.fenvenia.util.Utils;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.api.LoginManager;
import de.quarevik.app.api.PlayServicesUpdateDialogFragment;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.bo.BOResult;
import de.quarevik.app.fragments.FragmentAppDetails;
import de.quarevik.app.fragments.FragmentChangeMail;
import de.quarevik.app.fragments.FragmentChangePw;
import de.quarevik.app.fragments.FragmentDeveloperDetails;
import de.quarevik.app.fragments.FragmentFilterDialog;
import de.quarevik.app.fragments.FragmentGallery;
import de.quarevik.app.fragments.FragmentList;
import de.quarevik.app.fragments.FragmentListAlertHistory;
import de.quarevik.app.fragments.FragmentListAlertsSet;
import de.quarevik.app.fragments.FragmentListApps;
import de.quarevik.app.fragments.FragmentListCommunityCharts;
import de.quarevik.app.fragments.FragmentListDeveloperAlertsSet;
import de.quarevik.app.fragments.FragmentListDeveloperCharts;
import de.quarevik.app.fragments.FragmentListNews;
import de.quarevik.app.fragments.FragmentListSearchResults;
import de.quarevik.app.fragments.FragmentListTopCharts;
import de.quarevik.app.fragments.FragmentLogin;
import de.quarevik.app.fragments.FragmentMenu;
import de.quarevik.app.fragments.FragmentMyQuareVik;
import de.quarevik.app.fragments.FragmentNewsApp;
import de.quarevik.app.fragments.FragmentPwForgotten;
import de.quarevik.app.fragments.FragmentRegister;
import de.quarevik.app.fragments.FragmentSettings;
import de.quarevik.app.fragments.FragmentSettingsAccount;
import de.quarevik.app.fragments.FragmentStartup;
import de.quarevik.app.fragments.FragmentWebview;
import de.quarevik.app.main.Configuration;
import de.quarevik.app.main.QuareVik;
import de.quarevik.app.views.HeaderBarView;
import de.quarevik.app.views.HorizontalScrollViewNoFling;
import de.quarevik.app.views.MenuItemView;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Main activity hosting the sliding menu and the content fragments.
 * 
 */
public class FragmentActivityMain extends BaseFragmentActivity implements
		FragmentStartup.OnStartupFinishedListener, HeaderBarView.OnHeaderBarMenuButtonClickedListener,
		FragmentMenu.OnLoginRequiredListener, FragmentMenu.OnMenuItemSelectedListener,
		FragmentList.OnAppSelectedListener, FragmentLogin.OnLoginSubButtonClickedListener,
		FragmentAppDetails.OnAppSubdetailSelectedListener, FragmentMenu.OnSearchListener,
		FragmentRegister.OnRegisterSuccessfulListener, FragmentList.OnDeveloperSelectedListener,
		FragmentList.OnShowFiltersListener, FragmentListNews.OnNewsSelectedListener {
	
	private static final String PLAY_APP_MOBILE_URL_PREFIX = "market://details?id=";
	private static final String PLAY_APP_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

	/**
	 * Argument whether the user is logged in.
	 */
	public static final String ARG_LOGGED_IN = "arg_logged_in";
	
	public static final String EXTRA_FROM_SPLASH = "extraFromSplash";
	/**
	 * Holds one of the three int codes below; when it is missing, openFurtherFragmentsIfRequired
	 * falls back to EXTRA_OPEN_DASHBOARD, which matches no case there and so opens nothing extra.
	 */
	public static final String EXTRA_OPEN_FRAGMENT = "extraOpenPush";
	public static final int EXTRA_OPEN_DASHBOARD = 1;
	public static final int EXTRA_OPEN_ALERTS = 2;
	public static final int EXTRA_OPEN_NEWS_LIST = 3;
	public static final String EXTRA_NEWS_ID = "extra_news_id";
	public static final String EXTRA_NEWS_COUNT = "newsCount";
	public static final String EXTRA_ALERT_COUNT = "alarmsCount";
	
	/**
	 * Time in ms of the first back press on an empty back stack; 0 means no exit is pending, and
	 * it is reset whenever back closes the menu or is handled.
	 */
	private long lastUltimateBackPress;
	private static final String TAG = FragmentActivityMain.class.getSimpleName();
	
	/**
	 * Holds the width of the scrollable menu.
	 */
	private int menuWidth;
	/**
	 * A scroll x of 0 shows the menu; a scroll x of menuWidth shows only the content.
	 */
	public HorizontalScrollViewNoFling scroller;
	/**
	 * True while the menu is scrolled into view; HorizontalScrollViewNoFling keeps it up to date.
	 */
	public boolean showingMenu = false;
	/**
	 * Covers the content until startup ends; removeSplash fades it out and then sets it GONE.
	 */
	private View splash;
	/**
	 * Epoch ms of the last confirmed login; 0 means not yet confirmed or logged out. It is saved
	 * in onSaveInstanceState so a recreated activity does not force a server check at once.
	 */
	private long lastLoginCheckTimestamp;
	
	/**
	 * Callback for verifyLoggedIn; it may run at once or only after a server round trip finishes.
	 */
	public interface OnIsLoggedInListener {
		void onIsLoggedIn(boolean loggedIn);
	}
	
	/**
	 * Needs each forwarded lifecycle call (onCreate, onSaveInstanceState, onPause, onDestroy,
	 * onActivityResult) to track the Facebook session.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Forwards every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Static handle on the live activity, set in onCreate and cleared in onDestroy.
	 */
	public static FragmentActivityMain instance;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate savedInstanceState " + savedInstanceState);
	    uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    
	    // Logs a Base64 digest of each signing certificate of the package; both catch blocks only
	    // log, so onCreate always goes on.
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "de.quarevik.app",
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, "KeyHash NameNotFoundException");
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e(TAG, "KeyHash NoSuchAlgorithmException");
	    }
	    
	    instance = this;
	    EasyTracker.getInstance().activityStart(this);
		    
		// Must run before any fragment work, since it sets the content view that holds the menu
		// fragment and the main container.
		createMainLayout();
		// Fresh start: the startup fragment is added with a tag and no container, and the offers
		// list goes in below the splash. The runnable posted in createMainLayout checks for this
		// tag to decide whether it removes the splash itself.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction().add(FragmentStartup.newInstance(),FragmentStartup.class.getSimpleName()).commit();
			showInitialFragments();
		} else {
			// recreate lastLoginCheckTimestamp
			lastLoginCheckTimestamp = savedInstanceState.getLong("lastLoginCheckTimestamp");
			Log.d(TAG, "lastLoginCheckTimestamp " + lastLoginCheckTimestamp);
			FragmentMenu fragmentMenu = (FragmentMenu) fragmentManager.findFragmentById(R.id.fragmentMenu);
			// verifyLoggedIn(null) returns true when credentials exist and the timestamp is set,
			// even if it has timed out, in which case a server check also starts; it returns false
			// with no credentials or a zero timestamp.
			fragmentMenu.reflectLoginStatus(verifyLoggedIn(null));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putLong("lastLoginCheckTimestamp", lastLoginCheckTimestamp);
	    uiHelper.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	    // Cleared only if no newer activity has already replaced the static handle.
	    if (instance == this)
	    	instance = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AdjustIo.onResume(this);
		Utils.hideSoftKeyboard(this, scroller);
	}
	
	/**
	 * Creates the main layout. Main layout means the layout is composed of two columns. The left side represents a static sized menu.
	 * The right side shows the selected content.
	 */
	@SuppressLint("NewApi")
	private void createMainLayout() {
		Log.d(TAG, "createMainLayout");
		// The layout declares the menu fragment, so findFragmentById below can find it right after
		// this call.
		setContentView(R.layout.act_main);

		View containerMain = findViewById(R.id.fragmentsContainerMain);
		final Fragment menu = fragmentManager.findFragmentById(R.id.fragmentMenu);
		View menuDummyOverlay = findViewById(R.id.fragmentsSliderDummy);
		View contentDummyOverlay = findViewById(R.id.fragmentsContainerMainTouchOverlay);
		splash = findViewById(R.id.splash);
		
		scroller = (HorizontalScrollViewNoFling) findViewById(R.id.fragmentScroller);

		// disable edge stroke effect
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// Posted so it runs after layout, when scrolling works; scrolling to menuWidth starts with
		// the menu hidden. With no startup fragment, as after a restore, nothing else would remove
		// the splash, so this does it with a delay.
		menu.getView().post(new Runnable() {
			@Override
			public void run() {
				scroller.scrollTo(getMenuWidth(), 0);
				if (fragmentManager.findFragmentByTag(FragmentStartup.class.getSimpleName()) == null) {
					removeSplash(true);
				}
			}
		});
		
		RelativeLayout.LayoutParams layoutParamsMain = (RelativeLayout.LayoutParams) containerMain.getLayoutParams();
		// The content is as wide as the screen, so the scrolled area is menuWidth plus one screen
		// width.
		layoutParamsMain.width = Utils.getScreenWidth();
		containerMain.setLayoutParams(layoutParamsMain);

		// calculate menu width
		// screen width capped at 400dp, minus 47dp
		menuWidth = Math.min(Utils.getScreenWidth(), Utils.d2p(this, 400)) - Utils.d2p(this, 47);

		RelativeLayout.LayoutParams layoutParamsMenu = (RelativeLayout.LayoutParams) menu.getView().getLayoutParams();
		layoutParamsMenu.width = menuWidth;
		menu.getView().setLayoutParams(layoutParamsMenu);
		// The overlays take the same sizes as the menu and the content they lie over.
		menuDummyOverlay.setLayoutParams(layoutParamsMenu);
		contentDummyOverlay.setLayoutParams(layoutParamsMain);
		// Never consumes a touch, since every path returns false; it only decides whether the
		// scroller may intercept. A touch at x of 45dp or more blocks interception, so only a
		// strip at the left edge of the content, e.g. x = 20dp, can drag the scroller; ACTION_UP
		// lifts the block again.
		contentDummyOverlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Log.d(TAG, String.format("event: %s, x: %s",event.getAction(), event.getX()));
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					scroller.requestDisallowInterceptTouchEvent(false); 
					return false;
				}
				
				if (event.getX() >= Utils.d2p(FragmentActivityMain.this, 45)) {
					Log.d(TAG, String.format("getX: %s (menu width: %s, showingMenu: %s)",
								event.getX(),
								getMenuWidth(),
								showingMenu));
					scroller.requestDisallowInterceptTouchEvent(true); 
					return false;
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    Log.d(TAG, "New Intent");
	    // openFurtherFragmentsIfRequired reads getIntent(), so the new intent must replace the old
	    // one first; an intent without extras changes nothing on screen.
	    setIntent(intent);
	    if (intent.getExtras() != null) {
	    	resetActivity();
	    	
	    	openFurtherFragmentsIfRequired();
	    }
	 }
	
	@Override
	public void onPause() {
		super.onPause();
		AdjustIo.onPause();
		uiHelper.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The options menu key toggles the sliding menu instead of showing an options menu.
		toggleMenu();
		
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		// With the menu open, back only closes it and cancels any pending exit.
		if (showingMenu) {
			hideMenu();
			lastUltimateBackPress = 0;
			return;
		}
		// Exits only when the back stack is empty and a second press comes within 8000 ms of the
		// first. lastUltimateBackPress starts at 0, so the first press always shows the toast. For
		// example, a press at t=0 stores the time; a second press at t=5 s exits, while one at
		// t=9 s would show the toast again.
		if (fragmentManager.getBackStackEntryCount() > 0 || System.currentTimeMillis() - lastUltimateBackPress <= 8000L) {
			lastUltimateBackPress = 0;
			super.onBackPressed();
		} else {
			lastUltimateBackPress = System.currentTimeMillis();
			Utils.showMessage(getString(R.string.back_exit_toast));
		}
	};
	
	@Override
	protected int showFragment(int container, Fragment fragment) {
		// Each fragment change first closes the menu so the new content is visible.
		hideMenu();
		return super.showFragment(container, fragment);
	}
	
	@Override
	protected int showFragment(int container, Fragment fragment,
			boolean addToBackStack) {
		hideMenu();
		return super.showFragment(container, fragment, addToBackStack);
	}
	
	/**
	 * The fragment is built before the check; it is shown only once the user counts as logged in,
	 * otherwise the login screen is shown instead.
	 */
	private void showFragmentLoginRequired(final int container, final Fragment fragment) {
		verifyLoggedIn(new OnIsLoggedInListener() {
			@Override
			public void onIsLoggedIn(boolean loggedIn) {
				if (!loggedIn) {
					onLoginRequired();
				} else {
					showFragment(container, fragment);
				}
			}
		});
	}
	
	/**
	 * Three cases: no credentials calls the listener with false at once; a set, fresh timestamp
	 * calls it with true at once; a zero or expired timestamp defers the answer to loginAtServer.
	 */
	public boolean verifyLoggedIn(OnIsLoggedInListener listener) {
		boolean returnValue = true;
		if (QuareVik.getInstance().hasLoginCredentials()) {
			
			if (lastLoginCheckTimestamp != 0) {
				Calendar lastCheckTimeout = Calendar.getInstance();
				lastCheckTimeout.setTimeInMillis(lastLoginCheckTimestamp);
				lastCheckTimeout.add(Configuration.SESSION_TIMEOUT_UNIT, Configuration.SESSION_TIMEOUT);
				// compareTo below 0 means the last check plus the session timeout already lies in
				// the past.
				if (lastCheckTimeout.compareTo(Calendar.getInstance()) < 0) {
					Log.d(TAG, "Last login verification timed out - reconfirm login status");
					loginAtServer(listener);
				} else {
					if (listener != null) {
						listener.onIsLoggedIn(true);	
					}
				}
			} else {
				Log.d(TAG, "lastLoginCheckTimestamp == 0");
				loginAtServer(listener);
				// False even though a server login is now in flight; its outcome reaches only the
				// listener.
				returnValue = false;
			}

		} else {
			// NOT Logged in anymore
			Log.d(TAG, "No login creds");
			if (listener != null) {
				listener.onIsLoggedIn(false);
			}
			
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Logs in at the server with the stored credentials and broadcasts the resulting login status.
	 * @param listener Is informed whether the login succeeded, may be null
	 */
	private void loginAtServer(final OnIsLoggedInListener listener) {
		Log.d(TAG, "login at server");
		
		LoginManager.loginWithExistingCredentials(new APIController.ApiCallFinishListener() {
			
			@Override
			public void onApiCallFinish(APIController.ApiResponseMessage msg) {
				
				// The first payload element is read as the login result.
				BOResult result = (BOResult) msg.getPayload().get(0);
				
				if (result.isSuccessful()) {
					Log.d(TAG, "logged in at server");
					// The listener hears the result before the timestamp update and the broadcast.
					if (listener != null) {
						listener.onIsLoggedIn(true);
					}
					setAndBroadcastLoggedIn();
				} else {
					if (listener != null) {
						listener.onIsLoggedIn(false);
					}
					setAndBroadcastLoggedOut();
				}
			}
			
			@Override
			public void onApiCallException(Exception e) {
				Log.d(TAG, "login exception ");
				// On this branch the listener is not called; instead a dialog is shown that
				// carries the data string of the recovery intent.
				if (e instanceof GooglePlayServicesAvailabilityException) {
					Intent recoverIntent = ((GooglePlayServicesAvailabilityException)e).getIntent();
					PlayServicesUpdateDialogFragment.newInstance(recoverIntent.getDataString())
							.show(getSupportFragmentManager(), "updatePlay");
				    Log.d(TAG, "recover "+recoverIntent.getDataString());
				} else {
					// A failed call says nothing of the credentials: they stay stored.
					if (listener != null) {
						listener.onIsLoggedIn(false);
					}
				}
			}
			
		});
	}
	
	/**
	 * The social logout runs first; local state is cleared only when the server logout succeeds,
	 * and a failure leaves the password and timestamp in place.
	 */
	private void logoutUser() {
		LoginManager.logoutSocial();
		
		QuareVik.getInstance().getWebservice().logout(new APIController.ApiCallFinishListener() {
			
				@Override
				public void onApiCallFinish(APIController.ApiResponseMessage msg) {
					BOResult result = (BOResult) msg.getPayload().get(0);
					
					if (result.isSuccessful()) {
						Log.d(TAG, "logged out");
						
						setAndBroadcastLoggedOut();
					} else {
						Toast.makeText(FragmentActivityMain.this, getString(R.string.logout_failed), Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onApiCallException(Exception e) {
					Utils.showExceptionOcurred(FragmentActivityMain.this, e);
				}
			});
		
	}
	
	/**
	 * Restarts the session timeout that verifyLoggedIn measures from.
	 */
	public void setAndBroadcastLoggedIn() {
		Intent i = new Intent(QuareVik.INTENT_LOGGEDIN);
		i.putExtra(QuareVik.INTENT_LOGGEDIN_EXTRA, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		lastLoginCheckTimestamp = new Date().getTime();
	}
	
	public void setAndBroadcastLoggedOut() {
		// A zero timestamp makes the next verifyLoggedIn ask the server again, if credentials are
		// still there.
		lastLoginCheckTimestamp = 0;
		Intent i = new Intent(QuareVik.INTENT_LOGGEDIN);
		i.putExtra(QuareVik.INTENT_LOGGEDIN_EXTRA, false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		QuareVik.getInstance().deleteLoginPassword();
		// delete Social Tokens
		QuareVik.getInstance().storeGoogleToken(null);
	}
	
	/**
	 * Shows the initial fragments.
	 */
	protected void showInitialFragments() {

		showWelcomeScreen();

	}

	private void showWelcomeScreen() {
		
		// Shown without a back stack entry, so it forms the root; back on it goes through the exit
		// confirmation in onBackPressed.
		showFragment(R.id.fragmentsContainerMain,
				FragmentListApps.newInstance(FragmentList.ACTIVITY_FILTER_PRICE, getString(R.string.menu_offers)),false);
	}
	
	@Override
	public void onMenuClicked() {
		toggleMenu();
	}

	
	@Override
	public void onMenuItemSelected(int id, String title) {
		Log.d(TAG, "clicked "+id+" "+title);
		
		// Account and alert screens go through the login check; ids matching no case do nothing.
		switch (id) {
		case MenuItemView.MENU_NEW:
			Fragment fragment = FragmentListApps.newInstance(FragmentList.ACTIVITY_FILTER_NEW, title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.MENU_NEWS:
			fragment = FragmentListNews.newInstance(title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.MENU_MYAPPZAPP:
			fragment = FragmentMyQuareVik.newInstance();
			showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);
			break;
			
		case MenuItemView.MENU_SETTINGS:
			fragment = FragmentSettings.newInstance();
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.MENU_CHANGES:
			fragment = FragmentListApps.newInstance(FragmentList.ACTIVITY_FILTER_ALL, title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
			
		case MenuItemView.MENU_UPDATES:
			fragment = FragmentListApps.newInstance(FragmentList.ACTIVITY_FILTER_UPDATE, title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
		case MenuItemView.CHARTS_ALL:
			fragment = FragmentListTopCharts.newInstance("Top",
					title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.CHARTS_NEWCOMER:
			fragment = FragmentListTopCharts.newInstance("NewComer",
					title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.CHARTS_VIEWS:
			fragment = FragmentListCommunityCharts.newInstance("Views",
					title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
		case MenuItemView.CHARTS_DEVELOPER:
			fragment = FragmentListDeveloperCharts.newInstance(title);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
			
		case MenuItemView.MYAPPZAPP_PRICE_ALERTS:
			fragment = FragmentListAlertsSet.newInstance("Price", getString(R.string.myQuarevik_price_alarms));
			showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);
			break;
		case MenuItemView.MYAPPZAPP_UPDATE_ALERTS:
			fragment = FragmentListAlertsSet.newInstance("Update", getString(R.string.myQuarevik_update_alarms));
			showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);

			break;
		case MenuItemView.MYAPPZAPP_ALERTS_HISTORY:
			fragment = FragmentListAlertHistory.newInstance(getString(R.string.myQuarevik_alarm_history));
			showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);

			break;
			
		case MenuItemView.MYAPPZAPP_DEVELOPER_ALERTS:
			fragment = FragmentListDeveloperAlertsSet.newInstance(getString(R.string.developer_alerts));
			showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);

			break;

		case MenuItemView.SETTINGS_FEEDBACK:

			// Feedback mail
			
			String bodyText = "";
			
			// Fills the feedback.html asset template for the mail body; if the asset can't be
			// read, the mail still goes out with an empty body.
			AssetManager assetManager = getResources().getAssets();
			
			try {
				InputStream ims = assetManager.open("feedback.html");
				
				// The whole asset is read in one call into a buffer sized by available().
				byte[] buffer = new byte[ims.available()];
			    ims.read(buffer);
			    String helpHtmlUnformatted = new String(buffer);
			    
				// Placeholders are filled in this order: package name, version code, maker and
				// model, device id, SDK level, SIM name, operator name.
				bodyText = String.format(helpHtmlUnformatted,
						QuareVik.getInstance().getPackageName(),
						QuareVik.getInstance().getVersionCode(),
						Build.MANUFACTURER+" "+Build.MODEL,
						Utils.getDeviceSecureId(FragmentActivityMain.this),
						Build.VERSION.SDK_INT,
						QuareVik.getInstance().getSimName(),
						QuareVik.getInstance().getOperatorName()
						);
				
				ims.close();
			    
			} catch (IOException ex) {
				Log.e(TAG, "Feedback not found", ex);
			}
			
			Utils.sendMail(this, Configuration.FEEDBACK_EMAIL, Configuration.FEEDBACK_SUBJECT, bodyText);
			
			break;
		case MenuItemView.SETTINGS_ACCOUNT:
			fragment = FragmentSettingsAccount.newInstance();
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
		case MenuItemView.SETTINGS_ABOUT:
			fragment = FragmentWebview.newInstance(getString(R.string.settings_about), Configuration.ABOUT_URL);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
			
		case MenuItemView.MENU_OFFERS:
			// No showFragment runs here, so the menu has to be closed explicitly.
			resetActivity();
			hideMenu();
			break;
		
		case MenuItemView.ACCOUNT_LOGOUT:
			logoutUser();
			break;
		case MenuItemView.ACCOUNT_LOGIN:
			onLoginRequired();
			break;
		case MenuItemView.ACCOUNT_REGISTER:
			onRegisterClicked();
			break;
		case MenuItemView.ACCOUNT_CHANGEPW:
			showFragmentLoginRequired(R.id.fragmentsContainerMain, FragmentChangePw.newInstance());
			break;
		case MenuItemView.ACCOUNT_PWFORGOTTEN:
			fragment = FragmentPwForgotten.newInstance();
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
			
		case MenuItemView.ACCOUNT_CHANGEMAIL:
			showFragmentLoginRequired(R.id.fragmentsContainerMain, FragmentChangeMail.newInstance());
			break;
			
		}

	}

	
	@Override
	public void onAppSelected(int appId) {
		
		Log.d(TAG, "show app: "+appId);
		
		Fragment fragment = FragmentAppDetails.newInstance(appId);
		showFragment(R.id.fragmentsContainerMain, fragment);
	}

	@Override
	public void onScreenshotGalarySelected(ArrayList<String> urls,
			String appName, int pos) {
		
		
		FragmentGallery galleryFragment = FragmentGallery.newInstance(urls, appName, pos);
		showFragment(R.id.fragmentsContainerMain, galleryFragment);
	}

	@Override
	public void onDeveloperSelected(BODeveloper developer) {
		showFragment(R.id.fragmentsContainerMain, FragmentDeveloperDetails.newInstance(developer));
	}
	
	@Override
	public void onLoggedIn() {
		setAndBroadcastLoggedIn();
		// Pops the top back stack entry to leave the login screen.
		fragmentManager.popBackStack();
	}
	
	@Override
	public void onRegisterClicked() {
		showFragment(R.id.fragmentsContainerMain, FragmentRegister.newInstance());
	}
	
	@Override
	public void onPwForgottenClicked() {
		showFragment(R.id.fragmentsContainerMain, FragmentPwForgotten.newInstance());
	}
	
	@Override
	public void onAccountAdvantagesClicked() {
	}

	@Override
	public void onLoginRequired() {
		Fragment fragment = FragmentLogin.newInstance();
		showFragment(R.id.fragmentsContainerMain, fragment);
	}

	@Override
	public void onSearch(String searchText) {
		hideMenu();
		showFragment(R.id.fragmentsContainerMain, FragmentListSearchResults.newInstance(searchText, getString(R.string.search_header)));
		
	}
	
	private void hideMenu() {
		// Toggles only when open, so calling it on a closed menu changes nothing.
		if (showingMenu) {
			toggleMenu();
		}
	}
	
	public int getMenuWidth() {
		return menuWidth;
	}
	
	/**
	 * The direction comes from showingMenu, which the scroller updates, so the flag must match the
	 * real scroll position.
	 */
	private void toggleMenu() {
		if (showingMenu) {
			scroller.smoothScrollTo(getMenuWidth(), 0);
		} else {
			scroller.smoothScrollTo(0, 0);
		}
	}

	public FragmentManager getFragmentMgr() {
		return fragmentManager;
	}

	@Override
	public void onRegistered() {
		resetActivity();
	}

	@Override
	public void onShowFilterOverlay(Fragment forList, ArrayList<FragmentFilterDialog.ListFilter> activeList) {
		FragmentFilterDialog dialog = FragmentFilterDialog.newInstance(activeList);
		// The list becomes the target so the dialog can hand the chosen filters back to it; the
		// request code is 0.
		dialog.setTargetFragment(forList,0);
		showDialogFragment(dialog);
	}

	@Override
	public void onNewsSelected(BONewsItem news) {

		// TARGET_APP_DIRECT opens the app by id, TARGET_URL_DIRECT_IN_APP opens the URL in a browser
		// and the other known types open the news item. Any other type is ignored.
		switch (news.getTargetType()){
		
		case BONewsItem.TARGET_APP:
		case BONewsItem.TARGET_URL:
		case BONewsItem.TARGET_URL_IN_APP:
		case BONewsItem.TARGET_NO_TARGET:
			Log.d(TAG, "show app news: "+news.getTitle()+" type: "+news.getTargetType());
			Fragment fragment = FragmentNewsApp.newInstance(news);
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case BONewsItem.TARGET_APP_DIRECT:
			Log.d(TAG, "show app direct: "+news.getTargetId());
			fragment = FragmentAppDetails.newInstance(news.getTargetId());
			showFragment(R.id.fragmentsContainerMain, fragment);
			break;
		case BONewsItem.TARGET_URL_DIRECT_IN_APP:
			Log.d(TAG, "show url: "+news.getTargetUrl());
			Utils.openUrlInBrowser(this, news.getTargetUrl());
			break;	
		}
		
		
	}

	@Override
	public void onStartupFinished(boolean loggedIn) {
		
		// The startup fragment is headless, so it can only be found by its tag.
		Fragment startupFrag = fragmentManager.findFragmentByTag(FragmentStartup.class.getSimpleName());
		Log.d(TAG, "startup frag "+startupFrag);
		fragmentManager.beginTransaction().remove(startupFrag).commit();
		
		// Logged in at startup counts as a fresh check, which starts the session timeout.
		if (loggedIn) {
			lastLoginCheckTimestamp = new Date().getTime();
			setAndBroadcastLoggedIn();
		}
		// Fades at once, with no delay, since startup has already taken its time.
		removeSplash(false);
		openFurtherFragmentsIfRequired();
	}

	private void openFurtherFragmentsIfRequired() {
		
		// Only plain text shares are parsed; any other intent, including a non-text share, is
		// handled by the extras branch below.
		if (Intent.ACTION_SEND.equals(getIntent().getAction()) && "text/plain".equals(getIntent().getType())) {
			String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (sharedText != null) {
				String packageName = null;
				// check if the shared text contains a link to the play store that we can parse
				if (sharedText.startsWith(PLAY_APP_URL_PREFIX) && sharedText.length() > PLAY_APP_URL_PREFIX.length()) {
					packageName = sharedText.substring(PLAY_APP_URL_PREFIX.length());
				} else if (sharedText.startsWith(PLAY_APP_MOBILE_URL_PREFIX) && sharedText.length() > PLAY_APP_MOBILE_URL_PREFIX.length()) {
					packageName = sharedText.substring(PLAY_APP_MOBILE_URL_PREFIX.length());
				}
				if (packageName != null) {
					Log.d(TAG, "received share intent for package " + packageName);
					showFragment(R.id.fragmentsContainerMain, FragmentAppDetails.newInstance(packageName));
				} else {
					Utils.showMessage(getString(R.string.share_intent_no_play_link_toast));
				}
			}
		} else {
		
			// open the fragment requested by the intent
			int openFragment = getIntent().getIntExtra(FragmentActivityMain.EXTRA_OPEN_FRAGMENT, FragmentActivityMain.EXTRA_OPEN_DASHBOARD);
			Fragment fragment = null;
			switch (openFragment) {
				case FragmentActivityMain.EXTRA_OPEN_ALERTS:
					fragment = FragmentMyQuareVik.newInstance();
					// Two login-checked fragments are shown in turn, so the alert history ends up
					// above My QuareVik.
					showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);
					fragment =  FragmentListAlertHistory.newInstance(getString(R.string.myQuarevik_alarm_history));
					showFragmentLoginRequired(R.id.fragmentsContainerMain, fragment);
					break;
					
				case FragmentActivityMain.EXTRA_OPEN_NEWS_LIST:
					fragment = FragmentListNews.newInstance(getString(R.string.menu_news_desc));
					showFragment(R.id.fragmentsContainerMain, fragment);
					// getExtras() is not null here, since the EXTRA_OPEN_NEWS_LIST code was read
					// from it.
					if (getIntent().getExtras().containsKey(FragmentActivityMain.EXTRA_NEWS_ID)) {
						fragment = FragmentNewsApp.newInstance(getIntent().getStringExtra(FragmentActivityMain.EXTRA_NEWS_ID));
						showFragment(R.id.fragmentsContainerMain, fragment);
					}
					break;
				
				
			}
		}
	}
	
	/**
	 * The 300 ms alpha fade alone does not take the splash out of the layout; it is set GONE only
	 * when the animation ends.
	 */
	private void removeSplash(boolean delayed) {
		final Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(300);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.setVisibility(View.GONE);
			}
		});
		// A delayed fade starts after STARTUP_MIN_DELAY (1200 ms), and the 300 ms animation then hides the splash,
		// about 1.5 s in all.
		if (delayed) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					splash.startAnimation(fadeOutAnimation);
				};
			}, Configuration.STARTUP_MIN_DELAY);
		} else {
			splash.startAnimation(fadeOutAnimation);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    // the Play services recovery dialog of the login screen returns its result here
	    Fragment shown = fragmentManager.findFragmentById(R.id.fragmentsContainerMain);
	    // Only the login fragment gets the result here; other fragments in the container do not.
	    if (shown instanceof FragmentLogin)
	    	shown.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    Log.d(TAG, "onSessionStateChange "+state.name() +" exception: "+exception);
		// An opened session triggers a server login with no listener; a closed one logs the user
		// out, and other states are only logged.
		if (state.isOpened()) {
	    	Log.d(TAG, "state.isOpened()");
			
			loginAtServer(null);
	    } else if (state.isClosed()) {
	    	Log.d(TAG, "state.isClosed()");
	    	logoutUser();
	    }
	}
	
}

/*
 * Keeps the app-wide state that other classes reach through getInstance. onCreate stores the
 * instance and builds the preferences, the web service controller and the image fetcher with its
 * cache. Most methods read or write one private preferences file: unread counts, the ad id, stored
 * login data and linked accounts. getLoginCredentials merges an open session token with the stored
 * Google account and email credentials into one object.
 */
package de.quarevik.app.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.fenvenia.util.ImageCache;
import com.fenvenia.util.Log;

import de.quarevik.app.R;
import de.quarevik.app.api.APIController;
import de.quarevik.app.api.ImageFetcher;
import de.quarevik.app.api.LoginManager;

public class QuareVik extends Application {
    
    private static final String TAG = QuareVik.class.getSimpleName();
    
    private static final String PREFS = "prefsApp";
    
    public static final String INTENT_LOGGEDIN = "de.quarevik.app.LOGGEDIN";
    public static final String INTENT_LOGGEDIN_EXTRA = "de.quarevik.app.LOGGEDIN_EXTRA";
    public static final String INTENT_NEWS_COUNT = "de.quarevik.app.NEWS_COUNT";
    public static final String INTENT_ALERT_COUNT = "de.quarevik.app.ALERT_COUNT";
    public static final String INTENT_SWIPED = "de.quarevik.app.SWIPED";
    
    public static final String PREF_USER = "userpref";
    public static final String PREF_PW= "pwpref";
    public static final String PREF_NEWS_COUNT= "newspref";
    public static final String PREF_ALERT_COUNT= "alertpref";
    public static final String PREF_ADWHIRL_ID= "adwhirlid";
    public static final String PREF_GOOGLE_TOKEN = "google_token_pref";
    public static final String PREF_FACEBOOK_TOKEN = "facebook_token_pref";
    private static final String PREF_GOOGLE_EMAIL = "account_mail";
    public static final String PREF_LINKED_TO_FACEBOOK = "fblinkpref";
    public static final String PREF_SWIPED = "swipepref";
    
    private static final String PREF_PUSH_TOKEN = "pushtoken";
    
    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    private static QuareVik instance;

    private APIController webservice;
    private ImageFetcher imageFetcher;

    /**
     * Public and assigned in onCreate; reading it earlier gives null.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the other fields are built, so getInstance already works while their
        // constructors run.
        instance = this;
        
        Log.d(TAG, "create App");
        // preferences
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        
        // webservice interface
        webservice = APIController.getInstance(this);
        
        // image caching for AsyncLoadingImageView
        imageFetcher = new ImageFetcher(this);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, Configuration.CACHE_DIR_IMAGES);
        cacheParams.setMemCacheSizePercent(this, 0.25f);
        imageFetcher.addImageCache(cacheParams);
    }
    
    public APIController getWebservice() {
    	return webservice;
    }
    
    public ImageFetcher getImageFetcher() {
    	return imageFetcher;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static QuareVik getInstance() {
        return instance;
    }
    
    /**
     * Returns the SIM operator, while getOperatorName returns the network currently in use; the
     * two can differ when roaming.
     */
    public String getSimName() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	
    	return manager.getSimOperatorName();
    }
    
    public String getOperatorName() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	
    	return manager.getNetworkOperatorName();
    }
    
    public int getVersionCode () {
    	try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Missing package info gives 0 here, and an empty name in getVersionName, instead of
			// an exception.
			return 0;
		}
    }

    public String getVersionName () {
    	try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
    }
    
    public String getAdWhirlId () {
    	return prefs.getString(PREF_ADWHIRL_ID, "");
    }
    
    public void storeAdWhirlId (String id) {
        // commit writes before returning, on the calling thread, and its boolean result is not
        // checked.
        SharedPreferences.Editor e = prefs.edit();
    	e.putString(PREF_ADWHIRL_ID, id);
        e.commit();

    }

    public void storeNewsCount (int count) {
        SharedPreferences.Editor e = prefs.edit();
    	e.putInt(PREF_NEWS_COUNT, count);
        e.commit();

    }
    
    public void storeAlertCount (int count) {
        SharedPreferences.Editor e = prefs.edit();
    	e.putInt(PREF_ALERT_COUNT, count);
        e.commit();
    }
    
    public int getNewsCount () {
    	return prefs.getInt(PREF_NEWS_COUNT, 0);
    }
    
    public int getAlertCount () {
    	return prefs.getInt(PREF_ALERT_COUNT, 0);
    }
    
    
    public boolean hasLoginCredentials () {
    	// The login type is decided by LoginCredentials from all sources gathered in
    	// getLoginCredentials, including a token from an open session.
    	return getLoginCredentials().getLoginType() != LoginManager.LoginCredentials.LoginType.NONE;
    }
    
    public void storeGoogleToken (String token) {
    	prefs.edit().putString(PREF_GOOGLE_TOKEN, token).commit();
    }
    
    public void storeFacebookToken (String token) {
    	prefs.edit().putString(PREF_FACEBOOK_TOKEN, token).commit();
    }
    
    public void storeEmailCredentials (String user, String pw) {
        // A null argument leaves that stored value unchanged, and both writes share one commit;
        // storeEmailCredentials(null, "x") replaces only the password.
        SharedPreferences.Editor e = prefs.edit();
        
        if (user != null) {
        	e.putString(PREF_USER, user);
        }
        
        if (pw != null) {
        	e.putString(PREF_PW, pw);
        }
        
        e.commit();
    }
    
    public void changeEmail (String user) {
        SharedPreferences.Editor e = prefs.edit();
        
        if (user != null) {
        	e.putString(PREF_USER, user);
        }
        
        e.commit();
    }
    
    public void changePw (String pw) {
        SharedPreferences.Editor e = prefs.edit();
        
        if (pw != null) {
        	e.putString(PREF_PW, pw);
        }
        
        e.commit();
    }
    
    public void deleteLoginPassword() {
        // Removes only the password, so the stored user name remains.
        SharedPreferences.Editor e = prefs.edit();
        e.remove(PREF_PW);
        e.commit();
   }

    /**
     * Returns the login credentials in the following order: Facebook, Google, Email
     */
    public LoginManager.LoginCredentials getLoginCredentials () {
    	
    	String fbToken = null;

    	// A token is taken only when an active session exists and is open; otherwise null is
    	// passed for it.
    	Session s = Session.getActiveSession();
        if (s != null) {
        	if (s.isOpened())
        		fbToken = s.getAccessToken();
        }

        // Missing preferences are read as null, so every credential source absent on the device is
        // null in the returned object.
        return new LoginManager.LoginCredentials(fbToken, prefs.getString(PREF_GOOGLE_EMAIL, null), prefs.getString(PREF_USER, null), prefs.getString(PREF_PW, null));
    }
    
    public String getCategoryName (String categoryFilterString) {

    	// The two arrays are matched by index: if values[3] equals the filter, displays[3] is
    	// returned. An unknown filter is returned as given, and the display array must be at least
    	// as long as the value array.
    	String[] values = getResources().getStringArray(R.array.categoryFilter);
    	String[] displays = getResources().getStringArray(R.array.categoryFilter_DISPLAY);

    	for (int i=0;i<values.length;i++) {
    		if (values[i].equals(categoryFilterString))
    			return displays[i];
    	}
    	
    	return categoryFilterString;
    }
    
    public void storeGoogleAccount(String mail) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(PREF_GOOGLE_EMAIL, mail);
        e.commit();
    }
    
    public void deleteGoogleAccount() {
        SharedPreferences.Editor e = prefs.edit();
        e.remove(PREF_GOOGLE_EMAIL);
        e.commit();
    }
    
    public String getGoogleAccount() {
    	return prefs.getString(PREF_GOOGLE_EMAIL, null);
    }

    public boolean isFacebookConnected() {
    	// Reads the flag stored under PREF_LINKED_TO_FACEBOOK, false when absent; no method in
    	// this class writes it.
    	return prefs.getBoolean(PREF_LINKED_TO_FACEBOOK, false);
    }

}

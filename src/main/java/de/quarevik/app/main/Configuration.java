/*
 * Holds fixed settings for server endpoints, credentials, timeouts, caching and the startup delay.
 * PRODUCTION_SERVER chooses between the production and development values, both in the static
 * block and in PRICE_CHART_URL. Only production URLs pass through onServer, which lets a system
 * property replace their host.
 */
package de.quarevik.app.main;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * General configuration include file.
 * In this class the application can be put into a production or development mode.
 *
 */
public class Configuration {
    
    // server configuration
    public static final boolean PRODUCTION_SERVER = true;
    public static final String API_BASE_URL;
    private static final String API_BASE_URL_DEV = "https://beta-android.vendor.example/Services/Mobile.asmx/";
    private static final String API_BASE_URL_PROD = "https://android.vendor.example/Services/Mobile.asmx/";
    
    private static final String API_USER_DEV = null;
    private static final String API_PASS_DEV = null;
    private static final String API_USER_PROD = null;
    private static final String API_PASS_PROD = null;
    public static final String API_USER;
    public static final String API_PASS;
    
    static {
        // Evaluated once when the class is loaded, so setting the quarevik.server property after
        // that has no effect on these values.
        API_BASE_URL = PRODUCTION_SERVER ? onServer(API_BASE_URL_PROD) : API_BASE_URL_DEV;
        API_USER = PRODUCTION_SERVER ? API_USER_PROD : API_USER_DEV;
        API_PASS = PRODUCTION_SERVER ? API_PASS_PROD : API_PASS_DEV;
    }
    
    /**
     * Referring to PRICE_CHART_URL_PROD before its declaration works because it is a constant
     * whose value is inlined, so it is not read as null.
     */
    public static final String PRICE_CHART_URL = PRODUCTION_SERVER ? onServer(Configuration.PRICE_CHART_URL_PROD) : Configuration.PRICE_CHART_URL_DEV;
    public static final String PRICE_CHART_URL_DEV = "https://beta-android.vendor.example/Images/PriceChart/%s.col?langKey=%s&countryKey=%s&w=%s&h=%s&d=%s";
    public static final String PRICE_CHART_URL_PROD = "https://android.vendor.example/Images/PriceChart/%s.col?langKey=%s&countryKey=%s&w=%s&h=%s&d=%s";
    
    /** The Java system property quarevik.server (scheme://host:port), when set, replaces the production host. */
    private static String onServer(String url) {
        String server = System.getProperty("quarevik.server");
        return server == null ? url : url.replace("https://android.vendor.example", server);
    }
    
    public static final int TIMEOUT_SOCKET = 15000;
    public static final int TIMEOUT_CONNECTION = 15000;
    
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public static final String ABOUT_URL = "http://doc.vendor.example/de/about/";
    
    public static final String FEEDBACK_EMAIL = "support@vendor.example";
    public static final String FEEDBACK_SUBJECT = "QuareVik Feedback";

    public static final int LIST_TIMEOUT = 10;
    /**
     * The unit is a Calendar field constant, so the pair reads as 10 of Calendar.MINUTE.
     */
    public static final int LIST_TIMEOUT_UNIT = Calendar.MINUTE;
    
    /** time in units of SESSION_TIMEOUT_UNIT */
    public final static int SESSION_TIMEOUT = 1;
    public final static int SESSION_TIMEOUT_UNIT = Calendar.HOUR_OF_DAY;

    /** # of apps to fetch per request */
    public static final int APPS_PER_LISTPAGE = 25;
    
    /**
     * Built by an anonymous subclass's initializer and still mutable, so a change made by any
     * caller is seen everywhere.
     */
    public static final ArrayList<String> FB_PERMISSIONS = new ArrayList<String>() {{
        add("email");
    }};
    
    /** minimum # of milliseconds to display the startup screen */
    public static final int STARTUP_MIN_DELAY = 1200;
    
    // image cache directory
    public static final String CACHE_DIR_IMAGES = "images";
    
    public final static int CACHE_EXPIRY = 10;
}

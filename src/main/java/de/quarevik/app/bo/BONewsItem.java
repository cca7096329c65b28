/*
 * A news or alert entry parsed from JSON, carrying a target kind and an id or URL for what opening
 * it leads to, plus texts, an icon and a start date. Two strings sent by the service are mapped to
 * constants: TargetType to a TARGET_ value and NewsType to one of BOApp's TYPE_ values. It carries
 * its own copy of jsonDateToDate, since it extends BOObject and not BOApp.
 */
package de.quarevik.app.bo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class BONewsItem extends BOObject {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BONewsItem.class.getSimpleName();
    
    private static SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );
    
    public static final int TARGET_APP = 1;
    public static final int TARGET_APP_DIRECT = 2;
    public static final int TARGET_URL = 3;
    public static final int TARGET_URL_IN_APP = 4;
    public static final int TARGET_URL_DIRECT_IN_APP = 5;
    public static final int TARGET_NO_TARGET = 6;

    private String title;
    private String message;
    private String contentUrl;
    private String groupString;
    private String iconUrl;
    
    private int targetId;
    private int targetType;
    private String targetUrl;
    private Date startDate;
    private int type;

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        targetId = json.optInt( "TargetID" );
        
        // Matching is exact and case-sensitive. An unknown or missing TargetType leaves targetType
        // at its current value, 0 on a new object, which matches none of the TARGET_ constants.
        String targetTypeString = json.optString( "TargetType" );
        if( targetTypeString.equals( "AppDirect" )){
            targetType = TARGET_APP_DIRECT;
        }else if( targetTypeString.equals( "App" ) ) {
            targetType = TARGET_APP;
        }else if( targetTypeString.equals( "Url" ) ) {
            targetType = TARGET_URL;
        }else if( targetTypeString.equals( "UrlInApp" ) ) {
            targetType = TARGET_URL_IN_APP;
        } else if( targetTypeString.equals( "UrlDirectInApp" ) ) {
            targetType = TARGET_URL_DIRECT_IN_APP;
        } else if( targetTypeString.equals( "No" ) ) {
            targetType = TARGET_NO_TARGET;
        }
        
        // Unlike the Created checks elsewhere, this runs without an empty check. A missing
        // StartDate gives "", for which both indexes are -1 and substring throws, so initWithJSON
        // fails for any item without a bracketed start date.
        startDate = jsonDateToDate( json.optString( "StartDate" ) );
        
        title = json.optString( "Title" );
        message = json.optString( "Message" );
        contentUrl = json.optString( "ContentURL" );
        groupString = json.optString( "Group" );
        iconUrl = json.optString( "IconUrlNoParam" );
        targetUrl = json.optString( "TargetUrl" );
        
        String typeString = json.optString( "NewsType" );
        // "Update" maps to TYPE_UPDATE and "Price" to TYPE_DROP; every other value, including
        // "New" and a missing key, falls to TYPE_NEWS.
        if( BOApp.ALERT_TYPE_UPDATE.equals(typeString) ) {
            type = BOApp.TYPE_UPDATE;
        } else if( BOApp.ALERT_TYPE_PRICE.equals( typeString ) ) {
            type = BOApp.TYPE_DROP;
        } else {
            type = BOApp.TYPE_NEWS;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getGroupString() {
        return groupString;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getType() {
        return type;
    }
    
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Same parsing as BOApp's copy: the text between the first "(" and the first ")" becomes
     * milliseconds since the epoch.
     */
    protected Date jsonDateToDate( String jsonDate ) {
        int openIndex = jsonDate.indexOf( "(" );
        int closeIndex = jsonDate.indexOf( ")" );
        String millis = jsonDate.substring( openIndex+1, closeIndex );
        return new Date( Long.valueOf( millis ) );
    }

}

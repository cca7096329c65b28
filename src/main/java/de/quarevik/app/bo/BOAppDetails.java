/*
 * Extends the app entry with the full detail view: screenshots, texts, list flags, media links, a
 * history of activities and the developer. initWithJSON runs the BOApp parse first and then reads
 * the extra keys. It builds one BOAppActivity per Activities element and a BODeveloper from the
 * same JSON object. Activities arrive newest first, so the code takes the version from the first
 * one and the published date from the last one, overriding what BOApp read.
 */
package de.quarevik.app.bo;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BOAppDetails extends BOApp {

    /**
     * Serial version uid. Change if not backwards compatible anymore
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<String> screenshotUrls;
    private String description;
    private String whatsNew;
    private String compatibility;

    private String storeUrl;
    private int downloads;

    private boolean inMyList;
    private boolean inPriceAlarmList;
    private boolean inUpdateAlarmList;
    private boolean iLike;
    private String priceButtonUpperValue;
    private String priceButtonDesignType;
    private String bannerImageUrl;
    private String videoUrl;
    private String videoImageUrl;
    private String appSize;

    private Date publishedDate;
    private ArrayList<BOAppActivity> activities;
    private BODeveloper developer;

    /**
     * Both lists are created only here and initWithJSON only appends, so each further call adds
     * entries to those already held.
     */
    public BOAppDetails() {
        screenshotUrls = new ArrayList<String>(  );
        activities = new ArrayList<BOAppDetails.BOAppActivity>( );
    }

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        // Must run first: the later setVersion call overrides BOApp's version, and the developer
        // is given the iconUrl this call sets.
        super.initWithJSON( json );

        //screenshots
        JSONArray screenArray = json.optJSONArray( "Screenshots" );
        if( screenArray != null ) {
            for( int i = 0; i < screenArray.length(); i++ ) {
                // Each element is stored as text via optString, with no filtering of empty values.
                screenshotUrls.add(screenArray.optString( i ));
            }
        }

        //simple data
        description = json.optString( "Description" );
        whatsNew = json.optString( "WhatsNew" );
        inMyList = json.optBoolean( "InMyList" );
        inPriceAlarmList = json.optBoolean( "InPaList" );
        inUpdateAlarmList = json.optBoolean( "InUpdateList" );
        iLike = json.optBoolean( "ULike" );
        compatibility = json.optString( "Compatibility" );
        storeUrl = json.optString( "MarketURL" );

        //activities, sorted by date descending
        JSONArray actArray = json.optJSONArray( "Activities" );
        if( actArray != null ) {
            for( int i = 0; i < actArray.length(); i++ ) {
                BOAppActivity act = new BOAppActivity();
                // optJSONObject gives null for an element that is not an object, and initWithJSON
                // then fails on that null, so every element must be an object.
                act.initWithJSON( actArray.optJSONObject( i ) );
                activities.add( act );
            }
        }
        //set published date and real version
        if( !activities.isEmpty() ) {
            // With the list newest first, the last entry is the oldest. For activities [2.0, 1.5,
            // 1.0 created on day D], the published date is D and the version becomes 2.0. The date
            // is null if that oldest activity had no Created value. An empty list keeps a null
            // date and the Version key's value.
            publishedDate = activities.get( activities.size()-1 ).getDate();
            setVersion( activities.get( 0 ).getVersion() );
        }

        //misc stuff
        priceButtonDesignType = json.optString( "PriceButtonDesignType" );
        priceButtonUpperValue = json.optString( "PriceButtonValue" );
        bannerImageUrl = json.optString( "BannerImage" );
        videoUrl = json.optString( "VideoURL" );
        videoImageUrl = json.optString( "VideoPreviewURL" );

        //set developer stuff
        developer = new BODeveloper();
        // Reads the developer keys (DeveloperID, Author, alert flag, counts) from the app's own
        // JSON object, then gives the developer the icon URL BOApp read.
        developer.initWithJSON( json );
        developer.setIconUrl( iconUrl );

        downloads = json.optInt( "DownloadCount" );
        appSize = json.optString( "FileSize" );
    }

    public int getDownloads() {
        return downloads;
    }

    public String getAppSize() {
        return appSize;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the held list itself, so changes made by the caller show in this object.
     */
    public ArrayList<String> getScreenshotUrls() {
        return screenshotUrls;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public String getCompatibility() {
        return compatibility;
    }

    public ArrayList<BOAppActivity> getActivities() {
        return activities;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public boolean isInMyList() {
        return inMyList;
    }

    public boolean isInPriceAlarmList() {
        return inPriceAlarmList;
    }

    public boolean isInUpdateAlarmList() {
        return inUpdateAlarmList;
    }

    public boolean isiLike() {
        return iLike;
    }

    public String getPriceButtonUpperValue() {
        return priceButtonUpperValue;
    }

    public String getPriceButtonDesignType() {
        return priceButtonDesignType;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoImageUrl() {
        return videoImageUrl;
    }

    public BODeveloper getDeveloper() {
        return developer;
    }

    /**
     * Non-static inner class: each activity keeps a reference to its enclosing BOAppDetails and
     * calls that object's inherited jsonDateToDate when parsing Created.
     */
    public class BOAppActivity extends BOObject {

        private static final long serialVersionUID = 1L;

        private int type;
        private double priceOld;
        private double priceNew;
        private String priceOldString;
        private String priceNewString;
        private String version;
        private Date date;

        /*
         *(non-Javadoc)
         * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
         */
        @Override
        public void initWithJSON( JSONObject json ) throws Exception {
            this.type = json.optInt( "Type" );
            this.priceOld = json.optDouble( "PriceFrom" );
            this.priceNew = json.optDouble( "PriceTo" );
            this.version = json.optString( "Version" );
            this.priceOldString = json.optString( "FormattedPriceFrom" );
            this.priceNewString = json.optString( "FormattedPriceTo" );
            String pubDateString = json.optString( "Created" );
            // A Created value of "" or the text "null" leaves date null. Any other value goes
            // through jsonDateToDate and must contain a bracketed millisecond number.
            if( !pubDateString.equals( "null" ) && !pubDateString.equals( "" ) ) {
                date = jsonDateToDate( pubDateString );
            }
        }

        public int getType() {
            return type;
        }

        public double getPriceOld() {
            return priceOld;
        }

        public double getPriceNew() {
            return priceNew;
        }

        public String getVersion() {
            return version;
        }

        public Date getDate() {
            return date;
        }

        public String getPriceNewString() {
            return priceNewString;
        }

        public String getPriceOldString() {
            return priceOldString;
        }

    }
}

/*
 * A developer's profile parsed from JSON, including which alert kinds the user has set for it. The
 * alert flags come from a single integer decoded in initWithJSON. BOAppDetails also fills one of
 * these from its app JSON and then sets the icon URL.
 */
package de.quarevik.app.bo;

import org.json.JSONObject;

public class BODeveloper extends BOObject {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BODeveloper.class.getSimpleName();

    private String name;
    private int appsCount;
    private boolean priceAlertSet;
    private boolean newAlertSet;
    private boolean updateAlertSet;
    private String iconUrl;
    private String websiteUrl;
    private String email;
    private int likeCount;
    private int alertCount;

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        // uid becomes 0 when DeveloperID is missing.
        uid = json.optInt( "DeveloperID" );
        name = json.optString( "Author" );
        // Values 1, 2 and 4 each set one flag (update, price, new), and 3, 5, 6 and 7 set the
        // combinations that sum to them; for example, 6 sets price and new. Any other value,
        // including a missing key read as 0, sets none. The flags are only set to true here, never
        // cleared.
        int alertFlag = json.optInt( "DeveloperAlertFlag" );
        switch( alertFlag ){
        case 1:
            updateAlertSet = true;
            break;
        case 2:
            priceAlertSet = true;
            break;
        case 3:
            updateAlertSet = true;
            priceAlertSet = true;
            break;
        case 4:
            newAlertSet = true;
            break;
        case 5:
            updateAlertSet = true;
            newAlertSet = true;
            break;
        case 6:
            priceAlertSet = true;
            newAlertSet = true;
            break;
        case 7:
            updateAlertSet = true;
            priceAlertSet = true;
            newAlertSet = true;
            break;
        }
        iconUrl = json.optString( "IconUrlNoParam" );
        websiteUrl = json.optString( "DeveloperWebsite" );
        email = json.optString( "DeveloperEmail" );
        alertCount = json.optInt( "AlertCount" );
        likeCount = json.optInt( "LikeCount" );
        appsCount = json.optInt( "DeveloperAppCount" );
    }

    public String getName() {
        return name;
    }

    public int getAppsCount() {
        return appsCount;
    }

    public void setAppsCount( int appsCount ) {
        this.appsCount = appsCount;
    }

    public boolean isPriceAlertSet() {
        return priceAlertSet;
    }

    public boolean isNewAlertSet() {
        return newAlertSet;
    }

    public boolean isUpdateAlertSet() {
        return updateAlertSet;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Used by BOAppDetails to replace the icon read from IconUrlNoParam with the app's icon URL.
     */
    public void setIconUrl( String iconUrl ) {
        this.iconUrl = iconUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getEmail() {
        return email;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getAlertCount() {
        return alertCount;
    }

}

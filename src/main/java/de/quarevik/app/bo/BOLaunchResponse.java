/*
 * Holds values read from a launch response: an ad identifier and the unread news and alarm counts.
 * Each falls back to an empty string or 0 when its key is missing.
 */
package de.quarevik.app.bo;

import org.json.JSONObject;

public class BOLaunchResponse extends BOObject {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BOLaunchResponse.class.getSimpleName();

    private String adWhirlId;
    private int unreadNewsCount;
    private int unreadAlarmsCount;

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        adWhirlId = json.optString( "AdWhirlID" );
        // Counts are taken as sent; a missing key gives 0, which reads the same as nothing unread.
        unreadNewsCount = json.optInt( "UnreadNewsCount" );
        unreadAlarmsCount = json.optInt( "UnreadAlarmsCount" );
    }

    public String getAdWhirlId() {
        return adWhirlId;
    }

    public int getUnreadNewsCount() {
        return unreadNewsCount;
    }

    public int getUnreadAlarmsCount() {
        return unreadAlarmsCount;
    }
}

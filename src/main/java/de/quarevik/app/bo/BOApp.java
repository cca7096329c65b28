/*
 * Holds the fields common to an app entry in the web service's JSON and fills them in one pass in
 * initWithJSON, which subclasses call before reading their own keys. Missing keys fall back to the
 * org.json defaults: an empty string for text, 0 for ints and NaN for doubles. The type constants
 * label activity and news kinds for other classes. jsonDateToDate turns a bracketed millisecond
 * timestamp into a Date for subclasses.
 */
package de.quarevik.app.bo;

import java.util.Date;

import org.json.JSONObject;

public class BOApp extends BOObject {

    /**
     * Serial version uid. Change if not backwards compatible anymore
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kinds of change an entry can report; BONewsItem maps its NewsType onto TYPE_UPDATE,
     * TYPE_DROP or TYPE_NEWS.
     */
    public static final int TYPE_NEW = 1;
    public static final int TYPE_DROP = 2;
    public static final int TYPE_INCREASE = 3;
    public static final int TYPE_UPDATE = 4;
    public static final int TYPE_NEWS = 5;

    /**
     * Alert types and alert target types as the web service names them. BONewsItem compares its
     * NewsType string against ALERT_TYPE_UPDATE and ALERT_TYPE_PRICE, case-sensitively.
     */
    public static final String ALERT_TYPE_PRICE = "Price";
    public static final String ALERT_TYPE_UPDATE = "Update";
    public static final String ALERT_TYPE_NEW = "New";
    public static final String ALERT_TARGET_TYPE_APP = "App";
    public static final String ALERT_TARGET_TYPE_DEVELOPER = "Artist";

    private double rating;
    private int ratingCount;
    private String priceString;
    private double price;
    private String name;
    /**
     * Protected so BOAppDetails can pass the app icon on to its BODeveloper.
     */
    protected String iconUrl;
    private String developerName;
    private String category;
    private String version;
    private int likes;
    private int rank;
    private int rankMoved;

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        // The uid is boxed from optInt, so a missing AppID gives 0 rather than null.
        uid = json.optInt( "AppID" );
        priceString = json.optString( "FormattedPrice" );
        price = json.optDouble( "Price" );
        name = json.optString( "Title" );
        iconUrl = json.optString( "IconUrlNoParam" );
        developerName = json.optString( "Author" );
        rating = json.optDouble( "Rating" );
        ratingCount = json.optInt( "RatingCount" );
        category = json.optString( "Category" );
        version = json.optString( "Version" );
        likes = json.optInt( "Likes" );
        rank = json.optInt( "Rank" );
        rankMoved = json.optInt( "RankMoved" );
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public double getRating() {
        return rating;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceString() {
        return priceString;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getCategory() {
        return category;
    }

    public String getVersion() {
        return version;
    }

    /**
     * BOAppDetails uses this to replace the value of the Version key with the newest activity's
     * version.
     */
    public void setVersion( String version ) {
        this.version = version;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes( int likes ) {
        this.likes = likes;
    }

    public int getRank() {
        return rank;
    }

    public int getRankMoved() {
        return rankMoved;
    }

    /**
     * Parses only the text between the first "(" and the first ")" as milliseconds since the
     * epoch; for "x(1500)y" the result is 1500 ms after the epoch. Without a ")" the substring end
     * is -1 and a StringIndexOutOfBoundsException is thrown. Non-numeric text inside the brackets
     * throws NumberFormatException.
     */
    protected Date jsonDateToDate( String jsonDate ) {
        int openIndex = jsonDate.indexOf( "(" );
        int closeIndex = jsonDate.indexOf( ")" );
        String millis = jsonDate.substring( openIndex + 1, closeIndex );
        return new Date( Long.valueOf( millis ) );
    }

}

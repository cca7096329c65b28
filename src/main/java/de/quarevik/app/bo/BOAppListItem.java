/*
 * An app entry as shown in a list, adding the previous price, creation time, type and time group
 * to the BOApp fields that super.initWithJSON reads first. Its list position does not come from
 * JSON; the caller sets it.
 */
package de.quarevik.app.bo;

import java.util.Date;

import org.json.JSONObject;

public class BOAppListItem extends BOApp {

    /**
     * Serial version uid. Change if not backwards compatible anymore
     */
    private static final long serialVersionUID = 1L;

    private int listPosition;

    private String timeGroup;
    private String priceOldString;
    private double oldPrice;
    private Date timeCreated;
    private int type;

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        super.initWithJSON( json );
        //additional data
        this.type = json.optInt( "Type" );
        this.oldPrice = json.optDouble( "PriceFrom" );
        this.priceOldString = json.optString( "FormattedPriceFrom" );
        String pubDateString = json.optString( "Created" );
        // An empty Created or the text "null" leaves timeCreated null instead of calling
        // jsonDateToDate.
        if( !pubDateString.equals( "null" ) && !pubDateString.equals( "" ) ) {
            timeCreated = jsonDateToDate( pubDateString );
        }
        timeGroup = json.optString( "TimeGroup" );
    }

    public int getType() {
        return type;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public String getPriceOldString() {
        return priceOldString;
    }

    public String getTimeGroup() {
        return timeGroup;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition( int listPosition ) {
        this.listPosition = listPosition;
    }

    /**
     * Tests the caller-set position for evenness: 0 and -2 give true, 3 gives false. If
     * setListPosition was never called, the position is 0 and the result is true.
     */
    public boolean isEvenListPosition() {
        return (listPosition % 2 == 0);
    }

}

/*
 * A page of results. initWithJSON reads only the paging counters, and the caller adds the listed
 * objects one by one through addObject.
 */
package de.quarevik.app.bo;

import java.util.ArrayList;

import org.json.JSONObject;

public class BOObjectList extends BOObject {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BOObjectList.class.getSimpleName();

    private ArrayList<BOObject> objects;
    private int currentPage;
    private int totalPages;
    private int totalItems;

    public BOObjectList() {
        super();
        objects = new ArrayList<BOObject>( );
    }

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        // Missing keys give 0, so a response without paging data reads as page 0 of 0 with 0
        // items.
        currentPage = json.optInt( "CurrentPage" );
        totalPages = json.optInt( "TotalPages" );
        totalItems = json.optInt( "TotalItems" );
        
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalItems() {
        return totalItems;
    }

    /**
     * Returns the held list itself, in the order addObject received the items.
     */
    public ArrayList<BOObject> getObjects() {
        return objects;
    }

    public void addObject(BOObject object){
        objects.add(object);
    }
}

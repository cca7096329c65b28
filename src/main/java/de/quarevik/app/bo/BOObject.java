package de.quarevik.app.bo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of all business objects. uid is an Integer and stays null until a subclass sets it.
 */
public abstract class BOObject implements Serializable{
    
    
    protected Integer uid;
    
    public Integer getUid() {
        return uid;
    }
    public void setUid( Integer uid ) {
        this.uid = uid;
    }
    /**
     * Init this BO object by a JSON representation of the object
     * @param json The JSON object
     */
    public abstract void initWithJSON(JSONObject json) throws Exception;

}

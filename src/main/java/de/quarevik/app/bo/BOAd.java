/*
 * An ad business object whose JSON initialisation reads no fields, leaving only the inherited uid.
 */
package de.quarevik.app.bo;

import org.json.JSONObject;

public class BOAd extends BOObject {

	private static final long serialVersionUID = 1L;
	/**
     * Tag for the log output
     */
    private static final String TAG = BOAd.class.getSimpleName();

	@Override
	public void initWithJSON(JSONObject json) throws Exception {
	}

}

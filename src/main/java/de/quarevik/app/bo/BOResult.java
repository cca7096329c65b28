/*
 * Turns a status string from the web service into a success flag and, on failure, a reason code
 * from the FAILURE_ constants.
 */
package de.quarevik.app.bo;

import org.json.JSONObject;

public class BOResult extends BOObject {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BOResult.class.getSimpleName();

    public static final int FAILURE_GENERAL = 1;
    public static final int FAILURE_LOGIN_LOCKED = 2;
    public static final int FAILURE_LOGIN_NOT_ACTIVATED = 3;
    
    public static final int FAILURE_REGISTER_MAIL_USED = 11;

    private boolean successful = false;
    /**
     * By default a result counts as failed with the general reason until initWithJSON or
     * setSuccessful says otherwise.
     */
    private int reasonIfFailure = FAILURE_GENERAL;

    /*
     * (non-Javadoc)
     * 
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        String status = json.optString( "Status" );
        // Matching is exact, and "Success" leaves reasonIfFailure at whatever it held. A status
        // that matches no branch, including a missing one, changes neither field, so a new object
        // stays failed with FAILURE_GENERAL.
        if( status.equals( "Success" ) ) {
            successful = true;
        } else if( status.equals( "Failed" ) ) {
            successful = false;
            reasonIfFailure = FAILURE_GENERAL;
        } else if( status.equals( "NotActivated" ) ) {
            successful = false;
            reasonIfFailure = FAILURE_LOGIN_NOT_ACTIVATED;
        } else if( status.equals( "Locked" ) ) {
            successful = false;
            reasonIfFailure = FAILURE_LOGIN_LOCKED;
        } else if( status.equals( "MailUsed" ) ) {
            successful = false;
            reasonIfFailure = FAILURE_REGISTER_MAIL_USED;
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getReasonIfFailure() {
        return reasonIfFailure;
    }

    /**
     * Changes only the flag; reasonIfFailure keeps its value.
     */
    public void setSuccessful( boolean successful ) {
        this.successful = successful;
    }

}

/*
 * A menu entry built only through its constructor; the JSON initialiser is empty, so calling it
 * leaves every field as given.
 */
package de.quarevik.app.bo;

import org.json.JSONObject;

public class BOMenuItem extends BOObject {

    private static final long serialVersionUID = 1L;

    /**
     * Tag for the log output
     */
    private static final String TAG = BOMenuItem.class.getSimpleName();

    private int iconId;
    /**
     * Set only at construction and has no setter, so it stays fixed for the life of the item.
     */
    private int notificationCount;
    private String title;
    private String infoText;

    public BOMenuItem(int id, int iconId, int notificationCount, String title,
            String infoText) {
        super();
        // The id passed in becomes the inherited uid, the value other code reads through getUid.
        uid = id;
        this.iconId = iconId;
        this.notificationCount = notificationCount;
        this.title = title;
        this.infoText = infoText;
    }

    public int getIconId() {
        return iconId;
    }
    public int getNotificationCount() {
        return notificationCount;
    }
    public String getTitle() {
        return title;
    }
    public String getInfoText() {
        return infoText;
    }

    /*
     *(non-Javadoc)
     * @see de.quarevik.app.bo.BOObject#initWithJSON(org.json.JSONObject)
     */
    @Override
    public void initWithJSON( JSONObject json ) throws Exception {
        // NOT USED
    }
}

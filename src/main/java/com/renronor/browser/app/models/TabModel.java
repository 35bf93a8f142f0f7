package com.renronor.browser.app.models;

import android.os.Message;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * Browser tab. previousPage and previousTabMessage are transient: they are left out of Java
 * serialization and of the parcel.
 */
@Parcel
public class TabModel extends PageModel implements Serializable {
    public static transient final String IS_INCOGNITO = "is_incognito";
    private transient TabModel previousPage;

    private transient Message previousTabMessage;

    public TabModel getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(TabModel previousPage) {
        this.previousPage = previousPage;
    }

    public Message getPreviousTabMessage() {
        return previousTabMessage;
    }

    public void setPreviousTabMessage(Message previousTabMessage) {
        this.previousTabMessage = previousTabMessage;
    }

    boolean isIncognito;

    public boolean isIncognito() {
        return isIncognito;
    }

    public void setIncognito(boolean incognito) {
        isIncognito = incognito;
    }

    /**
     * Equality rests on getId() alone; a tab with no id yet equals only itself. The constant
     * hashCode can never disagree with it, at the cost of every tab sharing one hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof TabModel) && getId() != null && getId().equals(((TabModel) o).getId());
    }

    @Override
    public int hashCode() {
        return 0;
    }

    public TabModel() {
    }

    public TabModel(String url) {
        super();
        setUrl(url);
    }

    /**
     * For example, id 7 gives "favicon7.png".
     */
    public String getIconFileName() {
        return "favicon" + getId() + ".png";
    }
}

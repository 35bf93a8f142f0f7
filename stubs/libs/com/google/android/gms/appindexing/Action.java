// Stand-in for com.google.android.gms.appindexing.Action (play-services-appindexing, not served):
// a schema.org action on a titled app URL.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String title;
    private final Uri url;

    private Action(String type, String title, Uri url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public static Action newAction(String actionType, String title, Uri url) {
        return new Action(actionType, title, url);
    }

    @Override
    public String toString() {
        return type + " \"" + title + "\" " + url;
    }
}

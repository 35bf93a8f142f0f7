package com.renronor.browser.app.models;

import org.parceler.Parcel;

/**
 * Extension of page model to fit archive needs
 */
@Parcel (value = Parcel.Serialization.BEAN)
public class ArchivePageModel extends PageModel {

    public static final String HTML_STRING_SOURCE = "html_string_source";
    public static final String CREATION_DATE      = "creation_time";

    // With BEAN serialization these fields go through their getters and setters, which the
    // generated wrapper calls.
    String creationTime;
    String pathToFile;

    public void setCreationTime(String time) {
        this.creationTime = time;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }
}

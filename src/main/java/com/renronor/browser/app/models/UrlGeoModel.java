/*
 * Pairs a URL, stored in the url field inherited from UrlModel, with a boolean geolocation flag.
 */
package com.renronor.browser.app.models;

public class UrlGeoModel extends UrlModel {
    /**
     * Its value matches the field name isGeoAllowed.
     */
    public static String IS_GEO_ALLOWED = "isGeoAllowed";
    boolean isGeoAllowed;

    public UrlGeoModel(String url, boolean isGeoAllowed) {
        super();
        this.url = url;
        this.isGeoAllowed = isGeoAllowed;
    }

    public UrlGeoModel() {
    }

    public boolean isGeoAllowed() {
        return isGeoAllowed;
    }

    public void setGeoAllowed(boolean geoAllowed) {
        isGeoAllowed = geoAllowed;
    }
}

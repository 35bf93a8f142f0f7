/*
 * Immutable pair of coordinates kept as text; both are set once in the constructor and never
 * parsed here.
 */
package com.renronor.browser.app.models;

/**
 * Latitude and longitude as the strings App keeps in its preferences.
 */
public class Location {
    private String lat;
    private String lon;

    public Location(String lat, String lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}

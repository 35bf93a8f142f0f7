/*
 * Holds a sponsor's link, text, two colour strings and a keyword array in package-private fields
 * with no accessors. The constructor stores the array reference exactly as given.
 */
package com.renronor.browser.app.models;

public class SponsorModel {
    String url;
    String title;
    String description;
    String sponsorColor;
    String sponsorHighlightingColor;
    String[] keywords;

    public SponsorModel(String url, String title, String description, String sponsorColor, String sponsorHighlightingColor, String[] keywords) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.sponsorColor = sponsorColor;
        this.keywords = keywords;
        this.sponsorHighlightingColor = sponsorHighlightingColor;
    }
}

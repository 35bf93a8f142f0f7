/*
 * Gson model of the charity list answer: the outer object holds the list and the chosen id, and
 * each Charity carries what a row needs to show and open it. The chosen id is the only field with
 * a setter, so it can be changed after parsing.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The GetCharities answer: the charities to vote for and the id of the one the user picked.
 */
public class CharityModel {

    /**
     * Keys are matched by these capitalised JSON names, and a key missing from the answer leaves
     * its field null.
     */
    @SerializedName("Charities")
    private List<Charity> charities;

    @SerializedName("UserCharityId")
    private String userCharityId;

    public List<Charity> getCharities() {
        return charities;
    }

    public String getUserCharityId() {
        return userCharityId;
    }

    public void setUserCharityId(String userCharityId) {
        this.userCharityId = userCharityId;
    }

    public static class Charity {

        @SerializedName("Id")
        private String id;

        @SerializedName("Title")
        private String title;

        @SerializedName("ShortDescription")
        private String shortDescription;

        @SerializedName("ImageUrl")
        private String imageUrl;

        @SerializedName("SiteUrl")
        private String siteUrl;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getSiteUrl() {
            return siteUrl;
        }
    }
}

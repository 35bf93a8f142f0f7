/*
 * Gson model read from the Title and ImageUrl keys; both stay null when a key is absent, and
 * nothing sets them afterwards.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * A prize with its title (HTML) and picture.
 */
public class Prize {

    @SerializedName("Title")
    private String title;

    @SerializedName("ImageUrl")
    private String imgUrl;

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}

package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Object to hold campaign url
 */
public class CampaignUrlModel {

    /**
     * Filled by Gson from the "Url" key; null when the key is absent.
     */
    @SerializedName("Url")
    String Url;

    public String getUrl() {
        return Url;
    }
}

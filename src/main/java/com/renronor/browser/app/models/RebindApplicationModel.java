/*
 * Holds a single id, written to JSON under the key Id.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

public class RebindApplicationModel {
    @SerializedName("Id")
    String Id;

    public RebindApplicationModel(String id) {
        Id = id;
    }
}

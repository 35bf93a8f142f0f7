/*
 * Holds three integers sent in JSON as ActivityActionId, ActivityObjectId and ActivityData. All
 * three are fixed at construction, and the class has no accessors.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

public class TrackActivityModel {
    @SerializedName("ActivityActionId")
    int activityActionId;
    @SerializedName("ActivityObjectId")
    int activityObjectId;
    @SerializedName("ActivityData")
    int activityData;

    public TrackActivityModel(int activityActionId, int activityObjectId, int activityData) {
        this.activityActionId = activityActionId;
        this.activityObjectId = activityObjectId;
        this.activityData = activityData;
    }


}

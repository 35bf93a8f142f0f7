/*
 * Holds an action type id, a source and a code for a campaign request, which Gson serializes under
 * the JSON names in the annotations.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Object to hold campaign url request parameters
 */
public class CampaignRequestModel {

    @SerializedName("CampaignActionTypeId")
    int CampaignActionTypeId;

    @SerializedName("Source")
    String Source;

    @SerializedName("Code")
    String Code;

    public CampaignRequestModel(int CampaignActionTypeId, String Source, String Code) {

        this.CampaignActionTypeId = CampaignActionTypeId;
        this.Source = Source;
        this.Code = Code;
    }
}

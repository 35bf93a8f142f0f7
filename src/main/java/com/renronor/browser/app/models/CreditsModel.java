/*
 * Holds a user's money, donation and purchase totals, filled by Gson from the JSON keys in the
 * annotations. The JSON names differ from the fields: MoneyConfirmed maps to creditsAvailable and
 * MoneyPending to creditsPending. Implementing Serializable allows the object to be put in a
 * Bundle or an Intent extra.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * User object for credits, donations and purchases information
 */
public class CreditsModel implements Serializable {
    @SerializedName("MoneyPending")
    float creditsPending;

    @SerializedName("MoneyConfirmed")
    float creditsAvailable;

    @SerializedName("FoundationDonations")
    float foundationDonations;

    /**
     * Unlike the other four fields, this one has a getter but no setter in this class.
     */
    @SerializedName("DonationsPending")
    float donationsPending;

    /**
     * Stored as a float like the other totals, so a count of three reads back as 3.0.
     */
    @SerializedName("PurchaseCount")
    float purchaseCount;

    public float getDonationsPending() {
        return donationsPending;
    }

    public float getPurchaseCount() {
        return purchaseCount;
    }

    public float getCreditsPending() {
        return creditsPending;
    }

    public float getCreditsAvailable() {
        return creditsAvailable;
    }

    public float getFoundationDonations() {
        return foundationDonations;
    }

    public void setCreditsPending(float creditsPending) {
        this.creditsPending = creditsPending;
    }

    public void setCreditsAvailable(float creditsAvailable) {
        this.creditsAvailable = creditsAvailable;
    }

    public void setFoundationDonations(float foundationDonations) {
        this.foundationDonations = foundationDonations;
    }

    public void setPurchaseCount(float purchaseCount) {
        this.purchaseCount = purchaseCount;
    }
}

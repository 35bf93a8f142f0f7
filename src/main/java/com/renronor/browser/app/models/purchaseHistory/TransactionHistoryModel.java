/*
 * Gson model of one purchase row, read-only after parsing.
 */
package com.renronor.browser.app.models.purchaseHistory;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One purchase-history row: when, where, how much was spent and how much it earned.
 */
public class TransactionHistoryModel {

    /**
     * How the date text becomes a Date depends on the Gson instance's date format, not on this
     * class.
     */
    @SerializedName("TransactionDate")
    private Date transactionDate;

    @SerializedName("Retailer")
    private String retailer;

    /**
     * Primitive floats, so an absent amount parses as 0 rather than null.
     */
    @SerializedName("PurchaseAmount")
    private float purchaseAmount;

    @SerializedName("TotalEarned")
    private float totalEarned;

    public Date getTransactionDate() {
        return transactionDate;
    }

    public String getRetailer() {
        return retailer;
    }

    public float getPurchaseAmount() {
        return purchaseAmount;
    }

    public float getTotalEarned() {
        return totalEarned;
    }
}

/*
 * Holds a purchase history as three lists, confirmed purchases, pending purchases and redemption
 * codes, which Gson fills from the JSON keys named in @SerializedName. The @Parcel annotation
 * pairs it with PurchaseHistoryContainerModel$$Parcelable, which sets the package-private fields
 * directly.
 */
package com.renronor.browser.app.models.purchaseHistory;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class PurchaseHistoryContainerModel implements Serializable {

    @SerializedName("ConfirmedPurchases")
    List<PurchaseModel> confirmedCoins;

    @SerializedName("PendingPurchases")
    List<PurchaseModel> pendingCoins;

    @SerializedName("RedemptionCodes")
    List<RedeemDataModel> redeemCodes;

    /**
     * Getters and setters pass lists through without copying; a list stays null until set.
     */
    public List<PurchaseModel> getConfirmedCoins() {
        return confirmedCoins;
    }

    public void setConfirmedCoins(List<PurchaseModel> confirmedCoins) {
        this.confirmedCoins = confirmedCoins;
    }

    public List<PurchaseModel> getPendingCoins() {
        return pendingCoins;
    }

    public void setPendingCoins(List<PurchaseModel> pendingCoins) {
        this.pendingCoins = pendingCoins;
    }

    public List<RedeemDataModel> getRedeemCodes() {
        return redeemCodes;
    }

    public void setRedeemCodes(List<RedeemDataModel> redeemCodes) {
        this.redeemCodes = redeemCodes;
    }
}

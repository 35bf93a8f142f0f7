/*
 * One purchase record that Gson reads from JSON under the keys named in @SerializedName, made
 * parcelable through PurchaseModel$$Parcelable. The amounts are boxed Floats, so they stay null
 * when absent, while isPending defaults to false. getDate returns purchaseDate, which lets
 * DateComparator order purchases newest first.
 */
package com.renronor.browser.app.models.purchaseHistory;

import com.google.gson.annotations.SerializedName;
import com.renronor.browser.app.models.PartnerModel;

import java.io.Serializable;
import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class PurchaseModel implements IModelWithDate, Serializable {

    @SerializedName("PurchaseAmount")
    Float purchaseAmount;

    @SerializedName("IsPending")
    boolean isPending;

    @SerializedName("PurchaseDate")
    Date purchaseDate;

    @SerializedName("EarnedAmount")
    Float earnedAmount;

    @SerializedName("Partner")
    PartnerModel partnerModel;

    public boolean isPending() {
        return isPending;
    }

    public Float getPurchaseAmount() {
        return purchaseAmount;
    }

    public Float getEarnedAmount() {
        return earnedAmount;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public PartnerModel getPartner() {
        return partnerModel;
    }

    @Override
    public Date getDate() {
        return purchaseDate;
    }
}

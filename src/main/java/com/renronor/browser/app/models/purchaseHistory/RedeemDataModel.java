/*
 * Holds one redemption record, with Gson mapping the JSON keys Amount, RedeemedOn and Code onto
 * the fields. The generated Parcelable wrapper needs the public no-argument constructor and the
 * package-visible fields.
 */
package com.renronor.browser.app.models.purchaseHistory;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.parceler.Parcel;

@Parcel
public class RedeemDataModel implements IModelWithDate, Serializable {
    public RedeemDataModel(){}

    @SerializedName("Amount")
    float amount;

    @SerializedName("RedeemedOn")
    Date redeemedOn;

    @SerializedName("Code")
    String code;

    public String getCode() {
        return code;
    }

    public float getAmount(){
        return amount;
    }

    public Date getRedeemedOn() {
        return redeemedOn;
    }

    /**
     * Satisfies IModelWithDate by returning the same redemption date as getRedeemedOn.
     */
    @Override
    public Date getDate() {
        return redeemedOn;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

/*
 * Describes one partner: id, name, URLs, logo and commission data. Gson reads it from JSON through
 * the @SerializedName keys. PartnerModel$$Parcelable writes and reads it for a Parcel, and
 * PartnerModel$$PackageHelper reaches its fields. The fields are package-private, not private, and
 * those two classes depend on that because they access the fields directly. The class is also
 * Serializable, and toString gives only the name.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

import java.io.Serializable;

@Parcel
public class PartnerModel implements Serializable {
    /**
     * These are static, so neither Java serialization nor Gson's default field handling includes
     * them. They hold name strings that match the field names, except ID, which is "_id" rather
     * than "partnerId".
     */
    public static final transient String ID = "_id";
    public static final transient String NAME = "name";
    public static final transient String COMMISSION_TYPE = "commissionType";
    public static final transient String PARTNER_EXT_ID = "partnerExtId";
    public static final transient String FRIENDLY_URL = "friendlyUrl";
    public static final transient String COMMISSION_VALUE = "commissionValue";
    public static final transient String URL = "url";
    public static final transient String SHOPPING_URL = "shoppingUrl";
    public static final transient String PARTNER_TYPE = "partnerType";

    @SerializedName("PartnerId")
    Integer partnerId;
    @SerializedName("Name")
    String name;
    @SerializedName("FriendlyUrl")
    String friendlyUrl;
    @SerializedName("LogoUrl")
    String partnerLogoUrl;
    @SerializedName("CommissionValue")
    Float commissionValue;
    @SerializedName("PartnerExtId")
    String partnerExtId;
    @SerializedName("Url")
    String url;
    @SerializedName("ShoppingUrl")
    String shoppingUrl;
    /**
     * commissionType and partnerType are ints, so a missing key gives 0, while the boxed partnerId
     * and commissionValue stay null.
     */
    @SerializedName("CommissionType")
    int commissionType;
    @SerializedName("PartnerType")
    int partnerType;

    public String getPartnerExtId() {
        return partnerExtId;
    }

    public void setPartnerExtId(String partnerExtId) {
        this.partnerExtId = partnerExtId;
    }

    public int getCommissionType() {
        return commissionType;
    }

    public void setCommissionType(int commissionType) {
        this.commissionType = commissionType;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Float getCommissionValue() {
        return commissionValue;
    }

    public void setCommissionValue(Float commissionValue) {
        this.commissionValue = commissionValue;
    }

    public String getShoppingUrl() {
        return shoppingUrl;
    }

    public void setShoppingUrl(String shoppingUrl) {
        this.shoppingUrl = shoppingUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriendlyUrl() {
        return friendlyUrl;
    }

    public void setFriendlyUrl(String friendlyUrl) {
        this.friendlyUrl = friendlyUrl;
    }

    public int getPartnerType() {
        return partnerType;
    }

    public void setPartnerType(int partnerType) {
        this.partnerType = partnerType;
    }

    public String getPartnerLogoUrl() {
        return partnerLogoUrl;
    }

    public void setPartnerLogoUrl(String partnerLogoUrl) {
        this.partnerLogoUrl = partnerLogoUrl;
    }

    /**
     * Returns the name alone, or null when none was set.
     */
    @Override
    public String toString() {
        return this.name;
    }
}

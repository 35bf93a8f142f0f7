/*
 * Pairs a device type id with a device token under the JSON keys MobileDeviceTypeId and
 * DeviceToken.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

public class MobileDeviceModel {

    @SerializedName("MobileDeviceTypeId")
    String mobileDeviceTypeId;
    @SerializedName("DeviceToken")
    String deviceToken;

    public String getMobileDeviceTypeId() {
        return mobileDeviceTypeId;
    }

    public void setMobileDeviceTypeId(String mobileDeviceTypeId) {
        this.mobileDeviceTypeId = mobileDeviceTypeId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}

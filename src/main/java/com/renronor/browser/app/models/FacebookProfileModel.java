package com.renronor.browser.app.models;

public class FacebookProfileModel extends ProfileModel {

    /**
     * Transient, so Gson skips it and it stays false after deserialization.
     */
    private transient boolean IsNewUser;

    public boolean isNewUser() {
        return IsNewUser;
    }


}

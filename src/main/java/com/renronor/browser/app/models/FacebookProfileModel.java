package com.renronor.browser.app.models;

public class FacebookProfileModel extends ProfileModel {

    /**
     * Transient, so the default Gson skips it; WebLogic.GSON_FACEBOOK reads transient fields and
     * fills it from IsNewUser.
     */
    private transient boolean IsNewUser;

    public boolean isNewUser() {
        return IsNewUser;
    }


}

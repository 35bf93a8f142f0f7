/*
 * Carries an old and a new password, which Gson writes under the JSON keys OldPassword and
 * NewPassword.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * User object for providing password information.
 */
public class ChangePasswordModel {
    @SerializedName("OldPassword")
    String oldPassword;

    @SerializedName("NewPassword")
    String newPassword;

    public ChangePasswordModel(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}

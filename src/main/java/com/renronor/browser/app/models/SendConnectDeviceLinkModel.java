/*
 * Wraps one email address, set at construction and readable or replaceable through its accessors.
 */
package com.renronor.browser.app.models;

public class SendConnectDeviceLinkModel {
    private String Email;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public SendConnectDeviceLinkModel(String email) {
        Email = email;
    }
}

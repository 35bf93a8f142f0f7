/*
 * Carries a single charity id, given at construction and replaceable through its setter.
 */
package com.renronor.browser.app.models;

public class SetCharityModel {
    private String CharityId;

    public String getCharityId() {
        return CharityId;
    }

    public void setCharityId(String charityId) {
        CharityId = charityId;
    }

    public SetCharityModel(String charityId) {
        CharityId = charityId;
    }
}

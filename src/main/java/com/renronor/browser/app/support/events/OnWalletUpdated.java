/*
 * Holds one CreditsModel, assigned by reference from the constructor or setter with no null check,
 * so readers see the same object the caller passed.
 */
package com.renronor.browser.app.support.events;

import com.renronor.browser.app.models.CreditsModel;

public class OnWalletUpdated {

    private CreditsModel creditsModel;

    public CreditsModel getCreditsModel() {
        return creditsModel;
    }

    public void setCreditsModel(CreditsModel creditsModel) {
        this.creditsModel = creditsModel;
    }

    public OnWalletUpdated(CreditsModel creditsModel) {
        this.creditsModel = creditsModel;

    }
}

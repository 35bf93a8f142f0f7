/*
 * Wraps one PartnerModel passed to the constructor; setItem can replace it, and null is stored as
 * given.
 */
package com.renronor.browser.app.support.events;

import com.renronor.browser.app.models.PartnerModel;

public class OnRetailerClicked {

    private PartnerModel item;

    public PartnerModel getItem() {
        return item;
    }

    public void setItem(PartnerModel item) {
        this.item = item;
    }

    public OnRetailerClicked(PartnerModel item) {
        this.item = item;

    }
}

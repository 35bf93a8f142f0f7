/*
 * Wraps a single CharityModel.Charity reference; the constructor sets it, setItem overwrites it,
 * and getItem returns the latest value.
 */
package com.renronor.browser.app.support.events.charities;

import com.renronor.browser.app.models.CharityModel;

public class OnSignClicked {

    private CharityModel.Charity item;

    public CharityModel.Charity getItem() {
        return item;
    }

    public void setItem(CharityModel.Charity item) {
        this.item = item;
    }

    public OnSignClicked(CharityModel.Charity item) {
        this.item = item;
    }
}

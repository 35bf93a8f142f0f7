/*
 * Holds one Reward, set by the constructor and replaceable through setItem; getItem returns it as
 * stored, null included.
 */
package com.renronor.browser.app.support.events.dashboard;

import com.renronor.browser.app.models.Reward;

public class OnRewardActionClicked {

    private Reward item;

    public Reward getItem() {
        return item;
    }

    public void setItem(Reward item) {
        this.item = item;
    }

    public OnRewardActionClicked(Reward item) {
        this.item = item;

    }
}

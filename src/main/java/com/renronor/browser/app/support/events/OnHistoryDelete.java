/*
 * Wraps a single PageModel given to the constructor; the setter can replace it later, and null is
 * stored unchecked.
 */
package com.renronor.browser.app.support.events;

import com.renronor.browser.app.models.PageModel;

public class OnHistoryDelete {

    private PageModel clicked;

    public PageModel getClicked() {
        return clicked;
    }

    public void setClicked(PageModel clicked) {
        this.clicked = clicked;
    }

    public OnHistoryDelete(PageModel clicked){
        this.clicked = clicked;
    }
}

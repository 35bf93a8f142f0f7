/*
 * Wraps one PageModel reference from the constructor; setClicked swaps it, and getClicked returns
 * whatever was stored last, null included.
 */
package com.renronor.browser.app.support.events;

import com.renronor.browser.app.models.PageModel;

public class OnMostVisitedClicked {

    private PageModel clicked;

    public PageModel getClicked() {
        return clicked;
    }

    public void setClicked(PageModel clicked) {
        this.clicked = clicked;
    }

    public OnMostVisitedClicked(PageModel clicked){
        this.clicked = clicked;
    }
}

/*
 * Wraps one PageModel given to the constructor and exposed through getToDelete; setToDelete
 * replaces it, with null stored unchecked.
 */
package com.renronor.browser.app.support.events.browser;

import com.renronor.browser.app.models.PageModel;

public class OnMostVisitedDelete {

    private PageModel toDelete;

    public OnMostVisitedDelete(PageModel toDelete) {
        this.toDelete = toDelete;
    }

    public PageModel getToDelete() {
        return toDelete;
    }

    public void setToDelete(PageModel toDelete) {
        this.toDelete = toDelete;
    }
}

/*
 * Holds one PageModel; the constructor parameter is named bookmarkClicked but is stored in the
 * bookmark field that getBookmark returns.
 */
package com.renronor.browser.app.support.events.browser;

import com.renronor.browser.app.models.PageModel;

public class OnBookmarkClicked {

    private PageModel bookmark;

    public OnBookmarkClicked(PageModel bookmarkClicked) {
        this.bookmark = bookmarkClicked;
    }

    public PageModel getBookmark() {
        return bookmark;
    }

    public void setBookmark(PageModel bookmark) {
        this.bookmark = bookmark;
    }
}

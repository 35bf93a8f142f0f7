/*
 * Holds one RssItem from the saxrssreader library, set by the constructor and replaceable through
 * the setter.
 */
package com.renronor.browser.app.support.events;

import nl.matshofman.saxrssreader.RssItem;

public class OnNewsClicked {

    private RssItem item;

    public RssItem getItem() {
        return item;
    }

    public void setItem(RssItem item) {
        this.item = item;
    }

    public OnNewsClicked(RssItem item) {
        this.item = item;

    }
}

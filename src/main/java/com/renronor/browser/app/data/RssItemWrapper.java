/*
 * Pairs each parsed RSS item with a mutable shown flag that starts false; convert wraps a whole
 * collection, one new wrapper per item in iteration order.
 */
package com.renronor.browser.app.data;

import java.util.ArrayList;
import java.util.Collection;

import nl.matshofman.saxrssreader.RssItem;

public class RssItemWrapper {

    private RssItem rssItem;
    private boolean isWasShown;

    public RssItemWrapper(RssItem rssItem) {
        this.rssItem = rssItem;
    }

    public RssItem getRssItem() {
        return rssItem;
    }

    public boolean isWasShown() {
        return isWasShown;
    }

    public void setWasShown(boolean wasShown) {
        isWasShown = wasShown;
    }

    /**
     * Returns a new list, which is empty for an empty collection; a null collection throws.
     */
    public static ArrayList<RssItemWrapper> convert(Collection<RssItem> rssItems) {
        ArrayList<RssItemWrapper> rssItemWrappers = new ArrayList<>();
        for (RssItem rssItem : rssItems) {
            rssItemWrappers.add(new RssItemWrapper(rssItem));
        }
        return rssItemWrappers;
    }
}

/*
 * Immutable event carrying only the url to load.
 */
package com.renronor.browser.app.support.events;

/**
 * Asks the browser page to load the url.
 */
public class OnOpenUrl {

    private String url;

    public OnOpenUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

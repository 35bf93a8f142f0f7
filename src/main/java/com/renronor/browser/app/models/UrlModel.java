/*
 * Mutable holder for a stored address; the boxed id starts null, and because setId takes a
 * primitive long it cannot clear it again.
 */
package com.renronor.browser.app.models;

/**
 * A stored URL row: its database id and the address.
 */
public class UrlModel {
    Long id;
    String url;

    public UrlModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

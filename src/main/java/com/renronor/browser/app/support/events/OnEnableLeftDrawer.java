/*
 * Plain event holding the target page's id, set once in the constructor.
 */
package com.renronor.browser.app.support.events;

/**
 * Asks the browser page with this id to enable its left drawer.
 */
public class OnEnableLeftDrawer {

    private Long id;

    public OnEnableLeftDrawer(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

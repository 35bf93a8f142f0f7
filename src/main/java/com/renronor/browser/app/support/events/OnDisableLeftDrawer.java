/*
 * Plain event holding the id of the page it targets, fixed at construction.
 */
package com.renronor.browser.app.support.events;

/**
 * Asks the browser page with this id to disable its left drawer.
 */
public class OnDisableLeftDrawer {

    private Long id;

    public OnDisableLeftDrawer(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

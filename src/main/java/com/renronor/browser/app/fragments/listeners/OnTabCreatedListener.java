/*
 * No-argument callback signalled once a tab has been created.
 */
package com.renronor.browser.app.fragments.listeners;

public interface OnTabCreatedListener {
    void onTabCreated();
}

/*
 * Callback reporting, as one boolean, whether creating an archive page succeeded.
 */
package com.renronor.browser.app.fragments.listeners;

public interface OnCreateArchivePageListener {
    void onArchivePageCreated(boolean success);
}

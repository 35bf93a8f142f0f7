/*
 * Callback handing over the TabModel of the tab that was deleted.
 */
package com.renronor.browser.app.fragments.listeners;

import com.renronor.browser.app.models.TabModel;

public interface OnTabDeleteListener {
    void onTabDelete(TabModel deletedTab);
}

/*
 * Callback carrying the index of the page that is selected after a tab change.
 */
package com.renronor.browser.app.fragments.club.interfaces;

public interface OnTabChanged {
    void onTabChanged(int selectedPageIndex);
}

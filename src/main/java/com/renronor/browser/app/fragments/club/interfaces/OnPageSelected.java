/*
 * Single-method callback with no arguments and no result, for notice of a page selection.
 */
package com.renronor.browser.app.fragments.club.interfaces;

public interface OnPageSelected {
    void onPageSelected();
}

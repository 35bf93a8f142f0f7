package com.renronor.browser.app.activities;

/**
 * An activity hosting the guide; told when the user leaves its last page.
 */
public interface OnGuideShowedListener {
    void onGuideShowed();
}

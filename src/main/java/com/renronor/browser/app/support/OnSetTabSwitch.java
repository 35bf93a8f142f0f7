/*
 * Event value carrying one flag fixed at construction and read through isTabSwitch.
 */
package com.renronor.browser.app.support;

/**
 * Posted when the tab list asks for a new tab, so the next tab change comes from the tab list.
 */
public class OnSetTabSwitch {

    private boolean tabSwitch;

    public OnSetTabSwitch(boolean tabSwitch) {
        this.tabSwitch = tabSwitch;
    }

    public boolean isTabSwitch() {
        return tabSwitch;
    }
}

/*
 * Holds no data at all; the only constructor takes no arguments and does nothing.
 */
package com.renronor.browser.app.support.events;

public class OnMenuOpened {

    public OnMenuOpened() {

    }
}

/*
 * Has no fields; its one constructor takes no arguments and is empty.
 */
package com.renronor.browser.app.support.events.dashboard;

public class OnDrawerHasClosed {

    public OnDrawerHasClosed() {

    }
}

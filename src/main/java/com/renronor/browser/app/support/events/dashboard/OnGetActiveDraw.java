/*
 * Stateless holder; its single constructor takes no arguments and does nothing.
 */
package com.renronor.browser.app.support.events.dashboard;

public class OnGetActiveDraw {

    public OnGetActiveDraw() {

    }
}

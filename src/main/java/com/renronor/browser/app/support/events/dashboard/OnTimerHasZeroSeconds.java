/*
 * Holds no state; the only constructor takes no arguments and has an empty body.
 */
package com.renronor.browser.app.support.events.dashboard;

public class OnTimerHasZeroSeconds {

    public OnTimerHasZeroSeconds() {

    }
}

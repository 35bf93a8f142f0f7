/*
 * Has no fields; its one constructor takes no arguments and does nothing.
 */
package com.renronor.browser.app.support.events;

public class OnSaveClicked {

    public OnSaveClicked() {

    }
}

/*
 * No fields to carry; the one constructor is empty and argument-free.
 */
package com.renronor.browser.app.support.events;

public class OnProfileUpdated {

    public OnProfileUpdated() {

    }
}

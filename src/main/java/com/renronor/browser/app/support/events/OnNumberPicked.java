/*
 * Event holding the settled selection as text, fixed at construction.
 */
package com.renronor.browser.app.support.events;

/**
 * Posted by PickerView when its selection settles.
 */
public class OnNumberPicked {

    private String selected;

    public OnNumberPicked(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }
}

/*
 * Carries one ProfileImageEvent constant, set in the constructor and replaceable through setEvent;
 * the nested enum has three values with no fields, and null is accepted.
 */
package com.renronor.browser.app.support.events;

public class OnSetProfileImage {

    private ProfileImageEvent event;

    public ProfileImageEvent getEvent() {
        return event;
    }

    public void setEvent(ProfileImageEvent event) {
        this.event = event;
    }

    public OnSetProfileImage(ProfileImageEvent event) {
        this.event = event;
    }

    public enum ProfileImageEvent {
        PROFILE_UPDATED(),
        START(),
        LOGOUT()
    }
}

/*
 * Has no fields; the single constructor takes no arguments and is empty.
 */
package com.renronor.browser.app.support.events;

public class OnPhotoPickedError {

    public OnPhotoPickedError() {

    }
}

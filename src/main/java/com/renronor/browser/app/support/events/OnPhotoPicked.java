/*
 * Pairs a File with a MIME type string in one mutable holder with a getter and setter for each,
 * and no checks on either value.
 */
package com.renronor.browser.app.support.events;

import java.io.File;

public class OnPhotoPicked {

    /**
     * Package-private fields, so classes in this package can read or write them without the
     * accessors.
     */
    File pickedPhoto;
    String mimeType;

    public File getPickedPhoto() {
        return pickedPhoto;
    }

    public void setPickedPhoto(File pickedPhoto) {
        this.pickedPhoto = pickedPhoto;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Takes the MIME type first and the file second.
     */
    public OnPhotoPicked(String mimeType, File pickedPhoto) {
        this.mimeType = mimeType;
        this.pickedPhoto = pickedPhoto;
    }
}

/*
 * Checked exception that carries only a text message, which it passes to Exception.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

public class GooglShortenerException extends Exception {
    public GooglShortenerException(String detailMessage) {
        super(detailMessage);
    }
}

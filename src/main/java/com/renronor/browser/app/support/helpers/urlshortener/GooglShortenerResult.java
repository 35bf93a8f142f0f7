/*
 * Immutable outcome of one shortening attempt: a status plus the short url, which
 * GoogleShortenerPerformer sets only together with SUCCESS.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

/**
 * The outcome of shortening a url: the short url on success, otherwise only why it failed.
 */
public class GooglShortenerResult {

    /**
     * IO_EXCEPTION means the service was not reached; RESPONSE_ERROR means it answered with an
     * error status or with a body holding no usable id.
     */
    public enum Status {
        SUCCESS,
        IO_EXCEPTION,
        RESPONSE_ERROR
    }

    private final Status status;
    private final String shortenedUrl;

    public GooglShortenerResult(Status status, String shortenedUrl) {
        this.status = status;
        this.shortenedUrl = shortenedUrl;
    }

    public Status getStatus() {
        return status;
    }

    public String getShortenedUrl() {
        return shortenedUrl;
    }

    @Override
    public String toString() {
        // A failure prints its status followed by null, for example "IO_EXCEPTION null".
        return status + " " + shortenedUrl;
    }
}

/*
 * Immutable value passed from GooglShortenerRequestBuilder to GoogleShortenerPerformer: the full
 * endpoint, query string included, and the url the caller wants shortened.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

/**
 * Where to ask (the shortener address with its key) and which url to shorten.
 */
public class GooglShortenerRequest {

    private final String serviceUrl;
    private final String longUrl;

    public GooglShortenerRequest(String serviceUrl, String longUrl) {
        this.serviceUrl = serviceUrl;
        this.longUrl = longUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getLongUrl() {
        return longUrl;
    }
}

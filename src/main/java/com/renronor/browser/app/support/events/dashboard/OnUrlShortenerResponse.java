/*
 * Pairs a GooglShortenerResult with a phone-number string in one mutable holder. Both come from
 * the constructor, result first, and either can be replaced through its setter or left null.
 */
package com.renronor.browser.app.support.events.dashboard;

import com.renronor.browser.app.support.helpers.urlshortener.GooglShortenerResult;

public class OnUrlShortenerResponse {

    private GooglShortenerResult result;
    /**
     * Plain String with no format check on its contents.
     */
    private String smsNumber;

    public GooglShortenerResult getResult() {
        return result;
    }

    public void setResult(GooglShortenerResult result) {
        this.result = result;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public OnUrlShortenerResponse(GooglShortenerResult result, String smsNumber) {
        this.result = result;
        this.smsNumber = smsNumber;
    }
}

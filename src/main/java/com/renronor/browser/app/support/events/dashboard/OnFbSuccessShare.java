/*
 * Wraps the Facebook SDK's Sharer.Result, stored exactly as given by the constructor or setter,
 * with no further processing.
 */
package com.renronor.browser.app.support.events.dashboard;

import com.facebook.share.Sharer;

public class OnFbSuccessShare {

    private Sharer.Result result;

    public Sharer.Result getResult() {
        return result;
    }

    public void setResult(Sharer.Result result) {
        this.result = result;
    }

    public OnFbSuccessShare(Sharer.Result result) {
        this.result = result;

    }
}

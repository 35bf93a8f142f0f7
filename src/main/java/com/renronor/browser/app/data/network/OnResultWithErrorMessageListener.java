package com.renronor.browser.app.data.network;

public interface OnResultWithErrorMessageListener<T> extends BaseOnResultListener {
    /**
     * Adds a messageUrl argument, so implementers have a different signature.
     */
    void onResult(T result, boolean success, String messageUrl);
}

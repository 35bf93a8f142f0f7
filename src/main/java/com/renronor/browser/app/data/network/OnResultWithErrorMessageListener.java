package com.renronor.browser.app.data.network;

public interface OnResultWithErrorMessageListener<T> extends BaseOnResultListener {
    /**
     * Adds an errorMessage argument, so implementers have a different signature.
     */
    void onResult(T result, boolean error, String errorMessage);
}

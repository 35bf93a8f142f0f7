package com.renronor.browser.app.data.network;

public interface OnResultListener<T> extends BaseOnResultListener {
    /**
     * Delivers a result together with an error flag.
     */
    void onResult(T result, boolean error);
}

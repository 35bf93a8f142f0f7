package com.renronor.browser.app.data.network;

public interface OnResultListener<T> extends BaseOnResultListener {
    /**
     * Delivers a result together with a success flag.
     */
    void onResult(T result, boolean success);
}

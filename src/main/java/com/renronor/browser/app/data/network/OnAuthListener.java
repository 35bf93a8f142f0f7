package com.renronor.browser.app.data.network;

public interface OnAuthListener {
    /**
     * Receives a URL and whether the attempt succeeded.
     */
    void onOAuth(String url, boolean success);
}

package com.renronor.browser.app.data.network;

public interface OnAuthListener {
    /**
     * Receives the token and whether the attempt failed.
     */
    void onOAuth(String token, boolean error);
}

/*
 * Holds a token read from or written to the JSON key Token, exposed through getToken.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

public class RebindResponseModel {
    @SerializedName("Token")
    String Token;

    public RebindResponseModel(String token) {
        Token = token;
    }

    public String getToken() {
        return Token;
    }
}

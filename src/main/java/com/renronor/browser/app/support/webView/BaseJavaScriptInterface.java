package com.renronor.browser.app.support.webView;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.helpers.NetworkHelper;

public class BaseJavaScriptInterface {
    @JavascriptInterface
    public void passHTMLPage(String htmlPage) {
        int length = htmlPage.length();
    }

    @JavascriptInterface
    public String getOAuthToken() {
        return WebLogic.getInstance().getOAuthToken();
    }

    @JavascriptInterface
    public String getDomain(String url) {
        return NetworkHelper.getDomain(url);
    }

    @JavascriptInterface
    public String getCoinsJson() {
        Gson gson = new Gson();
        String jsonCoins = gson.toJson(UserData.getInstance().getUserCredits());
        return jsonCoins;
    }

    @JavascriptInterface
    public String getTrackingId() {
        return UserData.getInstance().getTrackingId();
    }
}

/*
 * Exposes values to JavaScript in a web view under the name INTERFACE: an OAuth token, the domain
 * of a URL, the user's credits as JSON and a tracking id. setFor decides for each URL whether the
 * bridge is attached. Each @JavascriptInterface method reads from app singletons or helpers at the
 * moment it is called.
 */
package com.renronor.browser.app.support.webView;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.helpers.NetworkHelper;

public class BaseJavaScriptInterface {

    /**
     * Only pages of the club server get the bridge as INTERFACE, and only from API 17, where a
     * page can call nothing but its @JavascriptInterface methods; any other page loses it. It
     * takes effect from the next page that loads.
     */
    public static void setFor(WebView webView, BaseJavaScriptInterface bridge, String url) {
        // A slash is added to both sides before comparing, so the server root matches itself. A
        // host that only starts with the same text does not match; for example, a.com.x.org fails
        // for server a.com. The comparison ignores case.
        if (Build.VERSION.SDK_INT >= 17 && url != null
                && (url.toLowerCase() + "/").startsWith(WebLogic.URL_SERVER.toLowerCase() + "/")) {
            webView.addJavascriptInterface(bridge, "INTERFACE");
        } else {
            webView.removeJavascriptInterface("INTERFACE");
        }
    }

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
        // Gson serializes whatever getUserCredits returns; a null credits object gives the string
        // null.
        String jsonCoins = gson.toJson(UserData.getInstance().getUserCredits());
        return jsonCoins;
    }

    @JavascriptInterface
    public String getTrackingId() {
        return UserData.getInstance().getTrackingId();
    }
}

/*
 * Detects a web login by watching page starts. When a page on the app's server opens while the
 * user is logged out on the web, that is remembered. The next page start that finds the user
 * logged in then sends a single logged-on event.
 */
package com.renronor.browser.app.support.webView;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;

public class AppSpecificWebViewClient extends AssetIncludeWorkaroundWebViewClient {

    private boolean wasLoggedOut = false;

    public AppSpecificWebViewClient(Context context) {
        super(context);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // This check runs before the flag is updated for the current URL, so the event fires on
        // the page after the server page, and only once until the flag is set again.
        if (wasLoggedOut && UserData.getInstance().isLoggedInWeb()) {
            EventManager.getInstance().sendLoggedOnWebEvent();
            wasLoggedOut = false;
        }

        if (url.startsWith(WebLogic.URL_SERVER)) {
            wasLoggedOut = !UserData.getInstance().isLoggedInWeb();
        }
    }

}

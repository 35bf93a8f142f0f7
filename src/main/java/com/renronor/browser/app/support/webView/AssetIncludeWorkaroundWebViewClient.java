/*
 * Serves files from the app's assets to the web view when a page asks for a URL under the
 * android_asset file prefix. Any other URL, or an asset that cannot be opened, falls through to
 * the parent client.
 */
package com.renronor.browser.app.support.webView;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allows import like `file:///android_asset/images/aboutGznDay.png`
 */
public class AssetIncludeWorkaroundWebViewClient extends BaseBrowserClient {

    public AssetIncludeWorkaroundWebViewClient(Context context) {
        super(context);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        InputStream stream = inputStreamForAndroidResource(url);
        // MIME type and encoding are passed as null, so the web view must work out the content
        // itself.
        return stream != null ? new WebResourceResponse(null, null, stream) : super.shouldInterceptRequest(view, url);
    }

    private InputStream inputStreamForAndroidResource(String url) {
        if (url.startsWith("file:///android_asset/")) {
            // Stripping the prefix and parsing the rest as a relative URI drops any query, so
            // images/a.png?v=2 opens the asset path images/a.png.
            Uri uri = Uri.parse(url.replaceFirst("file:///android_asset/", ""));
            try {
                return getContext().getAssets().open(uri.getPath(), AssetManager.ACCESS_STREAMING);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}

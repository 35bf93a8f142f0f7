/*
 * Derives the endpoint from a string resource each time a request is built, so App.getInstance()
 * must already be available when buildRequest runs.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

import android.net.Uri;
import android.text.TextUtils;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;

/**
 * Builds a request to the shortener set in R.string.url_shortener_url, passing the API key as the
 * "key" query parameter when there is one.
 */
public class GooglShortenerRequestBuilder {

    public GooglShortenerRequest buildRequest(String longUrl, String apiKey) {
        Uri.Builder serviceUrl = Uri.parse(App.getInstance().getString(R.string.url_shortener_url)).buildUpon();
        // A null or empty key leaves the resource address as it is; otherwise appendQueryParameter
        // adds the key, encoded, after any query already present.
        if (!TextUtils.isEmpty(apiKey)) {
            serviceUrl.appendQueryParameter("key", apiKey);
        }
        return new GooglShortenerRequest(serviceUrl.build().toString(), longUrl);
    }
}

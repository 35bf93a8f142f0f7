/*
 * Shortens one long URL off the main thread and posts the outcome on the app event bus, together
 * with the SMS number given at construction. doInBackground builds a request from the constructor
 * fields and runs it through a new performer with a fresh OkHttpClient. onPostExecute then wraps
 * the result in an OnUrlShortenerResponse.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

import android.os.AsyncTask;

import com.renronor.browser.app.App;
import com.renronor.browser.app.support.events.dashboard.OnUrlShortenerResponse;
import com.squareup.okhttp.OkHttpClient;

import timber.log.Timber;

public class GoogleShortenerTask extends AsyncTask<String, Void, Object> {
    String longUrl = "";
    String apiKey = "";
    String smsNumber = "";

    public GoogleShortenerTask(String urlStr, String key, String sms) {
        longUrl = urlStr;
        apiKey = key;
        smsNumber = sms;
    }

    @Override
    protected Object doInBackground(String... url) {
        GoogleShortenerPerformer shortener = new GoogleShortenerPerformer(new OkHttpClient());
        GooglShortenerRequest request = new GooglShortenerRequestBuilder().buildRequest(longUrl, apiKey);
        return shortener.shortenUrl(request);
    }

    @Override
    protected void onPostExecute(Object response) {
        super.onPostExecute(response);
        Timber.v("onPostExecute GooglShortenerTask " + response);
        // This runs on the main thread. A null result is posted as null, and a result of any other
        // type fails the cast.
        App.getBus().post(new OnUrlShortenerResponse((GooglShortenerResult) response, smsNumber));
    }
}

/*
 * Turns a GooglShortenerRequest into a blocking HTTP POST through the injected OkHttp client and
 * maps every outcome onto a GooglShortenerResult. Gson builds the body and parses the reply into a
 * JsonObject. Network and response problems are logged through Timber and become a status, so
 * callers branch on getStatus() instead of catching.
 */
package com.renronor.browser.app.support.helpers.urlshortener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;

import timber.log.Timber;

/**
 * POSTs {"longUrl": url} as JSON to the shortener and reads the short url from the "id" of its
 * answer. Failures are reported in the result's status, never thrown.
 */
public class GoogleShortenerPerformer {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public GoogleShortenerPerformer(OkHttpClient client) {
        this.client = client;
    }

    public GooglShortenerResult shortenUrl(GooglShortenerRequest request) {
        // Serialising a single-entry map yields {"longUrl":"..."}, with the url escaped as a JSON
        // string.
        String body = gson.toJson(Collections.singletonMap("longUrl", request.getLongUrl()));
        Request httpRequest = new Request.Builder()
                .url(request.getServiceUrl())
                .post(RequestBody.create(JSON, body))
                .build();
        try {
            // execute() blocks until the reply arrives, so this method has to be called off the
            // main thread.
            Response response = client.newCall(httpRequest).execute();
            // The body is read before the status check so that an error reply's text can go into
            // the exception message.
            String answer = response.body().string();
            if (!response.isSuccessful()) {
                // Thrown only to reach the RESPONSE_ERROR branch below, carrying the status code
                // and the body for the log.
                throw new GooglShortenerException("Shortener answered " + response.code() + ": " + answer);
            }
            JsonObject json = gson.fromJson(answer, JsonObject.class);
            // fromJson gives null for an empty body, which is then handled like a reply that has
            // no id.
            JsonElement id = json == null ? null : json.get("id");
            if (id == null || id.isJsonNull()) {
                throw new GooglShortenerException("No short url in: " + answer);
            }
            return new GooglShortenerResult(GooglShortenerResult.Status.SUCCESS, id.getAsString());
        } catch (IOException e) {
            Timber.e(e, "Url shortener not reached");
            return new GooglShortenerResult(GooglShortenerResult.Status.IO_EXCEPTION, null);
        } catch (GooglShortenerException | JsonParseException e) {
            Timber.e(e, "Url shortener failed");
            return new GooglShortenerResult(GooglShortenerResult.Status.RESPONSE_ERROR, null);
        }
    }
}

/*
 * Static network helpers: header lists built from two static strings that must be set beforehand,
 * WebView cookie parsing, URL trimming, a connectivity check through App's context, and the
 * settings for browser WebViews. Header lists are new on each call, so callers may add to them.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renronor.browser.app.App;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Request headers, WebView cookies and settings, and the connectivity state.
 */
public class NetworkHelper {

    /**
     * Unset until setAppVersion or setUserAgent is called; until then the matching header is left
     * out.
     */
    private static String appVersion;
    private static String userAgent;

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Headers for requests without a token: JSON answers, the app version and the user agent.
     */
    public static List<NameValuePair> getRequestHeaders() {
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Accept", "application/json"));
        // TextUtils.isEmpty covers null as well as "", so an unset value drops the header rather
        // than sending an empty one.
        if (!TextUtils.isEmpty(appVersion)) {
            headers.add(new BasicNameValuePair("X-App-Version", appVersion));
        }
        if (!TextUtils.isEmpty(userAgent)) {
            headers.add(new BasicNameValuePair("User-Agent", userAgent));
        }
        return headers;
    }

    /**
     * Backend headers: those of getRequestHeaders plus the JSON body type, the bearer token and the
     * campaign values, as the Retrofit interceptor in WebLogic sends them.
     */
    public static List<NameValuePair> getRequestHeadersWithToken(String token) {
        // getRequestHeaders returns a fresh list, so the additions here change no other caller's
        // headers.
        List<NameValuePair> headers = getRequestHeaders();
        headers.add(new BasicNameValuePair("Content-Type", "application/json; charset=utf-8"));
        headers.add(new BasicNameValuePair("Authorization", "Bearer " + token));
        // Both campaign headers are always added, with "" passed as the default when nothing is
        // stored.
        headers.add(new BasicNameValuePair("X-Campaign-Code", SharedPreferenceHelper.getString(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_CAMPAIGN, "")));
        headers.add(new BasicNameValuePair("X-Campaign-Source", SharedPreferenceHelper.getString(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_SOURCE, "")));
        return headers;
    }

    /**
     * The WebView cookies sent to url (a URL or a bare domain). Each cookie's value is its whole
     * "name=value" pair, which is what UserData and AffiliateHelper match against. Never null.
     */
    public static List<BasicClientCookie> getCookies(String url) {
        List<BasicClientCookie> cookies = new ArrayList<>();
        // CookieManager joins cookies as "name=value; name2=value2" and gives null when there are
        // none.
        String cookieString = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(cookieString)) {
            return cookies;
        }
        for (String pair : cookieString.split(";")) {
            pair = pair.trim();
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // For example, "sid=abc; theme=dark" gives cookies named sid and theme with values
            // "sid=abc" and "theme=dark"; a pair without '=' uses its whole text as both name and
            // value.
            cookies.add(new BasicClientCookie(eq < 0 ? pair : pair.substring(0, eq), pair));
        }
        return cookies;
    }

    /**
     * The host of url without a leading "www.", lower-cased; "" when there is none. A url without a
     * scheme is read as http.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase(Locale.US);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * "https://host/path" gives "host/path".
     */
    public static String removeProtocol(String url) {
        // The anchored pattern is a URI scheme (a letter, then letters, digits, '+', '.' or '-')
        // followed by "://". Text without it comes back unchanged, so "mailto:x" keeps its scheme.
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no default network, and a network that is still
        // connecting also counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Settings for a WebView that shows ordinary web pages.
     */
    public static void setBrowserWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Geolocation also needs the WebChromeClient to grant each page's request; this setting
        // only lets pages ask.
        settings.setGeolocationEnabled(true);
        // With the wide viewport, pages are laid out at their declared viewport width and first
        // shown zoomed out to fit.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }
}

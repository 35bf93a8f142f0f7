/*
 * Decides which links the web view hands to other apps instead of loading them itself. The URL is
 * tested against an ordered chain of prefixes and patterns: maps intent, geo, maps web page, tel,
 * sms, mailto, then Play store app page. Each match builds an Intent, started from the context
 * given at construction, and returns true so the web view does not load the link. Any other URL
 * gets WebViewClient's default decision.
 */
package com.renronor.browser.app.support.webView;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renronor.browser.app.R;
import com.renronor.browser.app.support.helpers.IntentAndPackageHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base web view client;
 */
public class BaseBrowserClient extends WebViewClient {
    public static final String GMAIL_APP = "com.google.android.gm";
    private static final String GOOGLE_MAPS_APP = "com.google.android.apps.maps";

    /**
     * find() allows a match anywhere in the URL, and group 1 takes everything after id=. For
     * example, details?id=com.a.b&hl=en captures com.a.b&hl=en.
     */
    private static final String MASK_URI_PLAY_MARKET = "https?://play\\.google\\.com/store/apps/details\\?id=(.*)";

    private static final String PREFIX_GEO = "geo:";
    private static final String PREFIX_TEL = "tel:";
    private static final String PREFIX_MAILTO = "mailto:";
    private static final String PREFIX_SMS = "sms:";
    private static final String PREFIX_MAP_INTENT = "intent://maps.google";
    private static final String GOOGLE_MAPS_MASK = "https?://maps\\.google.*";

    private Context mContext;

    public Context getContext() {
        return mContext;
    }

    public BaseBrowserClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isLoadingOverridden;

        final Context context = getContext();
        // Intent for google maps
        if (url.startsWith(PREFIX_MAP_INTENT)) {
            isLoadingOverridden = true;
            url = url.replaceFirst("^intent", "http");
            // If Maps is installed, its activity is named explicitly. Otherwise the store page
            // opens, and if nothing handles that either, the store's web URL loads in this view.
            if (IntentAndPackageHelper.isPackageExisted(context, GOOGLE_MAPS_APP)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setComponent(new ComponentName(GOOGLE_MAPS_APP, "com.google.android.maps.MapsActivity"));
                context.startActivity(intent);
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                     IntentAndPackageHelper.buildPlayMarketAppUri(GOOGLE_MAPS_APP)));
                } catch (ActivityNotFoundException anf) {
                    view.loadUrl(IntentAndPackageHelper.buildHttpAppUrl(GOOGLE_MAPS_APP));
                }
            }
            // Geo-location
        } else if (url.startsWith(PREFIX_GEO)) {
            isLoadingOverridden = true;
            // Any app that handles geo: URIs may answer. Only when none exists does this fall back
            // to the Maps store page and then its web URL.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.putExtra("new tab", true);
                context.startActivity(intent);
            } catch (final android.content.ActivityNotFoundException anfe) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                     IntentAndPackageHelper.buildPlayMarketAppUri(GOOGLE_MAPS_APP)));
                } catch (ActivityNotFoundException anf) {
                    view.loadUrl(IntentAndPackageHelper.buildHttpAppUrl(GOOGLE_MAPS_APP));
                }
            }
            // Google Map
        } else if (url.matches(GOOGLE_MAPS_MASK)) {
            isLoadingOverridden = true;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra("new tab", true);
            context.startActivity(intent);
            // Phone call
        } else if (url.startsWith(PREFIX_TEL)) {
            isLoadingOverridden = true;
            // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No dialer on the device, as on a tablet; the page stays as it is.
            }
            // SMS
        } else if (url.startsWith(PREFIX_SMS)) {
            isLoadingOverridden = true;
            Intent intent;

            if (url.contains("body=")) {
                // Everything after body= becomes the message, and the recipient is the text
                // between sms: and the first ?, & or ;. For example, sms:+123?body=Hi%20there has
                // body= at index 9, giving the message Hi there and the address +123.
                int indexBody = url.indexOf("body=");
                String message = url.substring(indexBody + 5);
                try {
                    message = URLDecoder.decode(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Not necessary to catch exception. Just set message as is.
                }
                intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("sms_body", message);
                // The recipient goes before the query, as in sms:+123?body=...
                intent.putExtra("address", Uri.decode(url.substring(PREFIX_SMS.length(), indexBody).replaceAll("[?&;].*", "")));
                // The intent carries no data URI, so it resolves by this MIME type alone.
                intent.setType("vnd.android-dir/mms-sms");
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Unlike tel and mailto, a missing SMS app is reported to the user.
                Toast.makeText(context, R.string.your_device_cannot_send_sms, Toast.LENGTH_LONG).show();
            }
            // Send mail
        } else if (url.startsWith(PREFIX_MAILTO)) {
            isLoadingOverridden = true;
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No mail app on the device; the page stays as it is.
            }
            // Google play
        } else {
            final Pattern pattern = Pattern.compile(MASK_URI_PLAY_MARKET);
            final Matcher matcher = pattern.matcher(url);
            // The store app must be installed; otherwise Play links load as ordinary pages.
            if (matcher.find() && IntentAndPackageHelper.isGooglePlayApplicationExists(context)) {
                final String appPackage = matcher.group(1);
                isLoadingOverridden = true;
                context.startActivity(new Intent(Intent.ACTION_VIEW, IntentAndPackageHelper.buildPlayMarketAppUri(appPackage)));
            } else {
                // WebViewClient's default handles every URL that no branch above claimed.
                isLoadingOverridden = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return isLoadingOverridden;
    }
}

/*
 * Checks the terms page shown in the app's WebView screen, reached from the login screen's bottom
 * link once the app is authorized. The test confirms that the page loads the backend's terms URL
 * and exposes a JavaScript bridge with the session token, tracking id and credits. It checks that
 * the bridge drops and returns as links leave and come back to the server, and that scripts are
 * injected after loading. It also checks that a page's file input goes through a picker, and that
 * an offline panel appears whose Retry reloads the page. It drives the WebView's clients directly
 * rather than loading real pages.
 */
package com.renronor.browser.app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.TermsAndConditionsActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.webView.BaseJavaScriptInterface;
import com.renronor.browser.app.views.ExtendedWebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B9: the in-app web page with its JavaScript bridge, and its offline panel's Retry. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * One backend serves every test in the class; it starts before the first test and stops after
     * the last.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void termsPageShowsWithItsBridgeAndScriptAndRetryReloadsWhenOffline() throws Exception {
        LoginActivity login = firstRunToLogin();
        login.findViewById(R.id.bottom).performClick();
        // Waits until WebLogic is authorized, since the bridge check below needs a non-empty OAuth
        // token.
        idleUntil("the app's authorization", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebLogic.getInstance().isAuthorized();
            }
        });
        TermsAndConditionsActivity terms = start(nextStarted(TermsAndConditionsActivity.class));
        idle();

        WebView web = (WebView) terms.findViewById(R.id.webView);
        String url = WebLogic.URL_TERMS_AND_CONDITIONS;
        // The terms URL is a fixed local address, and the screen must both load it and show it as
        // text.
        assertEquals("http://127.0.0.1:8085/Home/Terms/", url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(url, ((TextView) terms.findViewById(R.id.textView_url)).getText().toString());

        // The bridge is registered under the name INTERFACE. Its getters must mirror WebLogic and
        // UserData, with the credits serialized by Gson in the same way.
        BaseJavaScriptInterface bridge = (BaseJavaScriptInterface) shadowOf(web).getJavascriptInterface("INTERFACE");
        assertEquals(WebLogic.getInstance().getOAuthToken(), bridge.getOAuthToken());
        assertTrue(bridge.getOAuthToken().length() > 0);
        assertEquals(UserData.getInstance().getTrackingId(), bridge.getTrackingId());
        assertEquals(new Gson().toJson(UserData.getInstance().getUserCredits()), bridge.getCoinsJson());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link away from the club's server drops the bridge; a link back to it brings it back.
        client.shouldOverrideUrlLoading(web, "https://example.org/");
        assertNull(shadowOf(web).getJavascriptInterface("INTERFACE"));
        client.shouldOverrideUrlLoading(web, url);
        assertEquals(bridge, shadowOf(web).getJavascriptInterface("INTERFACE"));
        // A finished load that reports a URL other than the terms URL leaves the last loaded URL
        // unchanged.
        client.onPageFinished(web, "http://other.test/Home/Terms/");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Starting a load shows the stop button and the progress bar; finishing it shows refresh
        // and hides the progress bar.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.button_stop_loading).getVisibility());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.progressBar).getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.button_refresh).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.progressBar).getVisibility());
        // The club's page, and no other, gets the coins script from the assets.
        String injected = shadowOf(web).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        assertTrue(injected.contains(Base64.encodeToString(asset("anonymousCoins.js"), Base64.NO_WRAP)));
        String script = "http://127.0.0.1:8085/app.js";
        ((ExtendedWebView) web).injectRemoteJavascript(script);
        injected = shadowOf(web).getLastLoadedUrl();
        assertTrue(injected.startsWith("javascript:"));
        assertTrue(injected.contains(Base64.encodeToString(script.getBytes(), Base64.NO_WRAP)));

        // A page's file input opens the picker, and the picked file goes back to the page.
        final Uri[][] picked = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(terms).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Replying RESULT_OK with a content Uri must give the callback an array whose first
        // element is that Uri.
        shadowOf(terms).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);

        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        // The active network is marked disconnected before the load error is reported, and the
        // offline panel must then be visible.
        shadowOf(active).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
        View offline = terms.findViewById(R.id.fragment_offline);
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.findViewById(R.id.button_retry).performClick();
        // Retry reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        shadowOf(active).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // With the network connected again, a progress update at 80 hides the offline panel, and
        // the screen stays open.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 80);
        assertEquals(View.GONE, offline.getVisibility());
        assertFalse(terms.isFinishing());
    }

    /**
     * Reads a whole asset as bytes. The \A delimiter makes Scanner return the entire stream as one
     * token, and ISO-8859-1 maps each byte to one char and back, so the bytes come out unchanged.
     * An empty asset makes next() throw.
     */
    private static byte[] asset(String name) throws Exception {
        InputStream in = app().getAssets().open(name);
        byte[] bytes = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().getBytes("ISO-8859-1");
        in.close();
        return bytes;
    }
}

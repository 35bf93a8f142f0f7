package com.renronor.browser.app.club;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookActivity;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.club.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static void dump(android.view.View v, String ind) { System.out.println(ind + v); if (v instanceof WebView) System.out.println(ind + "URL " + shadowOf((WebView) v).getLastLoadedUrl() + " client " + shadowOf((WebView) v).getWebViewClient()); if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  "); }
    static WebView findWebView(android.view.View v) { if (v instanceof WebView) return (WebView) v; if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i)); if (w != null) return w; } return null; }
    @Test
    public void facebook() throws Exception {
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.button_facebook);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        System.out.println("STARTED " + started.intent + " " + started.requestCode);
        org.robolectric.android.controller.ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, started.intent);
        FacebookActivity fb = c.get();
        shadowOf(fb).setCallingActivity(login.getComponentName());
        c.setup();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " finishing=" + fb.isFinishing() + " result=" + shadowOf(fb).getResultCode() + " " + shadowOf(fb).getResultIntent());
        WebView page = (WebView) d.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
        page = findWebView(d.getWindow().getDecorView());
        String signed = "sig." + android.util.Base64.encodeToString("{\"user_id\":\"1234567890\"}".getBytes("UTF-8"), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=EAAtoken42&expires_in=5183999&signed_request=" + signed + "&granted_scopes=email%2Cuser_friends&denied_scopes=");
        idle();
        System.out.println("finishing=" + fb.isFinishing() + " result=" + shadowOf(fb).getResultCode() + " " + shadowOf(fb).getResultIntent());
        { Object r = shadowOf(fb).getResultIntent().getExtras().get("com.facebook.LoginFragment:Result"); for (java.lang.reflect.Field f : r.getClass().getDeclaredFields()) { f.setAccessible(true); System.out.println(f.getName() + "=" + f.get(r)); } }
        shadowOf(login).receiveResult(started.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        final LoginActivity l = login;
        idleUntil("fb login", new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return l.isFinishing() || dialogMessage() != null; } });
        System.out.println("DIALOG " + dialogMessage() + " user " + com.renronor.browser.app.data.UserData.getInstance().getUserName());
    }
}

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

    @Test
    public void facebook() throws Exception {
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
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
        if (shadowOf(fb).getResultIntent() != null) System.out.println(shadowOf(fb).getResultIntent().getExtras().get("com.facebook.LoginFragment:Result"));
        for (android.support.v4.app.Fragment f : fb.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
    }
}

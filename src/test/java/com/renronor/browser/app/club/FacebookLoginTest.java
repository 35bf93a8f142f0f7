/*
 * Signs in with Facebook from the login screen through the SDK's own FacebookActivity, in a fixed
 * order. The test starts the activity from the login screen's request, finds the web dialog it
 * shows, and ends that dialog with a success redirect carrying a token. It then hands the SDK's
 * result back to the login screen, waits for the browser, and checks the token, the user name and
 * the backend's web page.
 */
package com.renronor.browser.app.club;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.renronor.browser.app.ClubDrawer;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.data.UserData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.club.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * C3 sign in with Facebook. The SDK's own login activity runs; Facebook's servers are a host
 * these machines lack, so the test plays Facebook's login page: it redirects the SDK's web dialog
 * to the redirect URI with a token, as the page does after the user accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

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
    public void facebookLoginLinksTheAccountAndSignsIn() throws Exception {
        ClubDrawer.deviceForFacebook();
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.button_facebook);

        // The Facebook button starts FacebookActivity for a result. The test builds that activity
        // from the same intent and sets the login screen as its caller before setup runs its
        // lifecycle.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, request.intent);
        FacebookActivity facebook = controller.get();
        shadowOf(facebook).setCallingActivity(login.getComponentName());
        controller.setup();

        // The SDK shows its web login in a dialog; its WebView is found by searching the dialog's
        // view tree and must be loading the OAuth dialog URL.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = findWebView(dialog.getWindow().getDecorView());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/dialog/oauth"));
        // The signed request is a signature part and a URL-safe, unwrapped Base64 JSON payload
        // with a user id, joined by a dot.
        String signedRequest = "sig." + Base64.encodeToString("{\"user_id\":\"1234567890\"}".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=EAAGm0PX4ZCps"
                + "&expires_in=5183999&signed_request=" + signedRequest + "&granted_scopes=email%2Cuser_friends&denied_scopes=");
        idle();
        assertTrue(facebook.isFinishing());

        // The SDK's result reaches the login screen as the reply to its request; browserAfter then
        // waits for the login to close and the browser to open.
        shadowOf(login).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        browserAfter(login);
        // The token from the redirect becomes the SDK's current token, and the app's user name
        // starts with a fixed prefix. The backend's web sign-in page, fetched with the WebView's
        // cookies, must show that same name.
        assertEquals("EAAGm0PX4ZCps", AccessToken.getCurrentAccessToken().getToken());
        assertTrue(UserData.getInstance().getUserName().startsWith("Facebook User "));
        assertTrue(webSignInPage().contains("Signed in as " + UserData.getInstance().getUserName()));
    }

    /**
     * A depth-first search that returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

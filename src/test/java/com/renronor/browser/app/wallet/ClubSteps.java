/*
 * Drives one member through the club drawer of the browser's current tab, building on ClubDrawer's
 * browser, main, tap, top and waitFor. The factories launch the browser and sign in through
 * LoginActivity, either with the harness's member and password or through the Facebook SDK's login
 * activity, with the test handing it a success redirect. openMenu, openFromMenu and screen
 * navigate and then wait until the wanted fragment is on top and showing. The static member, post
 * and fetch call the backend over HTTP with the app's current OAuth token, so they give the
 * member's view only after sign-in has finished.
 */
package com.renronor.browser.app.wallet;

import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronor.browser.app.ClubDrawer;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.club.MenuFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member in the club drawer of the browser's current tab. Robolectric renders nothing, so each
 * frame advances the clock 16 ms and draws the window: that moves the drawer and the animations.
 */
final class ClubSteps extends ClubDrawer {

    /**
     * Private, so every instance comes from a factory that has already signed the member in.
     */
    private ClubSteps(MainActivity main) {
        super(main);
    }

    /** Launches the browser and signs in as the member. */
    static ClubSteps signedIn() throws Exception {
        ClubSteps club = new ClubSteps(launchBrowser());
        club.signIn();
        return club;
    }

    /** The drawer's back arrow. */
    void back() {
        // The arrow is looked up on the current browser fragment's view at each call.
        tap(browser.getView().findViewById(R.id.button_ham_arrow));
    }

    /** Waits until the screen is the club's top one and resumed. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T screen(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold, so a fragment still being added or not yet shown is not
                // returned.
                return type.isInstance(top()) && top().isResumed() && top().getView().isShown();
            }
        });
        // Returns top() afresh after the wait, taking it to be the fragment the wait just checked.
        return (T) top();
    }

    /** Opens the drawer and, with the ham-arrow, its menu. */
    void openMenu() throws Exception {
        // The club button is tapped only while the drawer is closed, and the wait polls until the
        // drawer reports itself open.
        if (!browser.isDrawerOpened()) {
            tap(browser.getView().findViewById(R.id.button_club));
            waitFor("the drawer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return browser.isDrawerOpened();
                }
            });
        }
        // From a deeper screen a single back step is taken, and screen then waits for the menu, so
        // this assumes one step reaches it.
        if (!(top() instanceof MenuFragment)) {
            back();
        }
        screen(MenuFragment.class);
    }

    <T extends Fragment> T openFromMenu(int row, Class<T> type) throws Exception {
        openMenu();
        tap(row);
        return screen(type);
    }

    /** What the stand-in holds for the signed-in member, asked with the app's token. */
    static JsonObject member() throws Exception {
        // The GetUser body is decoded as UTF-8 and parsed as a single JSON object.
        return JsonParser.parseString(new String(fetch("/api/v1/GetUser"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A JSON POST to the stand-in with the app's token; returns the status. */
    static int post(String path, String json) throws Exception {
        // The path is relative to the app's server URL.
        HttpURLConnection c = (HttpURLConnection) new URL(WebLogic.URL_SERVER + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + WebLogic.getInstance().getOAuthToken());
        c.setRequestProperty("Content-Type", "application/json");
        // Enables the request body; getResponseCode then sends the request and reads only the
        // status.
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    /** A GET to the stand-in with the app's token. */
    static byte[] fetch(String path) throws Exception {
        // Absolute URLs, such as an uploaded photo's URL, are used as given; anything else is
        // taken as a path on the app's server.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : WebLogic.URL_SERVER + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + WebLogic.getInstance().getOAuthToken());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and the loop stops on any count that is
            // not positive.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** A signed-out member's tap on the wallet row leads to the login screen. */
    private LoginActivity loginScreen() throws Exception {
        openMenu();
        tap(R.id.wallet);
        // The wallet tap is expected to start LoginActivity; that request is taken and the
        // activity is brought up so the test can drive it.
        return start(nextStarted(LoginActivity.class));
    }

    /** The login screen closes and leads back to the browser. */
    private void backFrom(final LoginActivity login) throws Exception {
        // The login screen finishing marks the end of sign-in.
        idleUntil("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The browser's MainActivity must be the next activity started, and UserData must then
        // report a logged-in member.
        nextStarted(MainActivity.class);
        assertTrue(UserData.getInstance().isLogged());
    }

    private void signIn() throws Exception {
        final LoginActivity login = loginScreen();
        // The already-a-member link swaps in the sign-in form, so the test waits until its button
        // exists before filling it.
        login.findViewById(R.id.already_a_member_clickable).performClick();
        idleUntil("the sign-in form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.button_signIn) != null;
            }
        });
        ((EditText) login.findViewById(R.id.editText_email)).setText(MEMBER);
        ((EditText) login.findViewById(R.id.editText_password)).setText(PASSWORD);
        login.findViewById(R.id.button_signIn).performClick();
        backFrom(login);
    }

    /**
     * Launches the browser and signs in with Facebook, as a new member with no password. The SDK's
     * login activity runs; the test plays Facebook's login page, which redirects with a token.
     */
    static ClubSteps signedInWithFacebook() throws Exception {
        // Runs before the browser launches.
        deviceForFacebook();
        ClubSteps club = new ClubSteps(launchBrowser());
        LoginActivity login = club.loginScreen();
        login.findViewById(R.id.button_facebook).performClick();
        // The Facebook button asks for an activity result; its request intent is used to build the
        // SDK's FacebookActivity.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, request.intent);
        FacebookActivity facebook = controller.get();
        // Naming the login screen as the caller lets the SDK activity return its result there;
        // setup then runs its lifecycle, which shows a dialog holding a WebView.
        shadowOf(facebook).setCallingActivity(login.getComponentName());
        controller.setup();
        // The WebView is found by searching the dialog's decor view.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The signed_request is the fixed text sig, a dot, and URL-safe, unwrapped Base64 of a
        // JSON payload that carries the user id.
        String signedRequest = "sig." + Base64.encodeToString("{\"user_id\":\"2345678901\"}".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
        // Hands the client the success redirect as if the login page had navigated to it, carrying
        // the access token, expiry, signed request and granted scopes.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=EAAPassword"
                + "&expires_in=5183999&signed_request=" + signedRequest + "&granted_scopes=email%2Cuser_friends&denied_scopes=");
        idle();
        // Passes the SDK activity's result code and intent back to the login screen, as the system
        // would when it finishes.
        shadowOf(login).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        club.backFrom(login);
        return club;
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // For a view that is not a ViewGroup, the loop condition fails at once and the search
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

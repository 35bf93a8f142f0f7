/*
 * Exercises WebLogic's token handling against a local backend. The tests cover: the first start
 * storing a token and a tracking id; a fresh App handing the stored token back to WebLogic; an
 * authorization that ends on a page without a token being reported as an error; and a sign-in that
 * either returns the server's message or places the session cookie in CookieManager. To imitate a
 * new process, the tests reset WebLogic's private token and authState fields by reflection, since
 * the singleton otherwise keeps them for the whole run.
 */
package com.renronor.browser.app.core;

import android.webkit.CookieManager;

import com.google.gson.JsonObject;
import com.renronor.browser.app.App;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S2: the backend token and tracking id, and the request path's error handling. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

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
    public void startStoresTokenAndTrackingIdAndTheNextStartReusesThem() throws Exception {
        // Waits for both values that the app's first start stores in preferences.
        idleUntil("the token and the tracking id", () -> !SharedPreferenceHelper.getStoredToken().isEmpty()
                && !SharedPreferenceHelper.getStoredUserId().isEmpty());
        String token = SharedPreferenceHelper.getStoredToken();
        // backend.state() keys each install by its token, and that install's TrackingId must equal
        // the stored user id.
        JsonObject install = backend.state().getAsJsonObject(token);
        assertEquals(install.get("TrackingId").getAsString(), SharedPreferenceHelper.getStoredUserId());

        // The next start is a new process: WebLogic holds no token until App hands it the stored one.
        WebLogic web = WebLogic.getInstance();
        // A null token and the UNAUTHORIZED state leave the singleton as a new process would have
        // it.
        ReflectionHelpers.setField(web, "token", null);
        ReflectionHelpers.setField(web, "authState", ReflectionHelpers.getStaticField(
                Class.forName(WebLogic.class.getName() + "$AuthState"), "UNAUTHORIZED"));
        // A new App, attached to the test's base context and created, runs the start path again
        // without a new process. Its onCreate is what must restore the token.
        App next = new App();
        shadowOf(next).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        next.onCreate();
        assertEquals(token, web.getOAuthToken());

        List<String> trackingId = new ArrayList<>();
        web.getUserTrackingId((id, error) -> trackingId.add(error ? "error" : id), next);
        idleUntil("the tracking id", () -> !trackingId.isEmpty());
        assertEquals(SharedPreferenceHelper.getStoredUserId(), trackingId.get(0));
        // Still one install on the backend, so reusing the stored token created no second one.
        assertEquals(1, backend.state().size());
    }

    @Test
    public void anAuthorizationEndingOnAPageWithoutATokenIsAnError() throws Exception {
        idleUntil("the first token", () -> !SharedPreferenceHelper.getStoredToken().isEmpty());
        WebLogic web = WebLogic.getInstance();
        // Saved so the finally block can restore it, because every later test reads the same
        // static field.
        String authorize = ReflectionHelpers.getStaticField(WebLogic.class, "URL_OAUTH");
        ReflectionHelpers.setField(web, "token", null);
        ReflectionHelpers.setField(web, "authState", ReflectionHelpers.getStaticField(
                Class.forName(WebLogic.class.getName() + "$AuthState"), "UNAUTHORIZED"));
        // The server ends the request on its sign-in page.
        ReflectionHelpers.setStaticField(WebLogic.class, "URL_OAUTH", WebLogic.URL_SERVER + "/auth");
        List<String> trackingId = new ArrayList<>();
        try {
            web.getUserTrackingId((id, error) -> trackingId.add(error ? "error" : id), App.getInstance());
            idleUntil("the answer", () -> !trackingId.isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(WebLogic.class, "URL_OAUTH", authorize);
        }
        // The callback reports an error and the token stays null, so nothing from the unfinished
        // authorization is kept.
        assertEquals("error", trackingId.get(0));
        assertNull(web.getOAuthToken());
    }

    @Test
    public void signInErrorShowsTheServersMessageAndSuccessHandsTheSessionCookieToTheWebView() throws Exception {
        List<Object[]> results = new ArrayList<>();
        ProfileModel member = new ProfileModel();
        member.setEmail("sam.taylor@example.com");
        member.setPassword("wrong");
        // The callback gets the user, an error flag and a message. Each call appends one triple,
        // so the two attempts are told apart by index.
        WebLogic.getInstance().login(member, (user, error, message) -> results.add(new Object[]{user, error, message}), App.getInstance());
        idleUntil("the failed sign-in", () -> results.size() == 1);
        assertNull(results.get(0)[0]);
        assertEquals(true, results.get(0)[1]);
        assertEquals("Incorrect password.", results.get(0)[2]);

        member.setPassword("blue1878");
        WebLogic.getInstance().login(member, (user, error, message) -> results.add(new Object[]{user, error, message}), App.getInstance());
        idleUntil("the sign-in", () -> results.size() == 2);
        assertEquals(false, results.get(1)[1]);
        assertEquals("Sam Taylor", ((ProfileModel) results.get(1)[0]).getName());
        // On success the auth cookie is set in CookieManager for the server's URL, so pages loaded
        // in the WebView share the session.
        String cookies = CookieManager.getInstance().getCookie(WebLogic.URL_SERVER);
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains(WebLogic.COOKIE_SERVER_AUTH_NAME + "="));
    }
}

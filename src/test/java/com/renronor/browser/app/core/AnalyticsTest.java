/*
 * Reads the hits the analytics tracker has queued, straight from its local SQLite store, and polls
 * until a hit with a given parameter value appears. With local dispatch off, the test launches the
 * app to the guide screen and opens the browser. It then makes one backend request with an unknown
 * token and checks the screen view, the default-browser event and the system error event that the
 * refusal produced. The real token is put back into WebLogic after the refusal, so later requests
 * in the process use it.
 */
package com.renronor.browser.app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;

/** S7: screen hits and events reach the analytics tracker, configured from R.xml.tracker_analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    /** The hits the tracker has queued for sending, each as its parameters. */
    private static List<Map<String, String>> hits() throws Exception {
        // Returns an empty list while the store file is missing or its table doesn't exist yet, so
        // callers can poll before the tracker has written anything.
        List<Map<String, String>> hits = new ArrayList<>();
        File store = app().getDatabasePath("google_analytics_v4.db");
        if (!store.exists()) {
            return hits;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT hit_string FROM hits2", null)) {
            while (rows.moveToNext()) {
                Map<String, String> hit = new HashMap<>();
                // Each row is one hit in query-string form. It is split on '&' and then on the
                // first '=', and the value is URL-decoded, so 't=event&ec=System%20Error' gives
                // t=event and ec=System Error.
                for (String pair : rows.getString(0).split("&")) {
                    hit.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                }
                hits.add(hit);
            }
        } catch (SQLiteException notCreatedYet) {
            return hits;
        } finally {
            db.close();
        }
        return hits;
    }

    private static Map<String, String> awaitHit(String what, String key, String value) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        // Re-reads the whole store on every poll and keeps each hit whose key holds the value. The
        // loop ends once any match is found, and the first one found is returned.
        idleUntil(what, () -> {
            for (Map<String, String> hit : hits()) {
                if (value.equals(hit.get(key))) {
                    found.add(hit);
                }
            }
            return !found.isEmpty();
        });
        // Every hit must carry the tracker id configured for the app.
        assertEquals("UA-00000000-1", found.get(0).get("tid"));
        return found.get(0);
    }

    @Test
    public void screensEventsAndRefusedRequestsReachTheTracker() throws Exception {
        // No automatic dispatch: the hits stay in the tracker's store whether or not the machine is online.
        GoogleAnalytics.getInstance(app()).setLocalDispatchPeriod(0);
        launch();
        start(nextStarted(LoginActivity.class));
        // The guide screen is matched on its screen-name parameter cd, and t gives the hit type.
        assertEquals("screenview", awaitHit("the guide's screen hit", "cd", app().getString(R.string.ga_screen_guide)).get("t"));

        launchBrowser();
        assertEquals("event", awaitHit("the default browser event", "ec", app().getString(R.string.ga_category_default_browser)).get("t"));

        // A token the backend no longer knows: the refusal's message reaches the caller and the 401 is reported.
        idleUntil("the token", () -> !SharedPreferenceHelper.getStoredToken().isEmpty());
        WebLogic.getInstance().setStoredToken("expired");
        List<String> messages = new ArrayList<>();
        // The callback's third argument is the refusal's message, and only that is collected.
        WebLogic.getInstance().getPreviousDraw((draw, error, message) -> messages.add(message), App.getInstance());
        idleUntil("the refusal", () -> !messages.isEmpty());
        WebLogic.getInstance().setStoredToken(SharedPreferenceHelper.getStoredToken());
        assertEquals("Can't decrypt authorization token.", messages.get(0));
        // ea holds the HTTP status line and el the URL of the refused request.
        Map<String, String> event = awaitHit("the system error event", "ec", "System Error");
        assertEquals("401 Unauthorized", event.get("ea"));
        assertEquals(WebLogic.URL_GET_PREVIOUS_DRAW, event.get("el"));
    }
}

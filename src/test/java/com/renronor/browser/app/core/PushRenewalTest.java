/*
 * Checks that a push id kept under an older stored app version is dropped: the client reports no
 * id, the backend loses the link and the app counts itself unlinked. A connectivity broadcast then
 * registers and links again, and the stored version is brought up to date. The backend helpers
 * come from PushTest.
 */
package com.renronor.browser.app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.data.GoogleCloudMessagingClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.core.PushTest.client;
import static com.renronor.browser.app.core.PushTest.devices;
import static com.renronor.browser.app.core.PushTest.linkedPushId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** S3: a push id kept from an older app version is unlinked, and the next connection registers and links again. */
@RunWith(RobolectricTestRunner.class)
public class PushRenewalTest {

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
    public void anIdFromAnOlderVersionIsUnlinkedAndTheNextConnectionLinksAgain() throws Exception {
        // Waits for the start-up link first, so the unlink awaited below can only follow the
        // version change.
        String pushId = linkedPushId(backend);
        SharedPreferences stored = app().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        // A current version of 12 stored as 11 makes the kept id stale; apply() updates the
        // in-memory preferences at once.
        stored.edit().putInt(GoogleCloudMessagingClient.KEY_APPLICATION_VERSION, App.getVersion() - 1).apply();

        assertNull(client().getGCMRegistrationId());
        idleUntil("the unlink", () -> !devices(backend).has(pushId) && !App.getInstance().isLinked());

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The wait checks for pushId itself, so the same id is expected back.
        idleUntil("the new link", () -> devices(backend).has(pushId) && App.getInstance().isLinked());
        // A default of 0 makes a missing key fail the comparison.
        assertEquals(App.getVersion(), stored.getInt(GoogleCloudMessagingClient.KEY_APPLICATION_VERSION, 0));
    }
}

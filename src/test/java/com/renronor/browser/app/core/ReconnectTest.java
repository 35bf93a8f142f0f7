/*
 * Starts the app with no active network and with an install referrer, and lets start-up end
 * offline. It then starts the backend, reports wifi as connected and broadcasts a connectivity
 * change. The first change must authorize, store the token and tracking id and record the
 * campaign, but send no event. A second change must link the push id, send the single event and
 * open the campaign page in MainActivity.
 */
package com.renronor.browser.app.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.renronor.browser.app.App;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.core.Deliver.installReferrer;
import static com.renronor.browser.app.core.Deliver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S5: the app starts and gets its install referrer offline; the network coming back redoes the start-up work. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    private static BackendServer backend;

    @AfterClass
    public static void stopServer() {
        // The backend starts partway through the test, so a failure before then leaves it null.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void networkComingBackAuthorizesThenLinksThePushIdAndSendsTheCampaign() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself offline from the start.
        shadowOf(network).setActiveNetworkInfo(null);
        // The backend later records this referrer with its keys renamed, as
        // source=mail&code=partners.
        installReferrer("utm_source=mail%26utm_campaign=partners");
        settle();
        assertFalse(WebLogic.getInstance().isAuthorized());
        // The push id is obtained even offline, so it is captured here to check its link later.
        idleUntil("the push id", () -> App.getInstance().getGoogleCloudMessagingClient().getGCMRegistrationId() != null);
        String pushId = App.getInstance().getGoogleCloudMessagingClient().getGCMRegistrationId();

        backend = startBackend();
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the token and the tracking id", () -> !SharedPreferenceHelper.getStoredToken().isEmpty()
                && !SharedPreferenceHelper.getStoredUserId().isEmpty());
        // Lets the work queued by the authorization run before the backend state is read.
        settle();
        JsonObject install = backend.state().getAsJsonObject(SharedPreferenceHelper.getStoredToken());
        assertEquals(SharedPreferenceHelper.getStoredUserId(), install.get("TrackingId").getAsString());
        assertEquals("source=mail&code=partners", install.get("Campaign").getAsString());
        // The campaign request that failed for want of a token is not sent later unasked.
        assertEquals(0, install.getAsJsonArray("Events").size());

        // Only this second connectivity change links the push id and sends the campaign event.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the link and the campaign page", () -> App.getInstance().isLinked() && shadowOf(app()).peekNextStartedActivity() != null);
        install = backend.state().getAsJsonObject(SharedPreferenceHelper.getStoredToken());
        assertTrue(install.getAsJsonObject("Devices").has(pushId));
        assertEquals(1, install.getAsJsonArray("Events").size());
        // The campaign's page on the server is what MainActivity is started with.
        assertEquals(WebLogic.URL_SERVER + "/Shop", nextStarted(MainActivity.class).getDataString());
    }
}

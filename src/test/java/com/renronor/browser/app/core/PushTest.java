package com.renronor.browser.app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.GCMIntentService;
import com.renronor.browser.app.data.GoogleCloudMessagingClient;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.history.WalletTransactionsFragment;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.core.Deliver.broadcastToService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S3: the push id is linked on the backend, and a push shows a notification that opens the app where it says. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The owner the backend is expected to record for the link after sign-in.
     */
    private static final String MEMBER = "sam.taylor@example.com";
    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static GoogleCloudMessagingClient client() {
        return App.getInstance().getGoogleCloudMessagingClient();
    }

    /** The push ids the backend holds linked for this install. */
    static JsonObject devices(BackendServer backend) {
        String token = SharedPreferenceHelper.getStoredToken();
        // Without a token the backend has no entry for this install, so an empty object stands for
        // nothing linked. Otherwise the state is keyed by token, and Devices maps each push id to
        // the email it is linked under, an empty string for a visitor.
        return token.isEmpty() ? new JsonObject() : backend.state().getAsJsonObject(token).getAsJsonObject("Devices");
    }

    private static JsonObject devices() {
        return devices(backend);
    }

    static String linkedPushId(BackendServer backend) throws Exception {
        // The id is read afresh on each poll because it starts out null until registration ends.
        idleUntil("the push id linked", () -> client().getGCMRegistrationId() != null
                && devices(backend).has(client().getGCMRegistrationId()));
        return client().getGCMRegistrationId();
    }

    private static String linkedPushId() throws Exception {
        return linkedPushId(backend);
    }

    private static Intent push(String pushId) {
        // Builds a receive intent aimed at this package; regId carries only the last 12 characters
        // of the id, so an id shorter than 12 characters makes substring throw.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("from", "104781298377").putExtra("regId", pushId.substring(pushId.length() - 12))
                .putExtra("title", "Cashback confirmed").putExtra("alert", "Your purchase at Argos is confirmed.");
    }

    private static List<Notification> notifications() {
        // Reads what was posted through the shadow, so nothing has to be drawn on screen.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startLinksThePushIdAndSigningInLinksItAgainUnderTheMember() throws Exception {
        String pushId = linkedPushId();
        // Before sign-in the link is anonymous, recorded with an empty owner.
        assertEquals("", devices().get(pushId).getAsString());

        List<ProfileModel> signedIn = new ArrayList<>();
        ProfileModel member = new ProfileModel();
        member.setEmail(MEMBER);
        member.setPassword("blue1878");
        // The answer comes back later on a callback, so it is gathered in a list that the wait
        // below can poll.
        WebLogic.getInstance().login(member, (user, error, message) -> signedIn.add(user), App.getInstance());
        idleUntil("the sign-in", () -> !signedIn.isEmpty());
        UserData.getInstance().performLogin(signedIn.get(0));
        // Handing the profile to UserData is followed by a poll until the backend shows the same
        // id owned by the member.
        idleUntil("the link under the member", () -> devices().has(pushId) && MEMBER.equals(devices().get(pushId).getAsString()));
        // Signing out leaves the shared backend and app singletons holding a visitor again for the
        // other tests.
        UserData.getInstance().performSignOut();
    }

    @Test
    public void pushShowsANotificationThatOpensThePurchaseHistoryAndClearsTheWalletCaches() throws Exception {
        String pushId = linkedPushId();
        // Seeds both wallet responses in the cache, so their absence after the push can only come
        // from the push handling.
        CacheManager.getInstance().addRequest(WebLogic.URL_GET_USER_CREDITS, WebLogic.URL_GET_USER_CREDITS, Long.MAX_VALUE, "{}");
        CacheManager.getInstance().addRequest(WebLogic.URL_GET_PURCHASE_HISTORY, WebLogic.URL_GET_PURCHASE_HISTORY, Long.MAX_VALUE, "{}");

        // The service has finished with the intent when the call returns, so the wake lock must
        // already be released.
        broadcastToService(push(pushId).putExtra("pending", "false"), GCMIntentService.class);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Cashback confirmed", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your purchase at Argos is confirmed.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A channel must exist for the notification's channel id, since Android 8 and later do not
        // show notifications posted to a missing channel.
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));
        assertNull(CacheManager.getInstance().getCachedResponse(WebLogic.URL_GET_USER_CREDITS, true));
        assertNull(CacheManager.getInstance().getCachedResponse(WebLogic.URL_GET_PURCHASE_HISTORY, true));

        // Sending the content intent starts MainActivity; it is then brought up and polled until
        // the club shows the wallet history.
        shown.contentIntent.send();
        final MainActivity main = start(nextStarted(MainActivity.class));
        idleUntil("the purchase history", () -> main.getCurrentBrowserFragment() != null
                && main.getCurrentBrowserFragment().getChildFragmentManager().findFragmentById(R.id.lay_club) instanceof WalletTransactionsFragment);
        // The history lives in the club drawer, so the drawer must be open as well.
        assertTrue(main.getCurrentBrowserFragment().isDrawerOpened());
    }

    @Test
    public void pushWithAPageOpensItInTheRunningBrowser() throws Exception {
        String pushId = linkedPushId();
        // A browser that is already running must take the page through onNewIntent rather than
        // through a fresh start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the browser", () -> controller.get().getCurrentBrowserFragment() != null
                && controller.get().getCurrentBrowserFragment().isResumed());

        String page = WebLogic.URL_SERVER + "/prize";
        broadcastToService(push(pushId).putExtra("url", page).putExtra("title", "Win a signed shirt"), GCMIntentService.class);
        // Hands the intent saved in the notification's pending intent to the running activity as a
        // new intent.
        controller.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        idle();
        BrowserFragment browser = controller.get().getCurrentBrowserFragment();
        // The web view shadow records the last URL loaded, which must be the page named in the
        // push.
        assertEquals(page, shadowOf((WebView) browser.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void pushesForAnotherDeviceFromGoogleOrOfAnotherTypeShowNothingAndReleaseTheWakeLock() throws Exception {
        String pushId = linkedPushId();
        // Each intent differs from a valid push in one field: the regId of another device, a
        // sender from Google itself, and a deleted-messages type.
        Intent[] pushes = {
                push(pushId).putExtra("regId", "APA91bOtherDevice"),
                push(pushId).putExtra("from", "google.com/iid"),
                push(pushId).putExtra("message_type", "deleted_messages")};
        for (Intent ignored : pushes) {
            broadcastToService(ignored, GCMIntentService.class);
            // Checked after every push, since each ignored path must release the wake lock too.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        assertTrue(notifications().isEmpty());
    }
}

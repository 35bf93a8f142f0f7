/*
 * Checks the install-referrer path end to end. The broadcast is delivered to the app's receiver
 * and service, and the utm values land in preferences. Campaign and referral cookies are set for
 * the server, the campaign is recorded on the backend under the stored token, and a MainActivity
 * is started on the campaign's page. The second test calls the referrer parser and the cookie
 * builders directly, to check which pairs are kept and when each cookie expires.
 */
package com.renronor.browser.app.core;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import org.apache.http.impl.cookie.DateUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.core.Deliver.installReferrer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S4: an install referrer is stored, its campaign tracked on the backend and its page opened. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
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
    public void installReferrerIsStoredTrackedAndItsPageOpened() throws Exception {
        // The pairs are joined by %26, an encoded '&'; the single values stored below show the
        // string is split into its pairs.
        installReferrer("utm_source=newsletter%26utm_medium=email%26utm_campaign=partners%26utm_content=ref42");
        assertEquals("newsletter", SharedPreferenceHelper.getString("utm_source", null));
        assertEquals("email", SharedPreferenceHelper.getString("utm_medium", null));
        String cookies = CookieManager.getInstance().getCookie(WebLogic.URL_SERVER);
        assertTrue(cookies, cookies.contains("campaign=source=newsletter&code=partners") && cookies.contains("rf=code=ref42"));

        // The started activity marks the end of the referrer work, and only then is the backend's
        // event read.
        idleUntil("the campaign page", () -> shadowOf(app()).peekNextStartedActivity() != null);
        JsonObject tracked = backend.state().getAsJsonObject(SharedPreferenceHelper.getStoredToken())
                .getAsJsonArray("Events").get(0).getAsJsonObject();
        assertEquals(4, tracked.get("CampaignActionTypeId").getAsInt());
        assertEquals("newsletter", tracked.get("Source").getAsString());
        assertEquals("partners", tracked.get("Code").getAsString());

        String page = WebLogic.URL_SERVER + "/Shop";
        MainActivity main = start(nextStarted(MainActivity.class));
        // The page loads after the fragment exists, so the loop checks for the fragment before
        // reading the WebView's last URL.
        idleUntil("the page", () -> main.getCurrentBrowserFragment() != null && page.equals(
                shadowOf((WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView)).getLastLoadedUrl()));
    }

    @Test
    public void referrerKeepsOnlyFilledUtmValuesAndTheCampaignCookiesExpireAfterAYearAndADay() throws Exception {
        String medium = SharedPreferenceHelper.getString("utm_medium", null);
        // Only filled utm keys are kept. The empty utm_medium leaves the earlier value in place,
        // gclid is dropped, a pair with no key is ignored, and utm_term keeps everything after its
        // first '='.
        SharedPreferenceHelper.parseAndSaveInstallReferrer("utm_source=club&utm_medium=&gclid=abc&utm_term=shirt=blue&=x&utm_campaign=spring&utm_content=ref7");
        assertEquals("club", SharedPreferenceHelper.getString("utm_source", null));
        assertEquals(medium, SharedPreferenceHelper.getString("utm_medium", null));
        assertEquals("shirt=blue", SharedPreferenceHelper.getString("utm_term", null));
        assertNull(SharedPreferenceHelper.getString("gclid", null));

        long installed = 1780000000000L;
        // ga_campaign_time is the base for both expiry dates, so fixing it fixes the expected
        // values.
        SharedPreferenceHelper.saveLong("ga_campaign_time", installed);
        String campaign = App.getInstance().getCampaignCookie();
        String referral = App.getInstance().getCampaignRefCookie();
        assertTrue(campaign, campaign.startsWith("campaign=source=club&code=spring; Expires="));
        // The campaign cookie expires 365 × 86,400,000 = 31,536,000,000 ms after the base, and the
        // referral cookie only one day after it.
        assertEquals(installed + 365 * DAY, DateUtils.parseDate(campaign.substring(campaign.indexOf("Expires=") + 8)).getTime());
        assertTrue(referral, referral.startsWith("rf=code=ref7; Expires="));
        assertEquals(installed + DAY, DateUtils.parseDate(referral.substring(referral.indexOf("Expires=") + 8)).getTime());
    }
}

/*
 * Runs once per referrer broadcast on the IntentService worker thread. It decodes the referrer
 * string and stores it in shared preferences together with the receipt time, refreshes the
 * campaign helper, and sends the campaign data. It then sets each campaign cookie that exists for
 * the server URL. The cookies are fetched only after the referrer is saved and the helper updated.
 * The final completeWakefulIntent call releases the wake lock taken by InstallReferrerReceiver, so
 * it must stay at the end.
 */
package com.renronor.browser.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.receiver.InstallReferrerReceiver;
import com.renronor.browser.app.support.helpers.CampaignHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import java.util.regex.Pattern;

/**
 * helps to parse referral campaign data from Google Play to use it in application
 */
public class InstallReferrerService extends IntentService {
    public static final String EXTRA_REFERRER = "referrer";

    public InstallReferrerService() { super(InstallReferrerService.class.getSimpleName()); }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(InstallReferrerService.class.getSimpleName(), "InstallReferrerService");
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (referrer != null) {
            // Only the encoded ampersand is decoded. For example, "utm_source=a%26utm_medium=b"
            // becomes "utm_source=a&utm_medium=b", and other percent escapes are left as they are.
            // Pattern.quote makes "%26" a literal match.
            referrer = referrer.replaceAll(Pattern.quote("%26"), "&");
        }
        Log.v(InstallReferrerService.class.getSimpleName(), "referrer " + referrer);

        SharedPreferenceHelper.parseAndSaveInstallReferrer(referrer);
        SharedPreferenceHelper.saveLong("ga_campaign_time", System.currentTimeMillis());

        CampaignHelper.getInstance().update();
        App.getInstance().sendCampaignData();
        String campaignCookie = App.getInstance().getCampaignCookie();
        // Each cookie is optional. A null cookie is skipped; a present one is set and then flushed
        // with sync.
        if (campaignCookie != null) {
            CookieManager.getInstance().setCookie(WebLogic.URL_SERVER, campaignCookie);
            CookieSyncManager.getInstance().sync();
        }
        String campaignRefCookie = App.getInstance().getCampaignRefCookie();
        if (campaignRefCookie != null) {
            CookieManager.getInstance().setCookie(WebLogic.URL_SERVER, campaignRefCookie);
            CookieSyncManager.getInstance().sync();
        }
        InstallReferrerReceiver.completeWakefulIntent(intent);
    }
}

/*
 * Catches the install referrer broadcast and hands a copy of its extras to InstallReferrerService
 * under a wake lock, which is held until that service calls completeWakefulIntent. It then passes
 * the original intent to the analytics campaign receiver, so both consumers see the same referrer.
 */
package com.renronor.browser.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.renronor.browser.app.service.InstallReferrerService;

public class InstallReferrerReceiver extends WakefulBroadcastReceiver {
    public static final String EXTRA_REFERRER = "referrer";

    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("InstallReferrerReceiver", "InstallReferrerReceiver");
        Intent i = new Intent(context, InstallReferrerService.class);
        // Extras are copied only when present; without them the service reads a null referrer.
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }

        startWakefulService(context, i);

        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}

/*
 * Sends screen views and events to Google Analytics through one shared Tracker. The tracker is
 * created on first use from the tracker_analytics XML configuration, with advertising id
 * collection turned on.
 */
package com.renronor.browser.app.support.helpers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;

import java.util.Map;

import timber.log.Timber;

public abstract class GoogleAnalyticsHelper {

    private static Tracker tracker;

    /**
     * synchronized ensures the lazy creation runs once even when several threads make the first
     * call together.
     */
    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(App.getInstance());
            tracker = googleAnalytics.newTracker(R.xml.tracker_analytics);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    public static void onScreenHit(Class clazz) {
        // Reports the class's simple name, so for example MainActivity is sent as the screen name
        // MainActivity.
        onScreenHit(clazz.getSimpleName());
    }

    public static void onScreenHit(String name) {
        Tracker tracker = getTracker();
        // The screen name stays set on the shared tracker, so later hits, including events from
        // onEvent, also carry it.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void onEvent(HitBuilders.EventBuilder builder) {
        Map<String, String> data = builder.build();
        Timber.i("GA on event = " + data.toString());
        getTracker().send(data);
    }
}

/*
 * Static helper with no instances. Each call to passSignificantEventAndConditions first records
 * the event in the app_rate preferences, then checks every threshold, and if all pass shows a
 * three-button dialog. The counters persist across runs, while the once-per-process launch flag
 * lives in a static field.
 */
package com.renronor.browser.app.support.appRate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.renronor.browser.app.R;
import com.renronor.browser.app.support.helpers.IntentAndPackageHelper;

/**
 * Counts launches and significant events (screen views) in preferences and asks the user to rate
 * the app once it has been installed a few days, launched and used enough. "Later" asks again a
 * day after; "Rate" and "No, thanks" end the asking.
 */
public class AppRate {

    private static final String PREFS_NAME = "app_rate";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_EVENT_TIMES = "event_times";
    private static final String KEY_REMIND_DATE = "remind_date";
    private static final String KEY_SHOW_AGAIN = "show_again";

    /**
     * 86,400,000 ms; because DAY_MILLIS is long, products such as INSTALL_DAYS * DAY_MILLIS are
     * computed in long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final int INSTALL_DAYS = 3;
    private static final int LAUNCH_TIMES = 5;
    private static final int EVENT_TIMES = 10;
    private static final int REMIND_DAYS = 1;

    /**
     * A launch is counted once per process.
     */
    private static boolean launchCounted;

    public static void passSignificantEventAndConditions(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // The very first call stores the install time, so the install-age check fails on that call
        // and nothing is shown.
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, now);
        }
        if (!launchCounted) {
            launchCounted = true;
            editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        }
        // Every call counts as one event, including the call that also counts the launch.
        editor.putInt(KEY_EVENT_TIMES, prefs.getInt(KEY_EVENT_TIMES, 0) + 1);
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // reads below see the new counts.
        editor.apply();

        // For example, installed three days ago, on the fifth launch and tenth event, and never
        // reminded: the remind default of 0 makes that gap huge, so the dialog shows. Any failing
        // check returns quietly.
        if (!prefs.getBoolean(KEY_SHOW_AGAIN, true)
                || prefs.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES
                || prefs.getInt(KEY_EVENT_TIMES, 0) < EVENT_TIMES
                || now - prefs.getLong(KEY_INSTALL_DATE, now) < INSTALL_DAYS * DAY_MILLIS
                || now - prefs.getLong(KEY_REMIND_DATE, 0) < REMIND_DAYS * DAY_MILLIS
                || activity.isFinishing()) {
            return;
        }
        // Until a button is pressed, closing the dialog counts as "Later".
        prefs.edit().putLong(KEY_REMIND_DATE, now).apply();
        showRateDialog(activity, new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openStorePage(activity);
                }
                // Positive and negative end the asking; neutral leaves show_again set, so the
                // remind date written above delays the next dialog by a day.
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putBoolean(KEY_SHOW_AGAIN, false).apply();
                }
            }
        });
    }

    /**
     * One listener serves all three buttons, and which tells them apart.
     */
    private static void showRateDialog(Activity activity, final OnClickButtonListener listener) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClickButton(which);
            }
        };
        // The app name fills the message's placeholder.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(activity.getString(R.string.rate_dialog_message, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_dialog_ok, onClick)
                .setNeutralButton(R.string.rate_dialog_later, onClick)
                .setNegativeButton(R.string.rate_dialog_no, onClick)
                .show();
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        // With the Play Store app installed, the market: scheme opens it directly; otherwise the
        // https store page opens in whatever handles web links.
        Uri uri = IntentAndPackageHelper.isGooglePlayApplicationExists(activity)
                ? IntentAndPackageHelper.buildPlayMarketAppUri(packageName)
                : Uri.parse(IntentAndPackageHelper.buildHttpAppUrl(packageName));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}

/*
 * One Robolectric test of the rating prompt, driven by seeding the "app_rate" SharedPreferences.
 * The seeded launch count, event count and install date make the next launch show the dialog. The
 * neutral button defers it, and a screen change within the day shows nothing new. Backdating
 * remind_date by two days brings the prompt back on the next screen. The positive button opens the
 * store page for the package, after which backdating again shows no new prompt.
 */
package com.renronor.browser.app.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B11: after enough days, launches and screens the app asks for a rating; later asks again a day on. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal makes multiples such as 4 * DAY long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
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
    public void fifthLaunchAsksLaterAsksADayOnAndRatingOpensTheStorePage() throws Exception {
        SharedPreferences counts = app().getSharedPreferences("app_rate", Context.MODE_PRIVATE);
        // Four days since install, four launches and twenty events: the launch below is the fifth,
        // and it meets the thresholds.
        counts.edit().putLong("install_date", System.currentTimeMillis() - 4 * DAY)
                .putInt("launch_times", 4).putInt("event_times", 20).apply();

        MainActivity main = launchBrowser();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.rate_dialog_title), ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        // android.R.id.button3 is the dialog's neutral button.
        prompt.findViewById(android.R.id.button3).performClick();
        idle();

        Ui.browserMenu(main, R.id.item_history);
        main.onBackPressed();
        // The latest dialog is still the old one, so the screen change within the day prompted
        // nothing new.
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // Two days back, so the next screen change counts as a day on since the reminder.
        counts.edit().putLong("remind_date", System.currentTimeMillis() - 2 * DAY).apply();
        Ui.browserMenu(main, R.id.item_history);
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // android.R.id.button1 is the positive button; it must start an ACTION_VIEW intent for the
        // store page of this package.
        prompt.findViewById(android.R.id.button1).performClick();
        idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), store.getDataString());

        // The reminder date is backdated again, yet the latest dialog stays the same one, now
        // closed: once rated, no prompt follows.
        counts.edit().putLong("remind_date", System.currentTimeMillis() - 2 * DAY).apply();
        main.onBackPressed();
        Ui.browserMenu(main, R.id.item_history);
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertFalse(prompt.isShowing());
    }
}

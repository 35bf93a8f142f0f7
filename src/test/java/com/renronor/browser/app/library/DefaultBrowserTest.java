/*
 * Tests the prompt asking to make the app the default browser. A second browser is registered
 * before each test, so without a default the system would show a chooser. Accepting the prompt
 * starts a chooser for an http address with request code 201, and once that returns, one for https
 * with 202. Declining hides the prompt until the stored lastShowDate is old enough. Pressing back
 * from the browser shows a reminder fragment once. chooser and top idle the main looper before
 * reading the started activity or the current fragment.
 */
package com.renronor.browser.app.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renronor.browser.app.FakeDefaultAppResetActivity;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.login.RemindFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B10: the set-default prompt, the system choosers it opens in turn, and the reminder on leaving. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used to backdate the last showing of the prompt.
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

    /** Another browser is installed and no default is chosen, so Android would ask each time. */
    @Before
    public void anotherBrowserAndNoDefault() {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Browser");
        packages.addActivityIfNotPresent(other);
        // The filter declares VIEW with the DEFAULT and BROWSABLE categories for both schemes, as
        // a browser does, so the other browser answers web links.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(other, web);
        // Makes the package manager report that a chooser would be shown, that is, that no default
        // browser is set.
        packages.setShouldShowActivityChooser(true);
    }

    @Test
    public void promptOpensTheHttpThenTheHttpsChooser() throws Exception {
        MainActivity main = launchBrowser();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.title_set_browser_as_default, main.getString(R.string.club_full_name)),
                ((TextView) prompt.findViewById(R.id.title)).getText().toString());

        prompt.findViewById(R.id.button_ok).performClick();
        assertFalse(prompt.isShowing());
        Intent http = chooser(main, 201, "http://www.google.co.uk/");
        assertEquals(main.getString(R.string.toast_choose_club_official, main.getString(R.string.club_name), "HTTP"),
                ShadowToast.getTextOfLatestToast());
        // After the http chooser starts, the enabled setting of FakeDefaultAppResetActivity is
        // still the manifest default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), FakeDefaultAppResetActivity.class)));

        // Even a cancelled http chooser moves the app on to the https one.
        shadowOf(main).receiveResult(http, Activity.RESULT_CANCELED, null);
        chooser(main, 202, "https://www.google.co.uk/");
        assertEquals(main.getString(R.string.toast_choose_club_official, main.getString(R.string.club_name), "HTTPS"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noThanksHidesThePromptForTheRepeatInterval() throws Exception {
        launchBrowser();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.negative_button).performClick();
        assertFalse(prompt.isShowing());

        launchBrowser();
        // The same dialog is still the latest, so a launch inside the interval shows no new
        // prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());

        app().getSharedPreferences("defAppChoosePrefs", Context.MODE_PRIVATE).edit()
                .putLong("lastShowDate", System.currentTimeMillis() - 8 * DAY).apply();
        launchBrowser();
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheBrowserShowsTheReminderOnce() throws Exception {
        MainActivity main = launchBrowser();
        // The prompt is dismissed first so the back presses reach the browser.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();

        main.onBackPressed();
        RemindFragment remind = (RemindFragment) top(main);
        remind.getView().findViewById(R.id.textView_goBrowse).performClick();
        assertTrue(top(main) instanceof BrowserFragment);
        // Choosing to browse on the reminder returns to the browser fragment and keeps the
        // activity open.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // A second back press finishes at once, so the reminder appears only once.
        assertTrue(main.isFinishing());
    }

    @Test
    public void reminderClosesTheApp() throws Exception {
        MainActivity main = launchBrowser();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        main.onBackPressed();
        top(main).getView().findViewById(R.id.button_closeAndMove).performClick();
        assertTrue(main.isFinishing());
        // The close button must both finish the activity and kill the process; ShadowProcess
        // records the kill instead of performing it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static Intent chooser(MainActivity main, int requestCode, String url) {
        // Idling lets the app start the chooser before the next started activity is read.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(url, started.intent.getDataString());
        return started.intent;
    }

    private static Fragment top(MainActivity main) {
        // Idling commits pending fragment transactions, so the fragment found is the one now on
        // screen.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
    }
}

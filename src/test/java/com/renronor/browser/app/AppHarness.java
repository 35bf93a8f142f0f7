/*
 * Drives the app under Robolectric through the same entry points a device would use. Each step
 * starts activities from the intents the app itself requested, checks their class, and advances
 * the main looper so that posted work runs. The helpers are meant to be used in order: launch
 * first, then nextStarted and start for each hop.
 */
package com.renronor.browser.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.renronor.browser.app.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the launcher from the manifest, each started activity in turn,
 * the main looper idled while the backend stand-in answers on loopback.
 */
public final class AppHarness {

    /** The port that the string partner_server_test_url names. */
    public static final int BACKEND_PORT = 8085;

    private AppHarness() {
    }

    public static BackendServer startBackend() {
        try {
            // A bind failure becomes an unchecked exception, so callers need no throws clause.
            return BackendServer.start(BACKEND_PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        // Resolves the manifest's launcher activity, so the run follows whatever entry point the
        // manifest declares.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** A first run from the launcher through the guide's last page to the login screen. */
    public static LoginActivity firstRunToLogin() throws Exception {
        launch();
        LoginActivity login = start(nextStarted(LoginActivity.class));
        ViewPager guide = (ViewPager) login.findViewById(R.id.viewPager);
        // Jumps straight to the guide's last page, where the browse button is used.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        idle();
        login.findViewById(R.id.button_letMeBrowse).performClick();
        // The click's follow-up work runs only once the looper is idled.
        idle();
        return login;
    }

    /**
     * Starts the app from its launcher after the guide has been seen, as on any later run, and
     * returns the browser once its current tab is showing.
     */
    public static com.renronor.browser.app.activities.MainActivity launchBrowser() throws Exception {
        // Marks the guide as seen first, so the launcher forwards to MainActivity instead of
        // LoginActivity.
        App.getInstance().onGuideShowed();
        launch();
        final com.renronor.browser.app.activities.MainActivity main =
                start(nextStarted(com.renronor.browser.app.activities.MainActivity.class));
        idleUntil("the current tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the fragment to be resumed, not merely present.
                return main.getCurrentBrowserFragment() != null && main.getCurrentBrowserFragment().isResumed();
            }
        });
        return main;
    }

    /** Creates and resumes the activity that the intent names, as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The component's class name is loaded by reflection; the cast is unchecked, so T must
        // match the intent's target.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() creates, starts and resumes the activity and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the app asked to start last; fails if it asked for another one. */
    public static Intent nextStarted(Class<? extends Activity> expected) {
        // Advances the looper by one second of simulated time so that delayed start requests are
        // issued first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Takes the request off the queue, so each call sees the next one; the result is null when
        // none was made.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Comparing class names fails both on a wrong activity and when no activity was started at
        // all.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, in a bounded loop, until the condition holds. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 50ms simulated time and 20ms real time, which is about 15
        // simulated seconds.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The real sleep gives work on other threads, such as the backend, time to progress.
            Thread.sleep(20);
        }
        // One last check, which fails with the description if the condition still does not hold.
        assertTrue("timed out waiting for " + what, condition.call());
    }
}

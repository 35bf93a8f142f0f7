/*
 * Drives the fragment hosted in R.id.lay_club inside the current browser tab, from a test. The
 * constructor captures the activity's current browser fragment and an offscreen canvas sized to
 * the window. Time only passes through frames, which runs main-looper work in 16 ms steps and
 * redraws onto that canvas. Lookups all go through that fragment. waitFor mixes frames with real
 * sleeps, and tap clicks only views that are shown.
 */
package com.renronor.browser.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The club drawer of the browser's current tab as a user drives it. Robolectric renders nothing,
 * so the test plays the display: each frame advances the clock 16 ms and draws the window, which
 * moves the drawer, view animations and the views that set their text while drawing.
 */
public class ClubDrawer {

    /** The member that the backend stand-in starts with. */
    public static final String MEMBER = "sam.taylor@example.com";
    public static final String PASSWORD = "blue1878";

    public final MainActivity main;
    public final BrowserFragment browser;
    private final Canvas canvas;

    /**
     * Must run after the window has been laid out, because a decor view of zero width or height
     * makes Bitmap.createBitmap throw IllegalArgumentException.
     */
    protected ClubDrawer(MainActivity main) {
        this.main = main;
        // Captured once. If the current tab changes later, this field still points at the fragment
        // that was current when the drawer was made.
        browser = main.getCurrentBrowserFragment();
        View root = main.getWindow().getDecorView();
        canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    }

    public void frames(int count) {
        View root = main.getWindow().getDecorView();
        for (int i = 0; i < count; i++) {
            // Runs only the main-looper work due within the next 16 ms. Work on other threads is
            // not waited for here, which is why waitFor adds real sleeps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Runs frames, letting the backend answer in real time, until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 30 s limit is wall-clock time because answers come from another thread, and looper
        // time alone would not bring them. Each pass gives 48 ms of looper time and a 15 ms sleep.
        // The final assert checks the condition once more, so success just at the deadline still
        // passes.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            frames(3);
            Thread.sleep(15);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    public Fragment top() {
        // Null when no fragment sits in R.id.lay_club. view, text and tap then throw
        // NullPointerException, while shown tests for that case first.
        return browser.getChildFragmentManager().findFragmentById(R.id.lay_club);
    }

    public View view(int id) {
        return top().getView().findViewById(id);
    }

    /** Shown on screen: it and all its parents are visible. */
    public boolean shown(int id) {
        View v = top() == null || top().getView() == null ? null : view(id);
        return v != null && v.isShown();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void tap(View v) {
        // A hidden view fails the test instead of being clicked where a user could not reach it.
        assertTrue("not on screen: " + v, v.isShown());
        v.performClick();
        frames(2);
    }

    public void tap(int id) {
        tap(view(id));
    }

    /**
     * What a device gives Facebook's SDK: INTERNET granted at install, and here no Google Play
     * services, so its attribution lookup finds no ad id service.
     */
    public static void deviceForFacebook() {
        shadowOf(AppHarness.app()).grantPermissions(android.Manifest.permission.INTERNET);
        shadowOf(AppHarness.app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }
}

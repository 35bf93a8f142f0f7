/*
 * Helpers that walk a tab's club drawer. The club screens live in lay_clubthe current tab's
 * lay_club container, managed by its browser fragment's child fragment manager, and top reads
 * whichever is there. openMenu and openRow tap buttons, then call frames, which advances the main
 * looper in 16 ms steps and draws the decor view each time so the drawer's slide animation
 * progresses. They wait until the expected fragment is on top before returning.
 */
package com.renronor.browser.app.partners;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;

import java.time.Duration;

import static com.renronor.browser.app.AppHarness.idleUntil;
import static org.robolectric.Shadows.shadowOf;

/** Taps through a tab's club drawer as its user does. */
final class Club {

    private Club() {
    }

    static Fragment top(MainActivity main) {
        return main.getCurrentBrowserFragment().getChildFragmentManager().findFragmentById(R.id.lay_club);
    }

    static WebView page(MainActivity main) {
        return (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
    }

    /** Opens the drawer with the club button, then the menu with the dashboard's menu arrow. */
    static void openMenu(final MainActivity main) throws Exception {
        final BrowserFragment browser = main.getCurrentBrowserFragment();
        browser.getView().findViewById(R.id.button_club).performClick();
        frames(main, 40);
        idleUntil("the dashboard", () -> top(main) instanceof DashboardFragment);
        browser.getView().findViewById(R.id.button_ham_arrow).performClick();
        idleUntil("the menu", () -> top(main) instanceof MenuFragment);
    }

    /** Taps a row of the open menu and returns the screen it opens. */
    static <T extends Fragment> T openRow(final MainActivity main, int row, final Class<T> screen) throws Exception {
        // 20 frames, about 320 ms, let the menu settle before the row is tapped. The wait also
        // requires the new fragment's view to exist, since callers read it at once.
        frames(main, 20);
        top(main).getView().findViewById(row).performClick();
        idleUntil(screen.getSimpleName(), () -> screen.isInstance(top(main)) && top(main).getView() != null);
        return screen.cast(top(main));
    }

    /** Draws the window frame by frame, so that the drawer's slide runs. */
    static void frames(MainActivity main, int count) {
        View root = main.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the window must already be laid out:
        // Bitmap.createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}

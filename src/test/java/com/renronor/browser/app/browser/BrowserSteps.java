/*
 * Shared steps for browser tests that act through the UI. menu opens the overflow popup and clicks
 * an item found by its menu id. nextBrowser waits until a different tab is current and laid out.
 * touchTab sends a down and an up touch to a tab view. Each step that acts ends with idle, so the
 * app's reaction has run before the caller asserts.
 */
package com.renronor.browser.app.browser;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.app;
import static com.renronor.browser.app.AppHarness.idle;
import static com.renronor.browser.app.AppHarness.idleUntil;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the browser screen. */
final class BrowserSteps {

    private BrowserSteps() {
    }

    /** Opens the browser's menu (the dots button) and taps the item. */
    static void menu(BrowserFragment browser, int itemId) {
        browser.getView().findViewById(R.id.button_menu).performClick();
        idle();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // The popup's content view may wrap the list, so list searches the content view depth
        // first for it.
        ListView list = list(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click goes through performItemClick with the item's position and id, which
                // reaches the item listener as a tap would. Only the first item with a matching id
                // is clicked.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no adapter item carries the id.
        fail("no menu item " + itemId);
    }

    /**
     * Returns the first ListView in depth-first order, or null when there is none. The loop
     * condition ends at once for a view that is not a ViewGroup.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until a tab other than the one given shows, with its tab strip laid out. */
    static BrowserFragment nextBrowser(final MainActivity main, final BrowserFragment before) throws Exception {
        idleUntil("another tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BrowserFragment now = main.getCurrentBrowserFragment();
                // A first tab with a width above zero shows the strip has been laid out, which
                // touchTab needs to place its touch. When before is null, any resumed tab passes.
                return now != null && now != before && now.isResumed() && now.getTabLayout().getChildCount() > 0
                        && now.getTabLayout().getChildAt(0).getWidth() > 0;
            }
        });
        return main.getCurrentBrowserFragment();
    }

    /** A finger lifted on a tab in the strip: on its close icon, or on its title. */
    static void touchTab(View tab, boolean onClose) {
        // For a tab 200 pixels wide with 20 pixels of right padding, a close touch lands at x 175,
        // just inside the padded edge. A title touch lands at x 100, the middle.
        float x = onClose ? tab.getWidth() - tab.getPaddingRight() - 5 : tab.getWidth() / 2f;
        float y = tab.getHeight() / 2f;
        // A down at time 0 and an up 10 ms later at the same point make a tap rather than a long
        // press or a drag.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}

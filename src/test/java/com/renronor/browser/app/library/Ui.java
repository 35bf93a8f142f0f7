/*
 * Helpers that tap through these tests' UI. browserMenu presses the tab's menu button, and
 * contextItem long-presses a list row. Both then hand over to popupItem, which searches every
 * window root for a ListView whose items are MenuItems and clicks the one with the wanted id. row
 * and layOut force a fixed 480x800 layout so that list children and view holders exist to be read.
 */
package com.renronor.browser.app.library;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;

import static com.renronor.browser.app.AppHarness.idle;
import static org.junit.Assert.fail;

/** Taps for the screens of these tests: the browser's menu, popup menus and list rows. */
final class Ui {

    private Ui() {
    }

    /** Opens the current tab's menu and picks the item. */
    static void browserMenu(MainActivity main, int itemId) {
        main.getCurrentBrowserFragment().getView().findViewById(R.id.button_menu).performClick();
        idle();
        popupItem(itemId);
    }

    /** Picks the item of the popup menu shown last. */
    static void popupItem(int itemId) {
        // Every window root is searched, and a later match replaces an earlier one, so the list
        // kept is from the last root in getViewRootNames order that holds a menu list.
        ListView list = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView found = findList(WindowManagerGlobal.getInstance().getRootView(name));
            if (found != null) {
                list = found;
            }
        }
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click is sent with a null view, by position and adapter id. The test fails
                // if no list holds the id.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no popup menu shows item " + itemId);
    }

    /**
     * A list counts as a menu list when its adapter is non-empty and its first item is a MenuItem.
     * The search is depth-first and returns the first such list under the root.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null
                && ((ListView) view).getAdapter().getCount() > 0 && ((ListView) view).getAdapter().getItem(0) instanceof MenuItem) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of a list row, laid out. */
    static View row(RecyclerView list, int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * An exact 480x800 measure and layout, so lists create their rows without a real window.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Long-presses a row of the list and picks the item of the context menu that opens. */
    static void contextItem(AbsListView list, int position, int itemId) {
        layOut(list);
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        popupItem(itemId);
    }
}

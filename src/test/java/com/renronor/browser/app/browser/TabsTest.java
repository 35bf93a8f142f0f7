/*
 * Drives the browser's three ways to manage tabs against a local backend: the tab strip inside the
 * browser fragment, the separate tab list screen and the in-window tab panel. Each test adds,
 * switches and closes tabs through the views. It then checks the shared AppData tab list, the
 * strip's child views and the tabs table in the database. The strip test also checks what comes
 * back after the activity is destroyed and launched again. Small helpers read the current tab, the
 * strip's ids and the database row count, and hand the list screen's result back to MainActivity.
 */
package com.renronor.browser.app.browser;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.activities.TabListActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.browser.TabFragment;
import com.renronor.browser.app.models.TabModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.browser.BrowserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3 tabs: the strip, the tab list screen and the tab panel; tabs and their order kept. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * One backend serves every test in the class; it starts before the first test and stops after
     * the last.
     */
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
    public void stripAddsSwitchesAndClosesToThePreviousTabAndTabsComeBackAfterRestart() throws Exception {
        // Records the guide as already shown before launching, so the launch leads to the
        // MainActivity that nextStarted then takes.
        App.getInstance().onGuideShowed();
        launch();
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        MainActivity main = run.get();
        BrowserFragment browser = nextBrowser(main, null);
        TabModel first = tab(browser);
        // tabs is the count before this test adds any, so the two new tabs should sit at strip
        // indexes tabs and tabs + 1. For example, with one tab at the start, the strip holds three
        // ids and the third tab's id is at index 2.
        final int tabs = AppData.getInstance().getTabs().size();
        browser.getNewTabButton().performClick();
        browser = nextBrowser(main, browser);
        TabModel second = tab(browser);
        browser.getNewTabButton().performClick();
        browser = nextBrowser(main, browser);
        TabModel third = tab(browser);
        List<Long> strip = strip(browser);
        assertEquals(tabs + 2, strip.size());
        assertEquals(third.getId(), strip.get(tabs + 1));

        // Touches the first tab's own view, found by the position of its id in the strip; false
        // makes this a plain switch.
        touchTab(browser.getTabLayout().getChildAt(strip.indexOf(first.getId())), false);
        browser = nextBrowser(main, browser);
        assertTrue(main.isCurrentTab(first));
        // After an incognito tab opens from the menu, a touch at index tabs + 1 must still land on
        // the third tab, as the next check shows.
        menu(browser, R.id.item_incognito);
        browser = nextBrowser(main, browser);
        assertTrue(tab(browser).isIncognito());
        touchTab(browser.getTabLayout().getChildAt(tabs + 1), false);
        browser = nextBrowser(main, browser);
        assertTrue(main.isCurrentTab(third));

        // The same view touched with true closes the third tab, and the browser moves to the tab
        // before it, the second.
        touchTab(browser.getTabLayout().getChildAt(tabs + 1), true);
        browser = nextBrowser(main, browser);
        assertTrue(main.isCurrentTab(second));
        // strip now lists the ids expected after a restart: the starting tabs and the second, in
        // their order.
        strip.remove(third.getId());
        // The strip view still has tabs + 2 children because the incognito tab is still open.
        assertEquals(tabs + 2, browser.getTabLayout().getChildCount());
        WebView web = (WebView) browser.getView().findViewById(R.id.webView);
        // Finishing a page load on the current WebView gives the second tab the URL that it must
        // load again after the restart.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://second.test/");
        // The row count is polled while the looper idles, not read once, because the closed tab
        // leaves the table only after further queued work runs.
        idleUntil("the closed tab out of the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabRows() == tabs + 2;
            }
        });

        // Takes the activity through its whole lifecycle before launchBrowser starts a new one, so
        // the tabs have to come back from stored state.
        run.pause().stop().destroy();
        main = launchBrowser();
        browser = main.getCurrentBrowserFragment();
        assertTrue(main.isCurrentTab(second));
        assertEquals("http://second.test/", shadowOf((WebView) browser.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // The incognito tab is gone; the others keep their places.
        assertEquals(strip, strip(browser));
    }

    @Test
    public void tabListScreenClosesBySwipeAndButtonPicksAndOpensIncognito() throws Exception {
        // If three or more tabs already exist, the loop below adds none.
        MainActivity main = launchBrowser();
        BrowserFragment browser = nextBrowser(main, null);
        for (int i = AppData.getInstance().getTabs().size(); i < 3; i++) {
            browser.getNewTabButton().performClick();
            browser = nextBrowser(main, browser);
        }
        // The later counts are all relative to this value: tabs - 1 after one close, tabs - 2
        // after two.
        final int tabs = AppData.getInstance().getTabs().size();

        TabListActivity list = openTabList(browser);
        final ListView rows = (ListView) list.findViewById(R.id.listView_tabs);
        assertEquals(tabs, rows.getAdapter().getCount());
        TabModel closed = (TabModel) rows.getItemAtPosition(0);
        // Closes the top row with its delete button; idle lets the adapter refresh before the
        // count is checked.
        rows.getChildAt(0).findViewById(R.id.button_delete).performClick();
        idle();
        assertEquals(tabs - 1, rows.getAdapter().getCount());
        assertFalse(AppData.getInstance().getTabs().contains(closed));

        // After the first close, position 1 holds another tab, which is removed by a horizontal
        // drag instead of the button.
        TabModel swiped = (TabModel) rows.getItemAtPosition(1);
        swipe(rows, rows.getChildAt(1));
        idleUntil("the swiped row gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == tabs - 2;
            }
        });
        assertFalse(AppData.getInstance().getTabs().contains(swiped));
        // Both closes must also reach the database, bringing the tabs table down to tabs - 2 rows.
        idleUntil("both out of the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabRows() == tabs - 2;
            }
        });

        TabModel picked = (TabModel) rows.getItemAtPosition(0);
        // Picking a row finishes the list screen. Only when returnResult hands its result to
        // MainActivity does the browser switch to the picked tab.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(list.isFinishing());
        returnResult(main, list);
        browser = nextBrowser(main, browser);
        assertTrue(main.isCurrentTab(picked));

        list = openTabList(browser);
        // The list screen's incognito item also finishes it with a result. The new incognito tab
        // brings the count to tabs - 1, one more than the tabs - 2 left after the two closes.
        shadowOf(list).clickMenuItem(R.id.item_incognito);
        returnResult(main, list);
        browser = nextBrowser(main, browser);
        assertTrue(tab(browser).isIncognito());
        assertEquals(tabs - 1, AppData.getInstance().getTabs().size());
    }

    @Test
    public void closingEveryTabInTheListClosesTheBrowser() throws Exception {
        MainActivity main = launchBrowser();
        TabListActivity list = openTabList(nextBrowser(main, null));
        ListView rows = (ListView) list.findViewById(R.id.listView_tabs);
        // Deletes the top row until the adapter is empty; idle after each click lets the list
        // refresh, so getChildAt(0) is always the next row.
        while (rows.getAdapter().getCount() > 0) {
            rows.getChildAt(0).findViewById(R.id.button_delete).performClick();
            idle();
        }
        list.onBackPressed();
        // The list screen's result code must equal this exact value; once handed to MainActivity,
        // it makes the browser finish.
        assertEquals(595365, shadowOf(list).getResultCode());
        returnResult(main, list);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabPanelClosesAPickedTabAndSwitches() throws Exception {
        MainActivity main = launchBrowser();
        BrowserFragment browser = nextBrowser(main, null);
        browser.getNewTabButton().performClick();
        browser = nextBrowser(main, browser);
        int tabs = AppData.getInstance().getTabs().size();

        menu(browser, R.id.item_tab_panel);
        ListView rows = panelRows(main);
        // The panel lists the current tab as well. other is 0 unless row 0 is the current tab, in
        // which case it is 1, so the closed row is never the current one.
        int other = rows.getItemAtPosition(0).equals(tab(browser)) ? 1 : 0;
        TabModel closed = (TabModel) rows.getItemAtPosition(other);
        rows.getChildAt(other).findViewById(R.id.button_delete).performClick();
        idle();
        // Back closes the panel. The current tab stays the same, and the strip loses the closed
        // tab's view.
        main.onBackPressed();
        idle();
        assertTrue(main.isCurrentTab(tab(browser)));
        assertFalse(strip(browser).contains(closed.getId()));
        assertEquals(tabs - 1, browser.getTabLayout().getChildCount());

        // A new tab is added so the panel again has a row other than the current tab to pick.
        browser.getNewTabButton().performClick();
        browser = nextBrowser(main, browser);
        menu(browser, R.id.item_tab_panel);
        rows = panelRows(main);
        int at = rows.getItemAtPosition(0).equals(tab(browser)) ? 1 : 0;
        TabModel picked = (TabModel) rows.getItemAtPosition(at);
        rows.performItemClick(rows.getChildAt(at), at, 0);
        browser = nextBrowser(main, browser);
        assertTrue(main.isCurrentTab(picked));
        // Picking a row also takes the panel away, so the fragment container no longer holds a
        // TabFragment.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments) instanceof TabFragment);
    }

    /**
     * Returns the first AppData tab that the given fragment reports as current. If none matches,
     * it throws AssertionError so the test fails with a clear message.
     */
    private static TabModel tab(BrowserFragment browser) {
        for (TabModel tab : AppData.getInstance().getTabs()) {
            if (browser.isCurrentTab(tab)) {
                return tab;
            }
        }
        throw new AssertionError("no current tab");
    }

    /**
     * Reads the strip's ids in view order from each child's tag, which must be a TabModel. Order
     * matters because tests compare these lists with equals.
     */
    private static List<Long> strip(BrowserFragment browser) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < browser.getTabLayout().getChildCount(); i++) {
            ids.add(((TabModel) browser.getTabLayout().getChildAt(i).getTag()).getId());
        }
        return ids;
    }

    /**
     * Counts the rows of the tabs table straight from the database, so the tests see what is
     * stored and not the in-memory list; the cursor is closed before returning.
     */
    private static int tabRows() {
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT _id FROM tabs", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Opens the list screen from the browser menu, starts the activity that was requested, and
     * idles so its rows are filled.
     */
    private static TabListActivity openTabList(BrowserFragment browser) throws Exception {
        menu(browser, R.id.item_tabs);
        TabListActivity list = start(nextStarted(TabListActivity.class));
        idle();
        return list;
    }

    /**
     * Idles first so the panel fragment is in the container; the cast fails if anything else is
     * there. It then waits for more than one laid-out row, because callers pick a row other than
     * the current tab.
     */
    private static ListView panelRows(MainActivity main) throws Exception {
        idle();
        TabFragment panel = (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
        final ListView rows = (ListView) panel.getView().findViewById(R.id.listView_tabs);
        idleUntil("the rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 1;
            }
        });
        return rows;
    }

    /** The list screen's result reaches the browser that asked for it. */
    private static void returnResult(MainActivity main, TabListActivity list) {
        // Passes the list screen's result code and result intent to MainActivity as the reply to
        // the intent that started the list; idle lets MainActivity act on it.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    /**
     * Fakes a horizontal drag across the row. The finger goes down 10 px inside the row's left
     * edge at mid-height, makes five moves each a sixth of the row width further, 20 ms apart, and
     * lifts at 120 ms. For a 600 px row at x 0, the moves reach 110, 210, 310, 410 and 510, and
     * the finger lifts at 510.
     */
    private static void swipe(ListView list, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The vertical centre of the row, using its on-screen top so the events hit this row in
        // the list's coordinates.
        float y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, at[0] + 10 + i * row.getWidth() / 6f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, at[0] + 10 + row.getWidth() * 5 / 6f, y, 0));
    }
}

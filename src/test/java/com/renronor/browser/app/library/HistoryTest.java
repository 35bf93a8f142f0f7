/*
 * Robolectric tests of the browser's history screens, run against a backend started once for the
 * class. Visits come from two sources: driving the current tab with loadUrl plus a simulated
 * onPageFinished, or inserting rows straight into the history table with a chosen date. The
 * grouped screen is read through its OldHistoryAdapter and flattened into a "[Group: url url,
 * ...]" string, so one assertion checks both group order and contents. The pager tests find each
 * tab's RecyclerView through the pager's child fragment manager. They poll with idleUntil because
 * loading and deleting finish asynchronously.
 */
package com.renronor.browser.app.library;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.HistoryTab;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.activities.MostVisitedTab;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.browser.HistoryFragment;
import com.renronor.browser.app.fragments.browser.HistoryPagerFragment;
import com.renronor.browser.app.fragments.browser.adapters.OldHistoryAdapter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B7: the history screen grouped by day, and the history / most visited pager. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One server shared by every test in the class: started before the first test and stopped
     * after the last.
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

    /** The database helper outlives each test's app, so each test starts from empty tables. */
    @Before
    public void emptyTables() {
        // Emptying history matters beyond isolation: visit() waits until the table holds exactly
        // one row per load, which only works when counting starts from zero.
        DatabaseHelper.getInstance().getWritableDatabase().delete("history", null, null);
        DatabaseHelper.getInstance().getWritableDatabase().delete("tabs", null, null);
    }

    @Test
    public void historyScreenShowsTodaysVisitsAndMostVisitedAndOpensOne() throws Exception {
        MainActivity main = launchBrowser();
        // Three loads of two pages. The assertion below shows that Today lists a.test once
        // although it has two rows, and that Most visited puts a.test (two visits) above b.test
        // (one).
        visit(main, "http://a.test/", "http://b.test/", "http://a.test/");

        Ui.browserMenu(main, R.id.item_history);
        ExpandableListView list = historyList(main);
        assertEquals("[Today: http://a.test/ http://b.test/, Most visited: http://a.test/ http://b.test/]", groups(list));

        // Once the first group is expanded and laid out, the flat rows are 0 = Today header, 1 =
        // a.test, 2 = b.test, so child 2 is b.test's row.
        list.expandGroup(0);
        Ui.layOut(list);
        assertEquals("http://b.test/", ((TextView) list.getChildAt(2).findViewById(R.id.textView_url)).getText().toString());
        // Tapping the row must replace the history screen with the browser fragment and load that
        // URL into the tab's WebView, as the shadow records.
        list.performItemClick(list.getChildAt(2), 2, 0);
        idle();
        assertTrue(top(main) instanceof BrowserFragment);
        assertEquals("http://b.test/", shadowOf(page(main)).getLastLoadedUrl());
    }

    @Test
    public void visitsGroupByTheirDayAndTheSameDayOfAnEarlierYearIsNotToday() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar fourYearsAgo = Calendar.getInstance();
        fourYearsAgo.add(Calendar.YEAR, -4);
        // Same day of the year, four years back. A visit that matched on day alone would be
        // wrongly counted as Today.
        fourYearsAgo.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
        insertVisit("http://today.test/", today);
        // Offsets chosen to land in distinct groups: 1 day is Yesterday, 3 days Last week, 20 days
        // Last month; 40 days and four years fall outside them.
        insertVisit("http://yesterday.test/", daysAgo(1));
        insertVisit("http://week.test/", daysAgo(3));
        insertVisit("http://month.test/", daysAgo(20));
        insertVisit("http://old.test/", daysAgo(40));
        insertVisit("http://years.test/", fourYearsAgo);
        // The browser is launched only after seeding, so the screen reads the inserted rows.
        MainActivity main = launchBrowser();

        Ui.browserMenu(main, R.id.item_history);
        String groups = groups(historyList(main));
        // The prefix check also proves that old.test and years.test appear in no dated group
        // before Most visited.
        assertTrue(groups, groups.startsWith("[Today: http://today.test/, Yesterday: http://yesterday.test/, "
                + "Last week: http://week.test/, Last month: http://month.test/, Most visited: "));
    }

    @Test
    public void pagerDeletesEveryVisitOfAPageAndOpensOneFromMostVisited() throws Exception {
        MainActivity main = launchBrowser();
        visit(main, "http://a.test/", "http://b.test/", "http://a.test/");

        Ui.browserMenu(main, R.id.item_history_pager);
        HistoryPagerFragment screen = (HistoryPagerFragment) top(main);
        final RecyclerView history = pageList(screen, HistoryTab.class);
        // Newest first: a.test was loaded last, so it is row 0.
        waitForRows(history, "http://a.test/", "http://b.test/");
        // Closing the row removes the page, not a single visit: both rows for a.test must go, as
        // the next wait checks against the table.
        Ui.row(history, 0).findViewById(R.id.image_close_frame).performClick();
        waitForRows(history, "http://b.test/");
        idleUntil("both visits of a.test deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visits().equals("[http://b.test/]");
            }
        });

        ((ViewPager) screen.getView().findViewById(R.id.pager_history)).setCurrentItem(1);
        RecyclerView mostVisited = pageList(screen, MostVisitedTab.class);
        waitForRows(mostVisited, "http://b.test/");
        Ui.row(mostVisited, 0).performClick();
        idle();
        assertTrue(top(main) instanceof BrowserFragment);
        assertEquals("http://b.test/", shadowOf(page(main)).getLastLoadedUrl());

        // A row tapped again while it goes away opens nothing.
        Ui.browserMenu(main, R.id.item_history_pager);
        screen = (HistoryPagerFragment) top(main);
        ((ViewPager) screen.getView().findViewById(R.id.pager_history)).setCurrentItem(1);
        mostVisited = pageList(screen, MostVisitedTab.class);
        waitForRows(mostVisited, "http://b.test/");
        View row = Ui.row(mostVisited, 0);
        // The close and the tap are sent back to back on the same row view, before any idling lets
        // the removal finish.
        row.findViewById(R.id.image_close_frame).performClick();
        row.performClick();
        waitForRows(mostVisited);
        // The pager is still on top, so the late tap navigated nowhere.
        assertTrue(top(main) instanceof HistoryPagerFragment);
    }

    /** Loads each page in the current tab and plays the page's part: it finishes loading. */
    private static void visit(MainActivity main, String... urls) throws Exception {
        for (int i = 0; i < urls.length; i++) {
            if (i > 0) {
                Thread.sleep(1100); // history dates go by the second
            }
            main.getCurrentBrowserFragment().loadUrl(urls[i]);
            shadowOf(page(main)).getWebViewClient().onPageFinished(page(main), urls[i]);
        }
        // Each load adds its own row, so a, b, a gives three rows even though there are two pages.
        final int count = urls.length;
        idleUntil("the visits in history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visitCount() == count;
            }
        });
    }

    private static WebView page(MainActivity main) {
        return (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
    }

    /**
     * Idles first so that pending fragment transactions are committed before lay_fragments is
     * read.
     */
    private static Fragment top(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
    }

    /**
     * The history groups are loaded asynchronously; until then the list has no adapter, so callers
     * receive the list only once one is set.
     */
    private static ExpandableListView historyList(MainActivity main) throws Exception {
        final HistoryFragment screen = (HistoryFragment) top(main);
        final ExpandableListView list = (ExpandableListView) screen.getView().findViewById(R.id.listView_history);
        idleUntil("the history groups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter() != null;
            }
        });
        return list;
    }

    private static String groups(ExpandableListView list) {
        OldHistoryAdapter adapter = (OldHistoryAdapter) list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringBuilder group = new StringBuilder(adapter.getGroup(g).getGroupName()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                group.append(' ').append(adapter.getChild(g, c).getUrl());
            }
            groups.add(group.toString());
        }
        return groups.toString();
    }

    /**
     * Idles so that the pager's child fragments are attached, then returns the recycler of the
     * first attached fragment of the given class. It throws AssertionError when none is attached.
     */
    private static RecyclerView pageList(HistoryPagerFragment screen, Class<? extends Fragment> page) {
        idle();
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Matches only when the adapter count equals the number of URLs and each row's subtitle equals
     * the URL at that position, in order. Called with no URLs, it waits for an empty list.
     */
    private static void waitForRows(final RecyclerView list, final String... urls) throws Exception {
        idleUntil("rows " + java.util.Arrays.toString(urls), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (list.getAdapter().getItemCount() != urls.length) {
                    return false;
                }
                for (int i = 0; i < urls.length; i++) {
                    if (!urls[i].equals(((TextView) Ui.row(list, i).findViewById(R.id.subtitle)).getText().toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Keeps the current time of day. Adding a negative DAY_OF_MONTH rolls back across month and
     * year boundaries, so 20 days before the 5th lands in the previous month.
     */
    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    /**
     * Writes the date as local time in the "yyyy-MM-dd HH:mm:ss" form; Locale.US keeps the digits
     * ASCII. The title is simply the URL.
     */
    private static void insertVisit(String url, Calendar when) {
        ContentValues visit = new ContentValues();
        visit.put("url", url);
        visit.put("title", url);
        visit.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(when.getTime()));
        DatabaseHelper.getInstance().getWritableDatabase().insert("history", null, visit);
    }

    private static int visitCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "history");
    }

    /**
     * Rows come back in _id order, which is insertion order, and a page's repeated visits are
     * kept.
     */
    private static String visits() {
        List<String> urls = new ArrayList<>();
        android.database.Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .query("history", new String[]{"url"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls.toString();
    }
}

/*
 * Checks the club news screen against a backend started once for the whole class. Both tests go
 * through openNews, which opens the club menu, picks the news row and waits until the list has an
 * adapter and exactly four laid-out children. The assertions then index those children directly,
 * so every row number below depends on that count of four. A tap on an item must load that item's
 * page into the browser tab. A back press straight after the tap must leave the club drawer on its
 * menu.
 */
package com.renronor.browser.app.partners;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.MenuFragment;
import com.renronor.browser.app.fragments.club.NewsFragment;
import com.renronor.browser.app.fragments.club.adapters.NewsAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;
import nl.matshofman.saxrssreader.RssItem;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C17: the club news from the feed, with its ad slot; an item opens its page in the tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Base of every URL the backend serves; the feed's image links and item pages are expected to
     * start with it.
     */
    private static final String SERVER = "http://127.0.0.1:" + BACKEND_PORT;
    /**
     * Shared by both tests: started once before them and stopped once after them.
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
    public void feedIsListedAroundTheAdAndAnItemOpensItsPage() throws Exception {
        MainActivity main = launchBrowser();
        RecyclerView list = openNews(main);

        // The first item is read from the adapter's data, so its image URL and description are
        // checked as parsed from the feed, while titles are read from the row views.
        RssItem first = ((NewsAdapter) list.getAdapter()).getAllItems().get(0);
        assertEquals(SERVER + "/assets/images/news/signing.png", first.getImageUrl());
        assertEquals("The club has completed the signing of a midfielder on a four-year deal.", first.getDescription());
        assertEquals("New signing joins the squad", title(list, 0));
        // Row 2 is the ad slot, so it pushes the feed's later items down by one; the item at row 3
        // follows the ad.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.adNews).getVisibility());
        assertEquals("Community day at the stadium", title(list, 3));

        list.getChildAt(0).findViewById(R.id.content).performClick();
        // The page load from the click is posted to the main looper; idling 300 ms lets it run
        // before the last loaded URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Item pages are numbered from zero, so the first row's page is /news/0.
        assertEquals(SERVER + "/news/0", shadowOf(Club.page(main)).getLastLoadedUrl());
    }

    @Test
    public void goingBackRightAfterTappingAnItemStaysOnTheMenu() throws Exception {
        MainActivity main = launchBrowser();
        RecyclerView list = openNews(main);

        list.getChildAt(0).findViewById(R.id.content).performClick();
        // The back arrow is tapped before the looper idles, so it lands while the item's page load
        // is still pending.
        main.getCurrentBrowserFragment().getView().findViewById(R.id.button_ham_arrow).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The club's top screen must still be the menu after both posted actions have run.
        assertTrue(Club.top(main) instanceof MenuFragment);
    }

    /**
     * Reads a laid-out child by index; child indices match feed rows only while the list is
     * unscrolled.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static RecyclerView openNews(MainActivity main) throws Exception {
        Club.openMenu(main);
        NewsFragment news = Club.openRow(main, R.id.news, NewsFragment.class);
        final RecyclerView list = (RecyclerView) news.getView().findViewById(R.id.recycler);
        // Waits on the child count as well as the adapter, because rows are laid out after the
        // adapter is set.
        idleUntil("the news", () -> list.getAdapter() != null && list.getChildCount() == 4);
        return list;
    }
}

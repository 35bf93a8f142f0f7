/*
 * Exercises the address bar and page loading of the first tab through the callbacks a real WebView
 * would make. Robolectric's WebView loads nothing, so the test takes the WebViewClient and
 * WebChromeClient the app installed and calls them itself. Typed text is submitted with go, and
 * the outcome is read back as the last URL the shadow recorded. History is read straight from the
 * history table. The suggestion dropdown is read row by row from the latest ListPopupWindow, and
 * dropDown waits until the rows match the text typed last.
 */
package com.renronor.browser.app.browser;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.views.ExtendedWebView;
import com.renronor.browser.app.views.SearchSuggestionsAutocomplete;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1 browse and B2 address-bar suggestions, from the browser's start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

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
    public void typedAddressLoadsWithProgressStopBackAndIsRecorded() throws Exception {
        MainActivity main = launchBrowser();
        final BrowserFragment browser = main.getCurrentBrowserFragment();
        View screen = browser.getView();
        final ExtendedWebView web = (ExtendedWebView) screen.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.progressBar);
        View refresh = screen.findViewById(R.id.button_refresh);

        // A bare host gets an http scheme and no trailing slash when typed. The callbacks below
        // use the slash form, and that form is what must end up in history and on the tab.
        go(browser, "example.com");
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        // A started page at 40 percent must show the progress bar holding exactly 40.
        client.onPageStarted(web, "http://example.com/", null);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        // While a page loads, the refresh button acts as stop and hides the progress bar. The
        // second click, once loading has stopped, must reload exactly once.
        refresh.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        refresh.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The finished page, its title and a filled 16x16 bitmap are pushed through the callbacks.
        // The tab view updates later on the looper, so the test polls instead of asserting at
        // once.
        client.onPageFinished(web, "http://example.com/");
        chrome.onReceivedTitle(web, "Example Domain");
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(0xFFFF0000);
        chrome.onReceivedIcon(web, favicon);
        final TextView tabView = (TextView) browser.getTabLayout().getChildAt(0);
        idleUntil("the tab's title and favicon", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the width is compared: 16 means the left compound drawable carries a bitmap
                // of the size passed to onReceivedIcon.
                return "Example Domain".equals(tabView.getText().toString())
                        && ((BitmapDrawable) tabView.getCompoundDrawables()[0]).getBitmap().getWidth() == 16;
            }
        });
        idleUntil("the visit in the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The visit must be stored under the URL given to onPageFinished, with its
                // trailing slash, not the typed form.
                return history().contains("http://example.com/");
            }
        });
        TabModel tab = AppData.getInstance().getTabs().iterator().next();
        assertEquals("http://example.com/", tab.getUrl());

        // When the WebView can go back, the back press must go back in the page once and leave the
        // activity running.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    /** What counts as an address and what is searched for. */
    @Test
    public void addressesLoadAsTypedOrWithHttpAndOtherWordsAreSearched() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        ExtendedWebView web = (ExtendedWebView) browser.getView().findViewById(R.id.webView);
        // Each pair is the typed text and the expected URL. A full URL loads unchanged.
        // Surrounding spaces are trimmed and a host without a scheme gets http. Anything else
        // becomes a search with the words percent-encoded, so a space gives %20 and + and = give
        // %2B and %3D.
        String[][] cases = {
                {"https://example.org/a?b=1", "https://example.org/a?b=1"},
                {"  www.example.net/page ", "http://www.example.net/page"},
                {"red shoes", "https://www.google.co.uk/search?q=red%20shoes"},
                {"1+1=2", "https://www.google.co.uk/search?q=1%2B1%3D2"},
        };
        for (String[] c : cases) {
            go(browser, c[0]);
            assertEquals(c[0], c[1], shadowOf(web).getLastLoadedUrl());
        }
        // Blank input loads nothing, so the last URL must still be the one from the final case,
        // the search for 1+1=2.
        go(browser, "   ");
        assertEquals("blanks load nothing", cases[3][1], shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void suggestionsMergeHistoryAndTheServiceAndATapLoadsOne() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        ExtendedWebView web = (ExtendedWebView) browser.getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Four visits whose URLs all contain the letter o are recorded through onPageFinished, so
        // that typing o matches every one of them.
        for (String page : new String[]{"http://shop.test/argos-1", "http://shop.test/argos-2",
                "http://shop.test/argos-3", "http://shop.test/argos-4"}) {
            client.onPageFinished(web, page);
        }
        idleUntil("four visits", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return history().size() >= 4;
            }
        });

        final SearchSuggestionsAutocomplete address = (SearchSuggestionsAutocomplete) browser.getView().findViewById(R.id.address_bar);
        address.requestFocus();
        address.setText("o");
        idleUntil("the dropdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return address.isPopupShowing();
            }
        });
        ListPopupWindow popup = shadowOf(app()).getLatestListPopupWindow();
        ListView list = popup.getListView();
        List<String> rows = new ArrayList<>();
        // Rows with a URL view are history entries and are recorded as that URL. Rows without one
        // are suggestions from the service, recorded as search followed by their text, so the two
        // kinds can be told apart in one list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView url = (TextView) row.findViewById(R.id.textView_suggestionUrl);
            rows.add(url == null ? "search " + text(row, R.id.textView_suggestion) : url.getText().toString());
        }
        // Four pages match, but history has three of the five places; the service fills the rest.
        assertEquals(5, rows.size());
        // The first three rows must be history pages, whichever three of the four were chosen.
        for (String row : rows.subList(0, 3)) {
            assertTrue(row, row.startsWith("http://shop.test/argos-"));
        }
        // Service rows come after history rows and keep the order the service gave them.
        assertEquals(Arrays.asList("search Argos", "search ASOS"), rows.subList(3, 5));

        // Tapping a history row loads its stored URL as it is, with no scheme added and no search
        // made.
        popup.performItemClick(0);
        assertEquals(rows.get(0), shadowOf(web).getLastLoadedUrl());
    }

    /** Words with spaces reach the service as typed; the arrow copies a suggestion into the field. */
    @Test
    public void searchWordsAreSuggestedAsTypedAndTheArrowRefinesTheQuery() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        ExtendedWebView web = (ExtendedWebView) browser.getView().findViewById(R.id.webView);
        final SearchSuggestionsAutocomplete address = (SearchSuggestionsAutocomplete) browser.getView().findViewById(R.id.address_bar);
        address.requestFocus();
        // The text contains a space and must reach the suggestion service as typed, giving a
        // single matching row.
        address.setText("signed sh");
        ListView list = dropDown(address, "Members' draw: win a signed shirt");

        // The refine arrow on row 0 copies the suggestion into the field without loading anything.
        // The refiltered dropdown must then show that same text as its only row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.suggestion_refine).performClick();
        assertEquals("Members' draw: win a signed shirt", address.getText().toString());
        dropDown(address, "Members' draw: win a signed shirt");
        shadowOf(app()).getLatestListPopupWindow().performItemClick(0);
        // Picking the row runs a search for its text: the apostrophe stays as typed, while spaces
        // and the colon become %20 and %3A.
        assertEquals("https://www.google.co.uk/search?q=Members'%20draw%3A%20win%20a%20signed%20shirt", shadowOf(web).getLastLoadedUrl());
    }

    /** Waits for the one row for the text typed; a row of an earlier filtering may show first. */
    private static ListView dropDown(final SearchSuggestionsAutocomplete address, final String row) throws Exception {
        idleUntil("the dropdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the showing flag and a count of exactly one are checked before any row is
                // built, so getView is never called on an empty adapter.
                if (!address.isPopupShowing() || address.getAdapter().getCount() != 1) {
                    return false;
                }
                ListView list = shadowOf(app()).getLatestListPopupWindow().getListView();
                return row.equals(text(list.getAdapter().getView(0, null, list), R.id.textView_suggestion));
            }
        });
        return shadowOf(app()).getLatestListPopupWindow().getListView();
    }

    /**
     * Sets the text and fires the Go action directly, as the keyboard's Go key would.
     * onEditorAction runs the field's listener at once, so the load has happened by the time go
     * returns.
     */
    private static void go(BrowserFragment browser, String typed) {
        TextView address = (TextView) browser.getView().findViewById(R.id.address_bar);
        address.setText(typed);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads every url in the history table in row order, duplicates included. The cursor is closed
     * before the list is returned.
     */
    private static List<String> history() {
        List<String> urls = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT url FROM history", null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls;
    }
}

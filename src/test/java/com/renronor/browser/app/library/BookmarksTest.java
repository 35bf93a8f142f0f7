/*
 * Drives bookmarks through two routes and checks each change on screen and in the bookmarks table
 * through column. The first route is BookmarksActivity with its BookmarksAddActivity form. The
 * second is the grid fragment with AddBookmarkFragment inside MainActivity. Activities started for
 * a result are taken from ShadowActivity and launched by hand, and returnResult hands their
 * results back to the browser. List and grid updates arrive after idling, so checks poll through
 * idleUntil. The database helper is a process-wide instance, so both tables are emptied before
 * each test.
 */
package com.renronor.browser.app.library;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.BookmarksActivity;
import com.renronor.browser.app.activities.BookmarksAddActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.AddBookmarkFragment;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B6: bookmarks made, changed and removed through both forms, and used from both lists. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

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
        // A null where clause deletes every row in the table.
        DatabaseHelper.getInstance().getWritableDatabase().delete("bookmarks", null, null);
        // Tabs are cleared as well, so the tab counts asserted later start from the tab that
        // launchBrowser opens.
        DatabaseHelper.getInstance().getWritableDatabase().delete("tabs", null, null);
    }

    @Test
    public void activityFormAddsEditsAndDeletesWhileTheListFollows() throws Exception {
        MainActivity main = launchBrowser();
        final BookmarksActivity list = openBookmarks(main);
        assertTrue(list.findViewById(R.id.view_empty).isShown());

        shadowOf(list).clickMenuItem(R.id.action_add);
        BookmarksAddActivity form = start(nextStarted(BookmarksAddActivity.class));
        save(form, "Example", "example.com");
        assertTrue(form.isFinishing());
        waitForTitles(list, "Example");
        assertEquals("[http://example.com]", column("url").toString());

        Ui.row(recycler(list), 0).findViewById(R.id.image_dots).performClick();
        Ui.popupItem(R.id.edit);
        form = start(nextStarted(BookmarksAddActivity.class));
        assertEquals("http://example.com", ((EditText) form.findViewById(R.id.etAddress)).getText().toString());
        // A scheme already present is kept as typed, even in capitals, so this address is stored
        // unchanged.
        save(form, "Example site", "Https://example.com/");
        waitForTitles(list, "Example site");
        assertEquals("[Https://example.com/]", column("url").toString());

        Ui.row(recycler(list), 0).findViewById(R.id.image_dots).performClick();
        Ui.popupItem(R.id.edit);
        form = start(nextStarted(BookmarksAddActivity.class));
        shadowOf(form).clickMenuItem(R.id.item_delete);
        // button1 is the dialog's positive button; the delete happens only after this
        // confirmation.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // No titles means the wait ends when the list has zero rows.
        waitForTitles(list);
        assertTrue(list.findViewById(R.id.view_empty).isShown());
        assertEquals("[]", column("url").toString());
    }

    @Test
    public void listOpensABookmarkHereOrInANewTabCopiesAndDeletesIt() throws Exception {
        MainActivity main = launchBrowser();
        BookmarksActivity list = openBookmarks(main);
        shadowOf(list).clickMenuItem(R.id.action_add);
        save(start(nextStarted(BookmarksAddActivity.class)), "News", "www.news.org");
        waitForTitles(list, "News");

        // Tapping a row finishes the list with a result; the page loads only after returnResult
        // passes that result to the browser.
        Ui.row(recycler(list), 0).performClick();
        idle();
        returnResult(main, list);
        WebView page = (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
        assertEquals("http://www.news.org", shadowOf(page).getLastLoadedUrl());

        // The list finished when the row was opened, so a new one is started for the next steps.
        list = openBookmarks(main);
        waitForTitles(list, "News");
        Ui.row(recycler(list), 0).findViewById(R.id.image_dots).performClick();
        Ui.popupItem(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.news.org", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Ui.row(recycler(list), 0).findViewById(R.id.image_dots).performClick();
        Ui.popupItem(R.id.open_in_new_tab);
        returnResult(main, list);
        idle();
        // Two tabs means the launch tab plus the one opened from the menu.
        assertEquals(2, AppData.getInstance().getTabs().size());
        assertTrue(main.isCurrentTab(findTab("http://www.news.org")));

        list = openBookmarks(main);
        waitForTitles(list, "News");
        Ui.row(recycler(list), 0).findViewById(R.id.image_dots).performClick();
        // Deleting from the row menu needs no confirmation, unlike deleting from the form.
        Ui.popupItem(R.id.delete);
        waitForTitles(list);
        assertEquals("[]", column("url").toString());
    }

    @Test
    public void gridListsFormMadeBookmarksAndItsMenuOpensEditsCopiesAndDeletes() throws Exception {
        final MainActivity main = launchBrowser();
        Ui.browserMenu(main, R.id.item_add_bookmark);
        EditText address = (EditText) ((AddBookmarkFragment) top(main)).getView().findViewById(R.id.etAddress);
        // The new-bookmark form is filled with the address of the current page, which on a fresh
        // launch is the default start page.
        assertEquals(Constants.GOOGLE_HTTPS_URL, address.getText().toString());
        shadowOf(main).clickMenuItem(R.id.item_save);
        idle();

        Ui.browserMenu(main, R.id.item_bookmarks_grid);
        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        save(top(main).getView(), "Shop", "shop.example.com");
        shadowOf(main).clickMenuItem(R.id.item_save);
        // Cells follow insertion order, so the earlier bookmark is first.
        waitForGrid(grid(main), Constants.GOOGLE_HTTPS_URL, "Shop");

        Ui.contextItem(grid(main), 1, 4);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://shop.example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The second cell's menu opens the edit form, which the following lines fill and save.
        Ui.contextItem(grid(main), 1, 2);
        save(top(main).getView(), "Shop online", "https://shop.example.com/");
        shadowOf(main).clickMenuItem(R.id.item_save);
        waitForGrid(grid(main), Constants.GOOGLE_HTTPS_URL, "Shop online");

        Ui.contextItem(grid(main), 0, 2);
        shadowOf(main).clickMenuItem(R.id.item_delete);
        // Deleting the first cell through its form leaves only the edited bookmark, both in the
        // grid and in the table.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitForGrid(grid(main), "Shop online");
        assertEquals("[https://shop.example.com/]", column("url").toString());

        // A plain tap on a cell opens it in the current tab and replaces the grid with the browser
        // fragment.
        grid(main).performItemClick(grid(main).getChildAt(0), 0, 0);
        assertTrue(top(main) instanceof BrowserFragment);
        WebView page = (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
        assertEquals("https://shop.example.com/", shadowOf(page).getLastLoadedUrl());

        Ui.browserMenu(main, R.id.item_bookmarks_grid);
        waitForGrid(grid(main), "Shop online");
        Ui.contextItem(grid(main), 0, 1);
        assertTrue(top(main) instanceof BrowserFragment);
        assertEquals(2, AppData.getInstance().getTabs().size());
        WebView newPage = (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
        // A different WebView proves the bookmark opened in a new tab and not in the tab used
        // before.
        assertNotSame(page, newPage);
        assertEquals("https://shop.example.com/", shadowOf(newPage).getLastLoadedUrl());
    }

    @Test
    public void formNeedsANameThenAnAddress() throws Exception {
        launchBrowser();
        // The form is started directly, without the list, because only its checks are under test.
        BookmarksAddActivity form = start(new Intent(app(), BookmarksAddActivity.class));
        // The name is checked first: an empty name toasts and stops the save even though the
        // address is valid.
        save(form, "", "example.com");
        assertEquals(form.getString(R.string.bookmarks_check_validity_title_toast), ShadowToast.getTextOfLatestToast());
        save(form, "Example", "");
        assertEquals(form.getString(R.string.bookmarks_check_validity_address_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Idling lets any pending save land before the table is checked to be still empty.
        idle();
        assertEquals("[]", column("url").toString());
    }

    private static GridView grid(MainActivity main) {
        // The cast fails if the top fragment is not the bookmarks grid.
        return (GridView) top(main).getView().findViewById(R.id.bookmarks_gridview);
    }

    private static Fragment top(MainActivity main) {
        // Idling first commits pending fragment transactions, so the lookup finds the fragment
        // just shown.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
    }

    private static void waitForGrid(final GridView grid, final String... titles) throws Exception {
        idleUntil("grid " + java.util.Arrays.toString(titles), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is checked before any cell is read, so a list that is still loading is
                // retried instead of failing.
                if (grid.getAdapter() == null || grid.getAdapter().getCount() != titles.length) {
                    return false;
                }
                // getChildAt only returns laid-out cells, so the grid is laid out before its
                // titles are compared.
                Ui.layOut(grid);
                for (int i = 0; i < titles.length; i++) {
                    if (!titles[i].equals(((TextView) grid.getChildAt(i).findViewById(R.id.tvSiteName)).getText().toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static com.renronor.browser.app.models.TabModel findTab(String url) {
        for (com.renronor.browser.app.models.TabModel tab : AppData.getInstance().getTabs()) {
            // Returns the first tab whose address matches exactly, or null if none does.
            if (url.equals(tab.getUrl())) {
                return tab;
            }
        }
        return null;
    }

    private static BookmarksActivity openBookmarks(MainActivity main) throws Exception {
        Ui.browserMenu(main, R.id.item_bookmarks);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BookmarksActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code must be the browser's own, or the browser would not take the list's
        // result when it is handed back.
        assertEquals(MainActivity.REQUEST_BOOKMARKS, started.requestCode);
        return start(started.intent);
    }

    /** Hands the list's result back to the browser, as the host does when the list finishes. */
    private static void returnResult(MainActivity main, Activity list) {
        // The list must have finished itself before its result is taken.
        assertTrue(list.isFinishing());
        // Robolectric does not route results between activities, so the list's result code and
        // data are delivered to the browser here.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    private static void save(Activity form, String name, String address) {
        save(form.getWindow().getDecorView(), name, address);
        // The save menu item is clicked only after both fields are set.
        shadowOf(form).clickMenuItem(R.id.item_save);
    }

    /**
     * The same fields exist both in the form activity and in the fragment form, so this overload
     * serves both.
     */
    private static void save(View form, String name, String address) {
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etAddress)).setText(address);
    }

    private static RecyclerView recycler(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static void waitForTitles(final Activity list, final String... titles) throws Exception {
        idleUntil("bookmarks " + java.util.Arrays.toString(titles), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView recycler = recycler(list);
                if (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() != titles.length) {
                    return false;
                }
                for (int i = 0; i < titles.length; i++) {
                    // Titles are compared in order, so a list showing the right titles in another
                    // order keeps the wait going.
                    if (!titles[i].equals(((TextView) Ui.row(recycler, i).findViewById(R.id.title)).getText().toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static List<String> column(String name) {
        List<String> values = new ArrayList<>();
        // Sorting by _id returns the rows in insertion order, and the list's toString gives the
        // bracketed form used in the assertions.
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query("bookmarks", new String[]{name}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}

/*
 * Robolectric tests of saving the current page for offline reading. Saving adds a row to the
 * archive table whose html_string_source column holds a file path. Since no real WebView writes
 * the file, the test writes it itself. The saved list is an ArchiveFragment grid; opening a row
 * shows an ArchivePageFragment loading that file, and deleting from the row's context menu removes
 * the row, the file and the grid entry. Each test waits on the table through saved() because the
 * save and the delete run asynchronously.
 */
package com.renronor.browser.app.library;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.ArchiveFragment;
import com.renronor.browser.app.fragments.browser.ArchivePageFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B8: the current page saved for offline reading, listed, opened from its file and deleted. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {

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
        // Emptied so that waitForSaved(1) counts only this test's saves.
        DatabaseHelper.getInstance().getWritableDatabase().delete("archive", null, null);
        DatabaseHelper.getInstance().getWritableDatabase().delete("tabs", null, null);
    }

    @Test
    public void savedPageIsListedOpensFromItsFileAndIsDeleted() throws Exception {
        MainActivity main = launchBrowser();
        visit(main, "http://news.test/story");

        Ui.browserMenu(main, R.id.item_save_page);
        // The entry's path is known only once the row exists, so the file is written after the
        // save, before the grid is opened.
        File file = new File(waitForSaved(1).get(0));
        writeArchive(file);
        assertEquals(main.getString(R.string.page_saved), ShadowToast.getTextOfLatestToast());

        Ui.browserMenu(main, R.id.item_archive);
        GridView grid = grid(main);
        assertEquals("http://news.test/story", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ArchivePageFragment shown = (ArchivePageFragment) top(main);
        assertEquals("file://" + file.getAbsolutePath(), shadowOf((WebView) shown.getView()).getLastLoadedUrl());
        assertEquals("http://news.test/story", main.getSupportActionBar().getTitle());

        main.onBackPressed();
        grid = grid(main);
        // Context-menu item id 0 deletes the entry. Afterwards the grid empties, the empty view
        // shows, the file is gone from disk and no row is left.
        Ui.contextItem(grid, 0, 0);
        final GridView list = grid;
        idleUntil("the deleted page gone from the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertTrue(top(main).getView().findViewById(R.id.view_empty).isShown());
        assertFalse(file.exists());
        assertEquals(0, saved().size());
    }

    @Test
    public void savingAPageAgainUpdatesItsOneEntry() throws Exception {
        MainActivity main = launchBrowser();
        // Nothing is visited here, so whatever the tab shows is saved twice.
        Ui.browserMenu(main, R.id.item_save_page);
        final String first = waitForSaved(1).get(0);

        Ui.browserMenu(main, R.id.item_save_page);
        // A second save keeps one row but points it at a new file. This reports page_save_updated
        // instead of adding a row.
        idleUntil("the entry pointing at the new file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved().size() == 1 && !saved().get(0).equals(first);
            }
        });
        assertEquals(main.getString(R.string.page_save_updated), ShadowToast.getTextOfLatestToast());

        Ui.browserMenu(main, R.id.item_archive);
        assertEquals(1, grid(main).getChildCount());
    }

    /**
     * Unlike the history helper, this does not wait for anything after the simulated page finish.
     */
    private static void visit(MainActivity main, String url) {
        WebView page = (WebView) main.getCurrentBrowserFragment().getView().findViewById(R.id.webView);
        main.getCurrentBrowserFragment().loadUrl(url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /** Plays the WebView's part: it writes the web archive to the file it was given. */
    private static void writeArchive(File file) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write("<html><body>Story</body></html>");
        out.close();
    }

    private static Fragment top(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
    }

    /**
     * Waits for at least one item, so it only suits screens expected to list something. It then
     * lays the grid out so that getChildAt returns rows.
     */
    private static GridView grid(MainActivity main) throws Exception {
        final GridView grid = (GridView) ((ArchiveFragment) top(main)).getView().findViewById(R.id.archive_gridview);
        idleUntil("the saved pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        Ui.layOut(grid);
        return grid;
    }

    private static List<String> waitForSaved(final int count) throws Exception {
        idleUntil(count + " saved pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved().size() == count;
            }
        });
        return saved();
    }

    /** The files of the saved pages, as the database keeps them. */
    private static List<String> saved() {
        List<String> files = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .query("archive", new String[]{"html_string_source"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            files.add(cursor.getString(0));
        }
        cursor.close();
        return files;
    }
}

/*
 * Tests the page features of the current tab by driving the app's own menus and WebView callbacks.
 * It covers the find bar, desktop mode, the long-press menu on links and images, location prompts,
 * links handed to other apps and local asset files served to the page. Where a real engine would
 * answer, the test calls the listener or client the app set. It checks the outcome through
 * Robolectric shadows for the clipboard, downloads, started activities and dialogs, or through the
 * app's database. longPress, ask and answerDialog each start a UI step and wait until its effect
 * shows before returning.
 */
package com.renronor.browser.app.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.database.DatabaseHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.browser.BrowserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B4 page features and B5 links for other apps and asset pages, on the browser's current tab. */
@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {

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
    public void findInPageCountsMatchesAndDesktopModeChangesTheUserAgent() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        View screen = browser.getView();
        WebView web = (WebView) screen.findViewById(R.id.webView);

        // Opening find from the menu must make the find bar visible.
        menu(browser, R.id.item_find);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_find).getVisibility());
        EditText find = (EditText) screen.findViewById(R.id.find_text);
        find.setText("shirt");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The page's engine reports its matches to the listener the app set on the WebView.
        WebView.FindListener engine = ReflectionHelpers.getField(web, "mFindListener");
        // Results arrive as the active match index counted from 0, the total and a done flag. The
        // count shows index plus one over total, so (0, 3) reads 1/3 and (1, 3) reads 2/3.
        engine.onFindResultReceived(0, 3, true);
        TextView count = (TextView) screen.findViewById(R.id.find_count);
        assertEquals("1/3", count.getText().toString());
        screen.findViewById(R.id.button_find_next).performClick();
        engine.onFindResultReceived(1, 3, true);
        assertEquals("2/3", count.getText().toString());
        // With no matches the count must read 0/0, not 1/0.
        engine.onFindResultReceived(0, 0, true);
        assertEquals("0/0", count.getText().toString());
        screen.findViewById(R.id.button_find_close).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.lay_find).getVisibility());

        // The agent in use before desktop mode is saved, so the second toggle can be checked
        // against it.
        String mobile = web.getSettings().getUserAgentString();
        // Desktop mode must switch to the agent in the string resource and reload once. Picking
        // the item again must restore the saved agent.
        menu(browser, R.id.item_desktop);
        assertEquals(app().getString(R.string.desktopview_useragent_string), web.getSettings().getUserAgentString());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(browser, R.id.item_desktop);
        assertEquals(mobile, web.getSettings().getUserAgentString());
    }

    @Test
    public void longPressMenuOpensLinksInTabsCopiesAndDownloads() throws Exception {
        MainActivity main = launchBrowser();
        // Passing null accepts the current tab once it is resumed and its strip is laid out.
        BrowserFragment browser = nextBrowser(main, null);
        // The tab count is read first, so the later check does not depend on how many tabs
        // launchBrowser leaves open.
        int tabs = AppData.getInstance().getTabs().size();

        // Copying the link must put the link text in the first item of the primary clip.
        longPress(browser, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.test/page", R.string.menu_copy_link_address);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.test/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Saving the image must queue exactly one download, and its URI must be the image URL.
        longPress(browser, WebView.HitTestResult.IMAGE_TYPE, "http://link.test/photo.png", R.string.menu_save_image);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals("http://link.test/photo.png", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(1, queued.getCount());
        queued.close();

        // Opening the link in a new incognito tab must add one tab, make it current and load the
        // link in it.
        longPress(browser, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.test/page", R.string.menu_open_in_new_tab_incognito);
        BrowserFragment opened = nextBrowser(main, browser);
        assertEquals(tabs + 1, AppData.getInstance().getTabs().size());
        WebView web = (WebView) opened.getView().findViewById(R.id.webView);
        assertEquals("http://link.test/page", shadowOf(web).getLastLoadedUrl());
        // Only the opened tab may be incognito: it must report true and every other tab false.
        for (TabModel tab : AppData.getInstance().getTabs()) {
            assertEquals(opened.isCurrentTab(tab), tab.isIncognito());
        }
    }

    /** A site's request for the location is asked once; the answer, yes or no, is kept for it. */
    @Test
    public void locationIsAskedOncePerSiteAndTheAnswerKept() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        WebChromeClient chrome = shadowOf((WebView) browser.getView().findViewById(R.id.webView)).getWebChromeClient();
        List<String> answers = new ArrayList<>();

        // geoUrls rows are counted first. Each first answer must add one row for its site, so the
        // waits expect sites plus 1 and then sites plus 2.
        int sites = geoRows();
        ask(chrome, "http://maps.test/", answers);
        answerDialog(AlertDialog.BUTTON_POSITIVE, sites + 1);
        ask(chrome, "http://tracker.test/", answers);
        answerDialog(AlertDialog.BUTTON_NEGATIVE, sites + 2);
        // The positive button grants and the negative button denies, and the callback reports each
        // origin with that answer.
        assertEquals(Arrays.asList("http://maps.test/ true", "http://tracker.test/ false"), answers);

        // Asking again for the same sites must be answered from the stored rows. No dialog may
        // appear, no row may be added, and both answers must repeat unchanged.
        ask(chrome, "http://maps.test/", answers);
        ask(chrome, "http://tracker.test/", answers);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(sites + 2, geoRows());
        assertEquals(Arrays.asList("http://maps.test/ true", "http://tracker.test/ false",
                "http://maps.test/ true", "http://tracker.test/ false"), answers);
    }

    @Test
    public void linksForOtherAppsStartThemAndAssetPagesAreServed() throws Exception {
        BrowserFragment browser = launchBrowser().getCurrentBrowserFragment();
        WebView web = (WebView) browser.getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A package under the store's name is installed so that store links are handed to that
        // app. The checks near the end remove it and expect the page to keep the link.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(play);

        // Each row gives the link, the expected action and the expected data. Phone, mail, SMS and
        // geo links keep their URI. A maps web link opens as a view intent. A store web page is
        // rewritten to the market details form. The intent link is turned into a market details
        // page.
        String[][] links = {
                {"tel:+441234567890", Intent.ACTION_DIAL, "tel:+441234567890"},
                {"mailto:club@example.com", Intent.ACTION_SENDTO, "mailto:club@example.com"},
                {"sms:+441234567890", Intent.ACTION_VIEW, "sms:+441234567890"},
                {"geo:51.5,-0.12", Intent.ACTION_VIEW, "geo:51.5,-0.12"},
                {"https://maps.google.com/?q=stadium", Intent.ACTION_VIEW, "https://maps.google.com/?q=stadium"},
                {"https://play.google.com/store/apps/details?id=com.example.app", Intent.ACTION_VIEW, "market://details?id=com.example.app"},
                {"intent://maps.google.com/?q=stadium", Intent.ACTION_VIEW, "market://details?id=com.google.android.apps.maps"},
        };
        for (String[] link : links) {
            // A true result means the WebView does not load the link itself. Each link must start
            // one activity, and the started activities are read back in order.
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        // The SMS link's query is split up: the body is decoded into sms_body, the number alone
        // goes into address, and the type is the SMS MIME type.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:+441234567890?body=See%20you%20there"));
        Intent sms = shadowOf(app()).getNextStartedActivity();
        assertEquals("See you there", sms.getStringExtra("sms_body"));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+441234567890", sms.getStringExtra("address"));
        // A tablet with no dialer or mail app: the page stays and the app goes on.
        shadowOf(app()).checkActivities(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves. The test goes on past these calls, so the exception does not escape, and the
        // link is still reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+441234567890"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:club@example.com"));
        // Turned back off so later starts are recorded without needing an activity to resolve
        // them.
        shadowOf(app()).checkActivities(false);

        // Ordinary web links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/"));
        shadowOf(app().getPackageManager()).deletePackage("com.android.vending");
        // Without the store package, the store link stays in the page, and no activity may have
        // been started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.app"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Requests under the asset path must be answered with the asset's exact bytes. A missing
        // asset gives null, which leaves the request to the WebView.
        WebResourceResponse served = client.shouldInterceptRequest(web, "file:///android_asset/anonymousCoins.js");
        assertArrayEquals(bytes(app().getAssets().open("anonymousCoins.js")), bytes(served.getData()));
        assertTrue(new String(bytes(client.shouldInterceptRequest(web, "file:///android_asset/jquery-1.11.1.min.js").getData()), "UTF-8")
                .contains("jQuery v1.11.1"));
        assertNull(client.shouldInterceptRequest(web, "file:///android_asset/missing.html"));
    }

    /** Long-presses the page on a link or image and picks the menu item with that text. */
    private static void longPress(BrowserFragment browser, int type, String url, int item) {
        WebView web = (WebView) browser.getView().findViewById(R.id.webView);
        // The hit test result is what the WebView reports at the press point, and it decides
        // between the link and image menus the app builds.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        web.showContextMenu();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's title must be the URL that was pressed.
        assertEquals(url, shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their title text against the string resource, and every match
            // is clicked. No fail is raised when nothing matches; the caller's asserts catch that
            // case.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app().getString(item))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    private static void ask(WebChromeClient chrome, String origin, final List<String> answers) throws Exception {
        final int before = answers.size();
        // Clearing the latest dialog first makes the wait end only on a new dialog or a new
        // answer. A kept answer arrives through the callback with no dialog at all.
        ShadowDialog.reset();
        chrome.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        });
        idleUntil("the answer or the question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() > before || ShadowDialog.getLatestDialog() != null;
            }
        });
    }

    private static void answerDialog(int button, final int sites) throws Exception {
        // The prompt is a support-library AlertDialog. After the click, the wait holds until the
        // stored row count reaches sites, which shows the answer was kept.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idleUntil("the answer kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return geoRows() == sites;
            }
        });
    }

    private static int geoRows() {
        // Only rows are counted, so two rows for the same site would each count.
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT _id FROM geoUrls", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads the stream to its end in 8 KB chunks and stops when read returns -1. The stream is
     * closed before the bytes are returned.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

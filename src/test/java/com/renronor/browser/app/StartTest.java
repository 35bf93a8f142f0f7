/*
 * Checks both start paths against one backend shared by the whole class. A first run passes the
 * guide and login, skips sign-in and must reach MainActivity with one resumed tab loading the
 * default search page. Once the guide is marked shown, launch must go straight to MainActivity.
 */
package com.renronor.browser.app;

import android.webkit.WebView;

import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** S1: the launcher leads through the guide and login to the browser with a first tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void firstRunGoesThroughGuideAndLoginToBrowserWithFirstTab() throws Exception {
        LoginActivity login = firstRunToLogin();
        login.findViewById(R.id.skip_start_browsing_layout).performClick();
        final MainActivity main = start(nextStarted(MainActivity.class));

        // The tab's fragment may not exist yet when the activity starts, so the test waits for it
        // to exist and be resumed before reading tabs or views.
        idleUntil("the first tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getCurrentBrowserFragment() != null && main.getCurrentBrowserFragment().isResumed();
            }
        });
        BrowserFragment browser = main.getCurrentBrowserFragment();
        // The data model and the tab strip must each hold exactly one tab, so a second tab in
        // either one fails here.
        assertEquals(1, AppData.getInstance().getTabs().size());
        assertEquals(1, browser.getTabLayout().getChildCount());
        WebView page = (WebView) browser.getView().findViewById(R.id.webView);
        assertEquals(Constants.GOOGLE_HTTPS_URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void laterRunsGoStraightToTheBrowser() throws Exception {
        // Set before launch, so the launcher sees the flag and skips the guide and login.
        App.getInstance().onGuideShowed();
        launch();
        nextStarted(MainActivity.class);
    }
}

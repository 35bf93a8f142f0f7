package com.renronor.browser.app.partners;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.FAQFragment;
import com.renronor.browser.app.support.helpers.NetworkHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartnersExploreTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startServer() { backend = startBackend(); }

    @AfterClass
    public static void stopServer() { backend.stop(); }

    @Test
    public void explore() throws Exception {
        MainActivity main = launchBrowser();
        Club.openMenu(main);
        System.out.println("OPEN " + main.getCurrentBrowserFragment().isDrawerOpened());
        CookieManager.getInstance().setCookie("https://www.awin1.com", "aw1599=211033|abc; Path=/");
        System.out.println("COOKIES " + CookieManager.getInstance().getCookie("awin1.com") + " / " + NetworkHelper.getCookies("awin1.com").size());
        FAQFragment faq = Club.openRow(main, R.id.faq, FAQFragment.class);
        System.out.println("FAQ " + faq);
        WebView page = Club.page(main);
        WebViewClient client = shadowOf(page).getWebViewClient();
        System.out.println("CLIENT " + client + " tid=" + com.renronor.browser.app.data.UserData.getInstance().getTrackingId());
    }
}

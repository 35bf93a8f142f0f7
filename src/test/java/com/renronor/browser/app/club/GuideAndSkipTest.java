/*
 * Checks that the login screen's guide pager appears on the first run only and that back steps it
 * one page at a time. It also checks that the forgot-password and terms links open screens loading
 * the backend's pages. The guide test leaves the pager from its last page, then confirms that a
 * later login screen and a later launch both skip it. The links test taps through the sign-in,
 * forgot-password and sign-up views and reads the URL each opened screen loads.
 */
package com.renronor.browser.app.club;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.BaseActivity;
import com.renronor.browser.app.activities.ForgotPasswordActivity;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.activities.TermsAndConditionsActivity;
import com.renronor.browser.app.data.network.WebLogic;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.club.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * C4: the guide on the first run only, forgot password and terms. Skipping the login on the first
 * run is StartTest's path; skipping it later is SignOutTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideAndSkipTest {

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
    public void guideShowsOnTheFirstRunOnlyAndBackStepsAPageBack() throws Exception {
        launch();
        // A first launch goes to the login screen with the guide pager.
        LoginActivity login = start(nextStarted(LoginActivity.class));
        ViewPager guide = (ViewPager) login.findViewById(R.id.viewPager);
        // From page 2, back moves the pager to page 1, and the screen stays open instead of
        // leaving.
        guide.setCurrentItem(2);
        idle();
        login.onBackPressed();
        assertEquals(1, guide.getCurrentItem());
        assertFalse(login.isFinishing());

        // On the last page, letMeBrowse replaces the guide with the sign-in choices, so the pager
        // view is gone and the Facebook button is present.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        idle();
        tap(login, R.id.button_letMeBrowse);
        assertNull(login.findViewById(R.id.viewPager));
        assertNotNull(login.findViewById(R.id.button_facebook));

        // the login screen opened later, and the next start, skip the guide
        LoginActivity later = start(new Intent(app(), LoginActivity.class));
        assertNull(later.findViewById(R.id.viewPager));
        assertNotNull(later.findViewById(R.id.button_facebook));
        // The next launch must start MainActivity, taken here as the next started activity.
        launch();
        nextStarted(MainActivity.class);
    }

    @Test
    public void forgotPasswordAndTermsOpenTheBackendsPages() throws Exception {
        LoginActivity login = firstRunToLogin();
        // The bottom link opens the terms screen from the first login view; the same link is
        // checked again from the member sign-in view and from sign-up.
        tap(login, R.id.bottom);
        assertEquals(WebLogic.URL_TERMS_AND_CONDITIONS, pageShownBy(TermsAndConditionsActivity.class));

        tap(login, R.id.already_a_member_clickable);
        // The forgot-password link appears only after the member link has been tapped.
        tap(login, R.id.forgot_your_password_clickable);
        assertEquals(WebLogic.URL_FORGOT_PASSWORD, pageShownBy(ForgotPasswordActivity.class));
        tap(login, R.id.bottom);
        assertEquals(WebLogic.URL_TERMS_AND_CONDITIONS, pageShownBy(TermsAndConditionsActivity.class));

        tap(login, R.id.back);
        tap(login, R.id.button_signUp);
        tap(login, R.id.bottom);
        assertEquals(WebLogic.URL_TERMS_AND_CONDITIONS, pageShownBy(TermsAndConditionsActivity.class));
    }

    /**
     * Starts the activity that the last tap requested, idles so it loads, and returns the URL its
     * WebView last loaded.
     */
    private static String pageShownBy(Class<? extends BaseActivity> type) throws Exception {
        BaseActivity screen = start(nextStarted(type));
        idle();
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}

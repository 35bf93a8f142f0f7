/*
 * Robolectric tests of the wallet screen, driven through ClubSteps against a backend started once
 * per class. The static helpers waitForAmounts, redeem and drag are also used by
 * PurchaseHistoryTest, so changing what they wait for changes both classes. In name order the
 * redemption test runs first and expects exact balances. The later tests read the balance or match
 * it against a pattern rather than assume a value. The offline test, last, stops the server and
 * starts it again.
 */
package com.renronor.browser.app.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;
import com.renronor.browser.app.fragments.club.WalletFragment;
import com.renronor.browser.app.views.PickerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C11: the wallet's balances, amounts, redeeming, the code and the club store. The offline test
 * runs last: it stops the backend, and the app's token does not outlive that.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalletTest {

    /**
     * A pound sign, digits, a dot and two decimals, e.g. £20.30. The offline test checks it under
     * a German default locale, where a comma separator would fail the match.
     */
    static final String POUNDS = "£\\d+\\.\\d\\d";

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    /** Waits for the amounts on the picker and the redeem button naming the picked one. */
    static void waitForAmounts(final ClubSteps club) throws Exception {
        club.waitFor("the redemption amounts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready once the progress bar is gone, the picker is shown and the button reads
                // "Redeem " plus the picker's selection, e.g. "Redeem 20.00". Checking the button
                // text too makes sure the button has caught up with the current amounts.
                return !club.shown(R.id.progressBar) && club.shown(R.id.picker)
                        && club.text(R.id.button_redeem).equals("Redeem " + ((PickerView) club.view(R.id.picker)).getSelected());
            }
        });
    }

    /** Redeems the picked amount and returns the code shown. */
    static String redeem(final ClubSteps club) throws Exception {
        club.tap(R.id.button_redeem);
        // Waits for the code view to be shown, not for any particular text, then returns whatever
        // text it holds.
        club.waitFor("the redemption code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return club.shown(R.id.textView_redemption_code);
            }
        });
        return club.text(R.id.textView_redemption_code);
    }

    /** A finger's slow drag down the view by dy pixels. */
    static void drag(ClubSteps club, View view, int dy) {
        // Every event uses down as its down time, so the views treat them as one gesture.
        long down = SystemClock.uptimeMillis();
        // The finger starts on the view's vertical centre line, a quarter of the way down.
        float x = view.getWidth() / 2f, y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten move events one frame apart, each a tenth further, e.g. dy 100 reaches y+10, y+20 …
        // y+100. The finger then waits ten frames before lifting, which keeps the gesture slow.
        for (int step = 1; step <= 10; step++) {
            club.frames(1);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        club.frames(10);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        club.frames(2);
    }

    @Test
    public void redeemTheChosenAmountShowsTheCodeAndLowersTheBalance() throws Exception {
        final ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.wallet, WalletFragment.class);
        club.waitFor("the balances", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the confirmed balance this first test expects, £30.30; the pending and
                // donated amounts are checked once it shows.
                return club.text(R.id.textView_confirmedCoins).equals("£30.30");
            }
        });
        assertEquals("£2.00", club.text(R.id.textView_pendingCoins));
        assertEquals("£3.03", club.text(R.id.textView_donatedCoins));
        waitForAmounts(club);
        PickerView picker = (PickerView) club.view(R.id.picker);
        assertEquals(3 + 4, picker.getCount());
        assertEquals("Redeem 20.00", club.text(R.id.button_redeem));
        // Dragging down a fifth of the list's height is expected to move the selection one step,
        // from 20.00 to 10.00.
        drag(club, picker.getListView(), picker.getListView().getHeight() / 5);
        club.waitFor("the picked amount", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return club.text(R.id.button_redeem).equals("Redeem 10.00");
            }
        });

        String code = redeem(club);
        // Codes are RW- followed by ten capitals or digits. The code is the assert message, so a
        // failure shows it.
        assertTrue(code, code.matches("RW-[A-Z0-9]{10}"));
        club.tap(R.id.button_copyCode);
        ClipboardManager clipboard = (ClipboardManager) club.main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        club.tap(R.id.button_visitClubStore);
        // The store opens in the browser, so the test waits for the drawer to close, then checks
        // the web view's last loaded URL against the store URL resource.
        club.waitFor("the drawer to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !club.browser.isDrawerOpened();
            }
        });
        WebView page = (WebView) club.browser.getView().findViewById(R.id.webView);
        assertEquals(club.main.getString(R.string.club_store_url), shadowOf(page).getLastLoadedUrl());

        club.tap(club.browser.getView().findViewById(R.id.button_club));
        club.back();
        // After 10.00 is redeemed the confirmed balance goes from £30.30 to £20.30. 20.00 is still
        // within it, so the button is expected to name 20.00 again.
        club.waitFor("the lower balance and the amounts left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return club.shown(R.id.textView_confirmedCoins) && club.text(R.id.textView_confirmedCoins).equals("£20.30")
                        && club.text(R.id.button_redeem).equals("Redeem 20.00");
            }
        });
        assertEquals(3 + 4, picker.getCount());
        club.back();
        club.screen(MenuFragment.class);
    }

    @Test
    public void theBackendRefusingARedemptionShowsItsMessage() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.wallet, WalletFragment.class);
        waitForAmounts(club);
        // Drops the leading currency sign and parses the rest, e.g. "£20.30" gives 20.30; this
        // relies on a one-character prefix and a dot separator.
        BigDecimal balance = new BigDecimal(club.text(R.id.textView_confirmedCoins).substring(1));
        // spent = balance − picked + 0.01, leaving one penny less than the picked amount. E.g.
        // balance 20.30 and picked 20.00 give 0.31 spent and 19.99 left, so the app's redemption
        // of 20.00 must be refused.
        BigDecimal spent = balance.subtract(new BigDecimal(((PickerView) club.view(R.id.picker)).getSelected())).add(new BigDecimal("0.01"));
        // meanwhile the member spends a little on the website, leaving less than the picked amount
        assertEquals(200, ClubSteps.post("/api/v1/RedeemFunds", "{\"Amount\":\"" + spent + "\"}"));

        club.tap(R.id.button_redeem);
        // The app is expected to show the server's refusal text unchanged in a dialog, read with
        // PasswordTest's helper.
        assertEquals("The amount is more than your confirmed balance.", PasswordTest.awaitDialog(club));
        // No code was issued, so the code panel stays hidden and the redeem button stays
        // available.
        assertFalse(club.shown(R.id.redemption_code_layout));
        assertTrue(club.shown(R.id.button_redeem));
    }

    @Test
    public void walletFromTheDashboardOpensAndGoesBackToIt() throws Exception {
        final ClubSteps club = ClubSteps.signedIn();
        club.tap(club.browser.getView().findViewById(R.id.button_club));
        club.screen(DashboardFragment.class);
        // The coins area on the dashboard opens the wallet, and back must return to the dashboard,
        // not to the menu.
        club.tap(R.id.lay_coins_inside);
        club.screen(WalletFragment.class);
        club.waitFor("the balances", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A pattern, not an exact amount, because earlier tests in name order have already
                // lowered the balance.
                return club.text(R.id.textView_confirmedCoins).matches(POUNDS);
            }
        });

        club.back();
        club.screen(DashboardFragment.class);
    }

    @Test
    public void whenOfflineTheWalletShowsTheCachedBalances() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale formats decimals with a comma. The test checks that the wallet
        // still shows £x.yy, online and offline. The outer finally restores the JVM-wide default
        // so it does not leak into later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            ClubSteps club = ClubSteps.signedIn();
            club.openFromMenu(R.id.wallet, WalletFragment.class);
            waitForAmounts(club);
            String confirmed = club.text(R.id.textView_confirmedCoins);
            // The button text read online is the amount the offline wallet must show again.
            String amount = club.text(R.id.button_redeem);
            assertTrue(confirmed, confirmed.matches(POUNDS));
            club.back();

            // The inner finally starts a new backend even if an assert fails, so stopServer has a
            // live server.
            backend.stop();
            try {
                ConnectivityManager cm = (ConnectivityManager) club.main.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(null);
                club.openFromMenu(R.id.wallet, WalletFragment.class);
                waitForAmounts(club);
                assertEquals(confirmed, club.text(R.id.textView_confirmedCoins));
                assertEquals("£2.00", club.text(R.id.textView_pendingCoins));
                assertEquals(amount, club.text(R.id.button_redeem));
            } finally {
                backend = startBackend();
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}

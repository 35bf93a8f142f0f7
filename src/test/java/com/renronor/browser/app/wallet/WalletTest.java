package com.renronor.browser.app.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.club.WalletFragment;
import com.renronor.browser.app.views.PickerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.wallet.ClubSteps.*;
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

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitForAmounts(final View wallet) throws Exception {
        idleUntil("the redemption amounts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallet.findViewById(R.id.progressBar).getVisibility() == View.GONE
                        && wallet.findViewById(R.id.picker).getVisibility() == View.VISIBLE
                        && text(wallet, R.id.button_redeem).contains(".");
            }
        });
    }

    @Test
    public void redeemTheChosenAmountShowsTheCodeAndLowersTheBalance() throws Exception {
        MainActivity main = launchBrowser();
        signIn(main);
        final View wallet = openFromMenu(main, R.id.wallet, WalletFragment.class).getView();
        idleUntil("the balances", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.textView_confirmedCoins).equals("£30.30");
            }
        });
        assertEquals("£2.00", text(wallet, R.id.textView_pendingCoins));
        assertEquals("£3.03", text(wallet, R.id.textView_donatedCoins));
        waitForAmounts(wallet);
        PickerView picker = (PickerView) wallet.findViewById(R.id.picker);
        assertEquals(3 + 4, picker.getCount());
        assertEquals("20.00", picker.getSelected());
        assertEquals("Redeem 20.00", text(wallet, R.id.button_redeem));

        wallet.findViewById(R.id.button_redeem).performClick();
        idleUntil("the redemption code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallet.findViewById(R.id.redemption_code_layout).getVisibility() == View.VISIBLE;
            }
        });
        String code = text(wallet, R.id.textView_redemption_code);
        assertTrue(code, code.matches("RW-[A-Z0-9]{10}"));
        wallet.findViewById(R.id.button_copyCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        wallet.findViewById(R.id.button_visitClubStore).performClick();
        idle();
        assertFalse(browser(main).isDrawerOpened());
        WebView page = (WebView) browser(main).getView().findViewById(R.id.webView);
        assertEquals(main.getString(R.string.club_store_url), shadowOf(page).getLastLoadedUrl());

        click(main, R.id.button_club);
        click(main, R.id.button_ham_arrow);
        idleUntil("the lower balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.textView_confirmedCoins).equals("£10.30");
            }
        });
        idleUntil("the amounts left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.button_redeem).equals("Redeem 10.00");
            }
        });
        assertEquals(2 + 4, picker.getCount());
        assertEquals(View.GONE, wallet.findViewById(R.id.redemption_code_layout).getVisibility());
    }

    @Test
    public void walletFromTheDashboardOpensAndGoesBackToIt() throws Exception {
        MainActivity main = launchBrowser();
        signIn(main);
        click(main, R.id.button_club);
        top(main).getView().findViewById(R.id.lay_coins_inside).performClick();
        final View wallet = waitFor(main, WalletFragment.class).getView();
        waitForAmounts(wallet);
        assertTrue(text(wallet, R.id.textView_confirmedCoins).matches("£\\d+\\.\\d\\d"));

        click(main, R.id.button_ham_arrow);
        waitFor(main, DashboardFragment.class);
    }

    @Test
    public void whenOfflineTheWalletShowsTheCachedBalances() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = launchBrowser();
            signIn(main);
            final View online = openFromMenu(main, R.id.wallet, WalletFragment.class).getView();
            waitForAmounts(online);
            String confirmed = text(online, R.id.textView_confirmedCoins);
            assertTrue(confirmed, confirmed.matches("£\\d+\\.\\d\\d"));
            click(main, R.id.button_ham_arrow);

            backend.stop();
            ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            top(main).getView().findViewById(R.id.wallet).performClick();
            final View offline = waitFor(main, WalletFragment.class).getView();
            waitForAmounts(offline);
            assertEquals("Redeem " + ((PickerView) online.findViewById(R.id.picker)).getSelected(), text(offline, R.id.button_redeem));
            assertEquals(confirmed, text(offline, R.id.textView_confirmedCoins));
            assertEquals("£2.00", text(offline, R.id.textView_pendingCoins));
        } finally {
            Locale.setDefault(locale);
            backend = startBackend();
        }
    }
}

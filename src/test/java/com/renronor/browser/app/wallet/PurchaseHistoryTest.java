package com.renronor.browser.app.wallet;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.WalletFragment;
import com.renronor.browser.app.fragments.club.history.ConfirmedTab;
import com.renronor.browser.app.fragments.club.history.PendingTab;
import com.renronor.browser.app.fragments.club.history.RedemptionCodesTab;
import com.renronor.browser.app.fragments.club.history.WalletTransactionsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.wallet.ClubSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C12: pending, confirmed and redemption codes from the stand-in and from the cached file; the
 * missing-purchases e-mail. The offline test runs last: it stops the backend.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseHistoryTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    /** The page the pager shows at a position. */
    static ListFragment page(WalletTransactionsFragment history, int position) {
        ViewPager pager = (ViewPager) history.getView().findViewById(R.id.viewPager);
        return (ListFragment) history.getChildFragmentManager().findFragmentByTag("loop:" + pager.getId() + ":" + position);
    }

    /** The first text of each row the page lists. */
    static List<String> rows(final ListFragment page, final int textId) throws Exception {
        idleUntil("the rows of " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getListAdapter() != null && page.getView().findViewById(android.R.id.list).isShown();
            }
        });
        ListAdapter adapter = page.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, page.getListView()).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    static WalletTransactionsFragment openHistory(MainActivity main, View wallet) throws Exception {
        wallet.findViewById(R.id.button_purchase_history).performClick();
        return waitFor(main, WalletTransactionsFragment.class);
    }

    @Test
    public void historyTabsShowPendingConfirmedAndTheNewCode() throws Exception {
        MainActivity main = launchBrowser();
        signIn(main);
        final View wallet = openFromMenu(main, R.id.wallet, WalletFragment.class).getView();
        WalletTest.waitForAmounts(wallet);
        wallet.findViewById(R.id.button_redeem).performClick();
        idleUntil("the redemption code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallet.findViewById(R.id.redemption_code_layout).getVisibility() == View.VISIBLE;
            }
        });
        String code = WalletTest.text(wallet, R.id.textView_redemption_code);
        click(main, R.id.button_ham_arrow);

        WalletTransactionsFragment history = openHistory(main, wallet);
        TabHost tabs = (TabHost) history.getView().findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) history.getView().findViewById(R.id.viewPager);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(history, 0) instanceof PendingTab);
        assertEquals(java.util.Arrays.asList("Currys"), rows(page(history, 0), R.id.payment_retailer));

        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(history, 1) instanceof ConfirmedTab);
        assertEquals(java.util.Arrays.asList("Booking.com", "ASOS", "Argos"), rows(page(history, 1), R.id.payment_retailer));

        pager.setCurrentItem(2);
        idle();
        assertEquals(2, tabs.getCurrentTab());
        assertTrue(page(history, 2) instanceof RedemptionCodesTab);
        assertEquals(java.util.Arrays.asList(code), rows(page(history, 2), R.id.redeem_code));

        history.getView().findViewById(R.id.lay_missing_purchases).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.partner_email_live), mail.getDataString());
        assertEquals(main.getString(R.string.purchase_history), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(main, R.id.button_ham_arrow);
        waitFor(main, WalletFragment.class);
    }

    @Test
    public void whenOfflineTheHistoryComesFromItsFile() throws Exception {
        MainActivity main = launchBrowser();
        signIn(main);
        final View wallet = openFromMenu(main, R.id.wallet, WalletFragment.class).getView();
        WalletTransactionsFragment history = openHistory(main, wallet);
        List<String> confirmed = rows(page(history, 1), R.id.payment_retailer);
        assertEquals(3, confirmed.size());
        click(main, R.id.button_ham_arrow);
        waitFor(main, WalletFragment.class);
        // a redemption clears the in-memory copy of the history, as any other reply would age out
        com.renronor.browser.app.data.network.CacheManager.getInstance()
                .invalidateCache(com.renronor.browser.app.data.network.WebLogic.URL_GET_PURCHASE_HISTORY);

        backend.stop();
        try {
            ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            history = openHistory(main, wallet);
            assertEquals(confirmed, rows(page(history, 1), R.id.payment_retailer));
            assertEquals(java.util.Arrays.asList("Currys"), rows(page(history, 0), R.id.payment_retailer));
        } finally {
            backend = startBackend();
        }
    }
}

/*
 * Drives the wallet's purchase-history screen in a Robolectric app. Each test signs in, opens the
 * wallet from the menu, waits for its amounts with WalletTest's helpers, then taps through to the
 * history fragment. The helpers here find a pager page by the tag its fragment is filed under and
 * read one text view from each adapter row, so the asserts compare plain lists of strings. All
 * tests share one backend, started before the class and stopped after it. Name order runs the tab
 * test before the offline one, which stops that backend and starts it again.
 */
package com.renronor.browser.app.wallet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.renronor.browser.app.R;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C12: pending, confirmed and redemption codes from the stand-in, newest first, and from the
 * cached file; the missing-purchases e-mail. The offline test runs last: it stops the backend.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseHistoryTest {

    /**
     * Shared by every test in the class. The offline test replaces it with a freshly started
     * server, so stopServer still has a running one to stop.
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

    static WalletTransactionsFragment openHistory(ClubSteps club) throws Exception {
        club.tap(R.id.button_purchase_history);
        return club.screen(WalletTransactionsFragment.class);
    }

    /** The page the pager shows at a position. */
    static ListFragment page(WalletTransactionsFragment history, int position) {
        // Looks the page up by the tag the test expects pager fragments to carry, "loop:<pager
        // id>:<position>". A page the pager has not added yet comes back null from
        // findFragmentByTag, and the instanceof asserts then fail.
        ViewPager pager = (ViewPager) history.getView().findViewById(R.id.viewPager);
        return (ListFragment) history.getChildFragmentManager().findFragmentByTag("loop:" + pager.getId() + ":" + position);
    }

    /** A text of each row the page lists, once it shows its list. */
    static List<String> rows(ClubSteps club, final ListFragment page, int textId) throws Exception {
        // Waits until the page has an adapter and its list view is shown. Reading the adapter
        // before then could give null.
        club.waitFor("the list of " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getListAdapter() != null && page.getListView().isShown();
            }
        });
        ListAdapter adapter = page.getListAdapter();
        List<String> rows = new ArrayList<>();
        // Each row is built afresh through getView with no recycled view, and the text of its
        // textId view is kept in adapter order. This lets a test compare whole lists, such as the
        // three confirmed rows.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, page.getListView()).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    @Test
    public void historyTabsShowPendingConfirmedAndTheNewCode() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.wallet, WalletFragment.class);
        WalletTest.waitForAmounts(club);
        // The code is redeemed before the history opens, so the codes page is expected to list it.
        String code = WalletTest.redeem(club);
        club.back();

        WalletTransactionsFragment history = openHistory(club);
        TabHost tabs = (TabHost) club.view(android.R.id.tabhost);
        ViewPager pager = (ViewPager) club.view(R.id.viewPager);
        // The history opens on the first tab with the pager on page 0. Tab and pager positions are
        // expected to stay equal throughout.
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(history, 0) instanceof PendingTab);
        assertEquals(Arrays.asList("Currys"), rows(club, page(history, 0), R.id.payment_retailer));

        // what a tap on the second tab's indicator does
        tabs.setCurrentTab(1);
        // Lets the pager follow the tab change before its current item is checked.
        club.frames(2);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(history, 1) instanceof ConfirmedTab);
        assertEquals(Arrays.asList("Booking.com", "ASOS", "Argos"), rows(club, page(history, 1), R.id.payment_retailer));

        // The other direction: moving the pager must move the tab host to the same index.
        pager.setCurrentItem(2);
        club.frames(2);
        assertEquals(2, tabs.getCurrentTab());
        assertTrue(page(history, 2) instanceof RedemptionCodesTab);
        // Only checks that the new code is among the rows, not how many rows there are.
        assertTrue(rows(club, page(history, 2), R.id.redeem_code).contains(code));

        club.tap(R.id.lay_missing_purchases);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // SENDTO intent is read from that extra.
        Intent mail = shadowOf(club.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto: URI the scheme-specific part is the address, compared here with the
        // partner e-mail string resource.
        assertEquals(club.main.getString(R.string.partner_email_live), mail.getData().getSchemeSpecificPart());
        assertEquals(club.main.getString(R.string.purchase_history), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        club.back();
        club.screen(WalletFragment.class);
    }

    @Test
    public void whenOfflineTheHistoryComesFromItsFile() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        club.openFromMenu(R.id.wallet, WalletFragment.class);
        WalletTest.waitForAmounts(club);
        WalletTransactionsFragment history = openHistory(club);
        // The confirmed rows read while online are the result the offline open must reproduce, row
        // for row.
        List<String> confirmed = rows(club, page(history, 1), R.id.payment_retailer);
        assertEquals(3, confirmed.size());
        club.back();
        club.screen(WalletFragment.class);
        // a redemption drops the history the app holds in memory
        WalletTest.redeem(club);
        club.back();

        // The finally starts a new backend even if an assert fails, so stopServer in @AfterClass
        // has a live server.
        backend.stop();
        try {
            ConnectivityManager cm = (ConnectivityManager) club.main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, ConnectivityManager reports no connection, so the app
            // cannot take its online path even if it checks the network first.
            shadowOf(cm).setActiveNetworkInfo(null);
            history = openHistory(club);
            // Pending rows are expected offline too, not just the confirmed ones.
            assertEquals(Arrays.asList("Currys"), rows(club, page(history, 0), R.id.payment_retailer));
            assertEquals(confirmed, rows(club, page(history, 1), R.id.payment_retailer));
        } finally {
            backend = startBackend();
        }
    }
}

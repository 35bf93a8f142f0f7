/*
 * Drives the club menu through the browser's ham-arrow button. From the dashboard the button opens
 * MenuFragment, from a screen opened in the menu it returns to the menu, and from the menu, or
 * from a screen opened on the dashboard, it returns to the dashboard. Each tap is followed by
 * frames before the top fragment is checked. Other tests check the mail chooser and the share
 * intent the menu starts, and that a visitor asking for the wallet is sent to LoginActivity.
 */
package com.renronor.browser.app.dashboard;

import android.content.Intent;
import android.view.View;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.fragments.club.CharitiesFragment;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.club.FAQFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;
import com.renronor.browser.app.fragments.club.NewsFragment;
import com.renronor.browser.app.fragments.club.ProfileFragment;
import com.renronor.browser.app.fragments.club.RetailersFragment;
import com.renronor.browser.app.fragments.club.WalletFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.app;
import static com.renronor.browser.app.AppHarness.nextStarted;
import static com.renronor.browser.app.AppHarness.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C6 the club menu. */
@RunWith(RobolectricTestRunner.class)
public class ClubMenuTest {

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
    public void menuOpensEachClubScreenAndComesBack() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        // Rows and the screens they open are paired by index; R.id.title is the row that opens the
        // profile.
        int[] rows = {R.id.wallet, R.id.title, R.id.eitc, R.id.retailers, R.id.news, R.id.faq};
        Class<?>[] screens = {WalletFragment.class, ProfileFragment.class, CharitiesFragment.class,
                RetailersFragment.class, NewsFragment.class, FAQFragment.class};
        tapHamArrow(club);
        // Each pass starts and ends on the menu, because the button takes an opened screen back to
        // the menu.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(MenuFragment.class, club.top().getClass());
            club.tap(rows[i]);
            club.frames(30);
            assertEquals(screens[i], club.top().getClass());
            tapHamArrow(club);
        }
        // From the menu the same button returns to the dashboard, with the drawer still open.
        tapHamArrow(club);
        assertEquals(DashboardFragment.class, club.top().getClass());
        assertTrue(club.browser.isDrawerOpened());
    }

    @Test
    public void contactSupportAndShareTheApp() throws Exception {
        Club club = Club.open();
        tapHamArrow(club);
        club.tap(R.id.contact_us);
        // The contact row starts a chooser wrapping a mailto SENDTO intent to the partner address
        // with the menu's subject.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(app().getString(R.string.partner_email_live), email.getData().getSchemeSpecificPart());
        assertEquals(app().getString(R.string.contact_menu_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Thirty frames, 480 ms of clock, pass before the share row is tapped.
        club.frames(30);
        club.tap(R.id.share);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.share_menu_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void visitorIsAskedToSignInForTheWallet() throws Exception {
        Club club = Club.open();
        tapHamArrow(club);
        club.tap(R.id.wallet);
        // The visitor is sent to LoginActivity, and the club stays on the dashboard.
        nextStarted(LoginActivity.class);
        club.frames(20);
        assertEquals(DashboardFragment.class, club.top().getClass());
    }

    @Test
    public void dashboardAmountsOpenTheWallet() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        // The coin amounts open the wallet straight from the dashboard, so the button then goes
        // back to the dashboard rather than to the menu.
        club.tap(R.id.lay_coins_inside);
        club.frames(30);
        assertEquals(WalletFragment.class, club.top().getClass());
        tapHamArrow(club);
        assertEquals(DashboardFragment.class, club.top().getClass());
    }

    /**
     * Every tap is followed by 30 frames, 480 ms, so the drawer's transition ends before the top
     * fragment is checked.
     */
    private static void tapHamArrow(Club club) {
        View hamArrow = club.browser.getView().findViewById(R.id.button_ham_arrow);
        club.tap(hamArrow);
        club.frames(30);
    }
}

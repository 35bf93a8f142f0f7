/*
 * Checks the retailers list from the club menu and the way the browser routes partner sites,
 * against a backend that serves five partners. Most tests first wait until the partners have
 * loaded. They then drive the tab's WebViewClient by hand with onPageStarted and read the shadow
 * WebView's last loaded URL to see whether the tab was sent through an affiliate link. Every link
 * carries the member's tracking id from UserData, so the expected URLs are built at run time.
 * Saved partners and picked domains are read back from the local database by calling the loaders'
 * loadInBackground on the test thread.
 */
package com.renronor.browser.app.partners;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.data.database.PartnersDb;
import com.renronor.browser.app.data.database.UrlDb;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.club.RetailersFragment;
import com.renronor.browser.app.models.PartnerModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C16: the retailers from the club menu, filtered by name, open through their affiliate link.
 * B12: on a partner's site the tab goes through the partner's affiliate link as AffiliateHelper
 * decides; the partners and picked domains are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class RetailersTest {

    /**
     * Shared by all tests; it also records each tracked click in clicks, which the first test
     * reads.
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
    public void filteredRetailerOpensThroughItsAffiliateLink() throws Exception {
        MainActivity main = launchBrowser();
        Club.openMenu(main);
        RetailersFragment retailers = Club.openRow(main, R.id.retailers, RetailersFragment.class);
        final RecyclerView list = (RecyclerView) retailers.getView().findViewById(R.id.recycler);
        // Five is the number of partners the backend serves, and the list shows all of them before
        // any filter.
        idleUntil("the retailers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);

        ((EditText) retailers.getView().findViewById(R.id.search_box)).setText("ARG");
        // The query is upper case but matches one retailer, so the filter ignores case; waiting on
        // the child count too ensures the filtered row has been laid out.
        idleUntil("the filter", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Argos", text(list, 0, R.id.title));
        // The button loads the retailer's own site into the tab; idle lets that posted load run.
        list.getChildAt(0).findViewById(R.id.retailers_button).performClick();
        idle();

        WebView page = Club.page(main);
        assertEquals("https://www.argos.co.uk", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Reporting that the retailer's page has started makes the client replace it with the
        // redirect link: the target percent-encoded, partner id 1, and the tracking id as
        // clickRef.
        client.onPageStarted(page, "https://www.argos.co.uk", null);
        String trackingId = UserData.getInstance().getTrackingId();
        String link = WebLogic.URL_LOYALTY_REWARDS_REDIRECT + "?url=https%3A%2F%2Fwww.argos.co.uk&partnerId=1&clickRef=" + trackingId;
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // The redirect link is also sent as the Referer header of its own load.
        assertEquals(link, shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        // Opening the link by hand goes to the backend, which records the click; the newest
        // recorded click must carry the same partner id and tracking id.
        HttpURLConnection shop = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, shop.getResponseCode());
        JsonObject click = backend.clicks.get(backend.clicks.size() - 1);
        assertEquals(1, click.get("PartnerId").getAsInt());
        assertEquals(trackingId, click.get("ClickRef").getAsString());

        // Once the redirect page has finished, a start on the retailer's site (here with a
        // trailing slash) causes no second redirect, so the last loaded URL stays the link.
        client.onPageFinished(page, link);
        client.onPageStarted(page, "https://www.argos.co.uk/", null);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void retailerWithoutANameIsLeftOutOfTheFilter() throws Exception {
        MainActivity main = launchBrowser();
        idleUntil("the partners", () -> AppData.getInstance().getPartners().size() == 5);
        List<PartnerModel> partners = new ArrayList<>(AppData.getInstance().getPartners());
        // A sixth partner made with the bare constructor has no name; the filter must skip it
        // rather than fail, so the query still yields exactly one row.
        partners.add(new PartnerModel());
        AppData.getInstance().setPartners(partners);
        Club.openMenu(main);
        RetailersFragment retailers = Club.openRow(main, R.id.retailers, RetailersFragment.class);
        final RecyclerView list = (RecyclerView) retailers.getView().findViewById(R.id.recycler);
        // Six now: the five served partners plus the added one.
        idleUntil("the retailers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);

        ((EditText) retailers.getView().findViewById(R.id.search_box)).setText("ARG");
        idleUntil("the filter", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Argos", text(list, 0, R.id.title));
    }

    @Test
    public void cashbackIsAPercentageOrPoundsByCommissionType() throws Exception {
        MainActivity main = launchBrowser();
        Club.openMenu(main);
        RetailersFragment retailers = Club.openRow(main, R.id.retailers, RetailersFragment.class);
        final RecyclerView list = (RecyclerView) retailers.getView().findViewById(R.id.recycler);
        idleUntil("the retailers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Rows follow the backend's order; the partner at position 1 has a percentage commission,
        // which is shown with a percent sign.
        assertEquals("Currys", text(list, 1, R.id.title));
        assertEquals("Get 2.5% back on anything you spend!", text(list, 1, R.id.description));
        // Position 3 is not laid out at first; text reads through
        // findViewHolderForAdapterPosition, which has no holder for it until the list scrolls and
        // lays it out.
        list.scrollToPosition(4);
        idleUntil("the last retailers", () -> list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("Booking.com", text(list, 3, R.id.title));
        // A fixed-amount commission is shown with a pound sign and as a decimal: 4 becomes 4.0.
        assertEquals("Get \u00a34.0 back on anything you spend!", text(list, 3, R.id.description));
    }

    @Test
    public void partnerSiteGoesThroughItsAffiliateLinkAndTellsOfRewardsOnce() throws Exception {
        MainActivity main = launchBrowser();
        idleUntil("the partners", () -> AppData.getInstance().getPartners().size() == 5);
        WebView page = Club.page(main);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Any page on a partner's domain is swapped for that partner's shopping URL with the
        // tracking id filled in, and a dialog tells the member of rewards.
        client.onPageStarted(page, "https://www.booking.com/hotel/gb/city.html", null);
        String link = "https://www.booking.com/index.html?aid=304142&label=" + UserData.getInstance().getTrackingId();
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals("Your purchases at Booking.com earn you club rewards.",
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());

        // Starting the affiliate link itself loads nothing new, and the latest dialog is the same
        // object, so the rewards message is shown only once.
        client.onPageStarted(page, link, null);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertSame(told, ShadowDialog.getLatestDialog());
        // Another partner uses a link form in which the visited URL is percent-encoded into the
        // url parameter, after sid.
        client.onPageStarted(page, "https://www.expedia.co.uk/", null);
        assertEquals("https://www.expedia.co.uk/affiliates/redirect?sid=" + UserData.getInstance().getTrackingId()
                + "&url=https%3A%2F%2Fwww.expedia.co.uk%2F", shadowOf(page).getLastLoadedUrl());

        // The saved partners reach the database asynchronously, so the test polls for all five;
        // the fourth kept entry stores its raw template with {0}, not a filled link.
        idleUntil("the kept partners", () -> new PartnersDb.PartnersListReader(app()).loadInBackground().size() == 5);
        PartnerModel kept = new PartnersDb.PartnersListReader(app()).loadInBackground().get(3);
        assertEquals("https://www.booking.com/index.html?aid=304142&label={0}", kept.getShoppingUrl());
        // The domain the tab was routed through is also recorded as picked.
        idleUntil("the picked domain", () -> picked().contains("booking.com"));
    }

    @Test
    public void awinPartnerRedirectsUntilOurCookieIsSetAndATrackedOneIsOnlyToldOf() throws Exception {
        MainActivity main = launchBrowser();
        idleUntil("the partners", () -> AppData.getInstance().getPartners().size() == 5);
        WebView page = Club.page(main);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A partner whose link goes through a tracking network is redirected on the first visit.
        client.onPageStarted(page, "https://www.currys.co.uk/tv", null);
        String link = "https://www.awin1.com/cread.php?awinmid=1599&awinaffid=211033&clickref="
                + UserData.getInstance().getTrackingId() + "&p=https%3A%2F%2Fwww.currys.co.uk%2Ftv";
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // This cookie's name and value repeat the ids in the link; once it is set, a second visit
        // to the same page triggers no redirect, and the last URL stays the earlier link.
        CookieManager.getInstance().setCookie("https://www.awin1.com", "aw1599=211033|click");
        client.onPageStarted(page, "https://www.currys.co.uk/tv", null);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());

        // A cookie with a different id in its name but the same value after the equals sign marks
        // a partner the network already tracks.
        CookieManager.getInstance().setCookie("https://www.awin1.com", "aw5678=211033|click");
        // Clearing older dialogs makes the next dialog the latest one.
        ShadowDialog.reset();
        // Visiting that tracked partner loads nothing new (the last URL is unchanged) but still
        // shows its rewards message.
        client.onPageStarted(page, "https://www.asos.com/", null);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        assertEquals("Your purchases at ASOS earn you club rewards.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pickedDomainIsKeptADay() throws Exception {
        // Picked domains are written asynchronously, so each check polls the database.
        AppData.getInstance().addPickedDomain("old.example");
        idleUntil("the first domain", () -> picked().contains("old.example"));
        // Backdates every stored row by three days, well past the day in the test's name.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("UPDATE pickedUrls SET creation_time = datetime('now', '-3 days')");
        // Added after the backdating, so this row keeps a fresh creation time and survives the
        // delete.
        AppData.getInstance().addPickedDomain("new.example");
        // Called directly so the age cut runs between the two additions.
        UrlDb.getInstance().deleteOldRecords();
        // Waiting for this last domain gives the earlier writes time to land before the assertions
        // read the table.
        AppData.getInstance().addPickedDomain("last.example");
        idleUntil("the last domain", () -> picked().contains("last.example"));
        assertFalse(picked().contains("old.example"));
        assertTrue(picked().contains("new.example"));
    }

    /**
     * Runs the loader's work on the calling thread and returns the picked domains as stored.
     */
    private static List<String> picked() {
        return new UrlDb.UrlListReader(app()).loadInBackground();
    }

    /**
     * Reads through the view holder at an adapter position, so that position must already be laid
     * out or there is no holder to read.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}

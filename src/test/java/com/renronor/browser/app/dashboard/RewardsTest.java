/*
 * Tests the rewards list on the entered-draw screen against one backend shared by the whole class.
 * Each test reaches the rewards through entered(), taps one reward, and then answers for the app
 * or system the reward hands off to by feeding a result back into the main activity through
 * Robolectric's ShadowActivity. Ticket changes arrive after the backend answers, so they are
 * awaited with waitForTickets rather than read at once. Emails are checked in the backend's outbox
 * through lastMail, and SMS through ShadowSmsManager. Because the backend keeps its state between
 * tests, entered() works both before and after the member has entered the draw.
 */
package com.renronor.browser.app.dashboard;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.app;
import static com.renronor.browser.app.AppHarness.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C9 rewards for sharing and inviting. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * Compared verbatim with the tweet text, the email body and the SMS short link's redirect
     * target, so any change to the link the app builds must be mirrored here.
     */
    private static final String REFERRAL = "http://127.0.0.1:8085/link/rf?i=5b1f2c9e-0d4a-4c7e-9a51-2f8e6c0b7d13&url=/prize/joindraw?d=d-2026-12";
    /**
     * One server for all tests, started before the first and stopped after the last; lastMail
     * reads its outbox.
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
    public void facebookShareEarnsTicketsAndPausesTheReward() throws Exception {
        final Club club = entered();
        int before = tickets(club);
        // The tap is expected to start FacebookActivity for a result;
        // getNextStartedActivityForResult takes that request off the shadow's queue.
        club.tap(club.reward("Share on Facebook"));
        ShadowActivity.IntentForResult share = shadowOf(club.main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        // Facebook's dialog needs Facebook's servers; its activity answers as the SDK makes it answer
        Bundle posted = new Bundle();
        posted.putString("post_id", "1_2");
        // createProtocolResultIntent wraps the bundle the way the SDK frames a result for the
        // original request intent, so the app's share callback sees a completed post.
        shadowOf(club.main).receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, posted, null));
        // A share is worth two tickets: with 5 before, this waits until the counter reads "7".
        waitForTickets(club, before + 2);
        assertPaused(club, "Share on Facebook");

        // the stand-in keeps the share date: on the next start the reward is still paused
        Club again = Club.open();
        // An already entered member lands on the entered screen, and tapping its content opens the
        // rewards, as in entered().
        again.tap(R.id.entered_screen_content);
        again.frames(40);
        // The total is read from the fresh screen, so it shows that the two tickets persisted on
        // the backend.
        assertEquals(before + 2, tickets(again));
        assertPaused(again, "Share on Facebook");
    }

    @Test
    public void twitterShareEarnsTickets() throws Exception {
        Club club = entered();
        int before = tickets(club);
        club.tap(club.reward("Share on Twitter"));
        // No activity yet resolves ACTION_SEND for text/plain, so the first tap only toasts and
        // starts nothing.
        assertEquals("Please install Twitter app.", ShadowToast.getTextOfLatestToast());

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        // Registering a resolver under Twitter's package for the same intent is what lets the
        // second tap start the composer.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        club.tap(club.reward("Share on Twitter"));
        ShadowActivity.IntentForResult tweet = shadowOf(club.main).getNextStartedActivityForResult();
        assertEquals(twitter.activityInfo.name, tweet.intent.getComponent().getClassName());
        assertEquals(REFERRAL, tweet.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The composer returns no data; the test expects RESULT_OK alone to earn the two tickets.
        shadowOf(club.main).receiveResult(tweet.intent, Activity.RESULT_OK, null);
        waitForTickets(club, before + 2);
        assertPaused(club, "Share on Twitter");
    }

    @Test
    public void pcExtensionLinkIsEmailed() throws Exception {
        Club club = entered();
        club.tap(club.reward("Get PC Extension"));
        // Lets frames pass so the form is on screen before its box is typed into.
        club.frames(30);
        club.type(R.id.pc_extension_email_box, "sam@home.example.com");
        club.tap(R.id.pc_extension_send_details_button);
        // The form closes back to the entered screen once the send completes, so the outbox is
        // read only after this wait.
        club.waitForShown(R.id.entered_screen);
        assertEquals("sam@home.example.com", lastMail().get("To").getAsString());
        assertEquals("Connect your computer", lastMail().get("Subject").getAsString());
    }

    @Test
    public void friendPickedFromContactsIsInvitedByEmail() throws Exception {
        Club club = entered();
        club.tap(club.reward("Invite Friends Email"));
        club.frames(30);
        // The email box must open a contact picker for email rows; pickContact checks the picker
        // type and answers with the given address.
        pickContact(club, R.id.invite_friend_email_box, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, "alex@example.com");
        club.tap(R.id.invite_friend_send_details_button);
        club.waitForShown(R.id.entered_screen);
        assertEquals("alex@example.com", lastMail().get("To").getAsString());
        // The invite body must carry the exact referral link, not only mention it.
        assertTrue(lastMail().get("Body").getAsString().contains(REFERRAL));
    }

    @Test
    public void friendPickedFromContactsIsInvitedBySmsWithAShortLink() throws Exception {
        final Club club = entered();
        club.tap(club.reward("Invite Friends SMS"));
        club.frames(30);
        pickContact(club, R.id.send_sms_box, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "+44 7700 900123");
        club.tap(R.id.send_sms_send_details_button);
        // The shadow records what the app hands to the default SmsManager instead of sending it.
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        club.waitFor("the SMS", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+44 7700 900123", sent.getDestinationAddress());
        // The message is the formatted pre-message with the club name, one space, then the link;
        // everything after the prefix is treated as a URL.
        String prefix = app().getString(R.string.premessage_sms, app().getString(R.string.club_name)) + " ";
        assertTrue(sent.getText(), sent.getText().startsWith(prefix));
        // Redirects are not followed, so the response stays the short link's own redirect and its
        // Location header can be compared with the full referral link.
        HttpURLConnection shortLink = (HttpURLConnection) new URL(sent.getText().substring(prefix.length())).openConnection();
        shortLink.setInstanceFollowRedirects(false);
        assertEquals(REFERRAL, shortLink.getHeaderField("Location"));

        // the radio reports the message sent
        sent.getSentIntent().send(app(), Activity.RESULT_OK, null);
        club.waitForShown(R.id.entered_screen);
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
    }

    /** Signs the member in and enters the draw unless an earlier test did. */
    private static Club entered() throws Exception {
        final Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        // The enter screen is shown only while the member has not yet entered; tests share the
        // backend, so only the first one to run takes this branch.
        if (club.shown(R.id.enter_screen)) {
            club.tap(R.id.enter_draw_button);
        } else {
            club.tap(R.id.entered_screen_content);
        }
        club.waitFor("the rewards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A height above zero means the list has been laid out, so reward rows can be
                // found by title and tapped.
                return club.shown(R.id.rewards_list) && club.view(R.id.rewards_list).getHeight() > 0;
            }
        });
        // Lets sixty more frames run before the caller's first tap.
        club.frames(60);
        return club;
    }

    private static int tickets(Club club) {
        // parseInt throws if the counter is blank or not a plain number, which fails the test at
        // that point.
        return Integer.parseInt(club.text(R.id.ticketsNumber));
    }

    private static void waitForTickets(final Club club, final int tickets) throws Exception {
        // The text must match exactly: a counter reading "07" never satisfies a wait for 7.
        club.waitFor(tickets + " tickets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(tickets).equals(club.text(R.id.ticketsNumber));
            }
        });
    }

    /** The reward waits out its pause of one day and takes no taps meanwhile. */
    private static void assertPaused(Club club, String reward) {
        View row = club.reward(reward);
        assertTrue(row.findViewById(R.id.paused).isShown());
        assertEquals("1", ((TextView) row.findViewById(R.id.days_text_paused)).getText().toString());
        // A paused reward's content row stops taking clicks, so a second share on the same day
        // cannot earn tickets.
        assertFalse(row.findViewById(R.id.content).isClickable());
    }

    private static com.google.gson.JsonObject lastMail() {
        List<com.google.gson.JsonObject> outbox = backend.outbox;
        // Throws IndexOutOfBoundsException if nothing has been mailed yet, which fails the test.
        return outbox.get(outbox.size() - 1);
    }

    /** Taps the box, which opens the contacts app, and returns the contact the user picks there. */
    private static void pickContact(Club club, int box, String type, Uri table, String value) {
        // Registers the provider under the contacts authority so the app's query on the returned
        // URI reaches Contacts.query; each call registers a fresh instance.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Set before the tap because the provider reads it when the app queries the picked row.
        Contacts.picked = value;
        club.tap(box);
        ShadowActivity.IntentForResult pick = shadowOf(club.main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(type, pick.intent.getType());
        // The row id 7 is appended only to form a valid data URI; query ignores the URI and
        // returns the same single row.
        shadowOf(club.main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(table, 7)));
        club.frames(5);
        // The box shows the address or number from the data1 column, not the display name.
        assertEquals(value, club.text(box));
    }

    /** The device's contacts provider, holding the contact the user picks. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can set it before the provider Robolectric creates is queried.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // a data row: data1 is the address or number, data4 the name given to it
            String[] columns = projection != null ? projection : new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.DATA4};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Only data1 gets the picked value and every other column gets the fixed name, so
                // projection {DATA1, DATA4} yields {picked, name}.
                row[i] = columns[i].equals(ContactsContract.Data.DATA1) ? picked : "Alex";
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Only query returns data; the other operations change nothing and report null or zero
         * rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

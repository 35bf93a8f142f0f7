package com.renronor.browser.app.dashboard;

import android.content.Intent;

import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C9 rewards. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static Club entered() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        if (club.shown(R.id.enter_screen)) {
            club.tap(R.id.enter_draw_button);
            club.waitForShown(R.id.entered_screen);
        }
        club.frames(200);
        return club;
    }

    @Test
    public void explore() throws Exception {
        Club club = entered();
        System.out.println("TICKETS " + club.text(R.id.ticketsNumber) + " rewards " + club.shown(R.id.rewards_list));
        club.tap(club.reward("Share on Facebook"));
        club.frames(30);
        org.robolectric.shadows.ShadowActivity.IntentForResult fb = shadowOf(club.main).getNextStartedActivityForResult();
        System.out.println("FB " + fb.intent + " " + fb.requestCode);
        android.os.Bundle values = new android.os.Bundle();
        values.putString("post_id", "1_2");
        shadowOf(club.main).receiveResult(fb.intent, android.app.Activity.RESULT_OK,
                com.facebook.internal.NativeProtocol.createProtocolResultIntent(fb.intent, values, null));
        for (int k = 0; k < 10; k++) { club.frames(100); Thread.sleep(100); }
        System.out.println("TICKETS " + club.text(R.id.ticketsNumber) + " paused " + club.reward("Share on Facebook").findViewById(R.id.paused).isShown()
            + " " + ((android.widget.TextView) club.reward("Share on Facebook").findViewById(R.id.days_text_paused)).getText());

        android.content.pm.ResolveInfo twitter = new android.content.pm.ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        club.tap(club.reward("Share on Twitter"));
        club.frames(30);
        org.robolectric.shadows.ShadowActivity.IntentForResult tw = shadowOf(club.main).getNextStartedActivityForResult();
        System.out.println("TW " + tw.intent + " " + tw.requestCode + " " + tw.intent.getExtras());
        shadowOf(club.main).receiveResult(tw.intent, android.app.Activity.RESULT_OK, null);
        for (int k = 0; k < 10; k++) { club.frames(100); Thread.sleep(100); }
        System.out.println("TICKETS " + club.text(R.id.ticketsNumber));

        club.tap(club.reward("Get PC Extension"));
        club.frames(60);
        System.out.println("PC form " + club.shown(R.id.pc_extension_screen));
        club.type(R.id.pc_extension_email_box, "me@example.com");
        club.tap(R.id.pc_extension_send_details_button);
        club.waitForShown(R.id.entered_screen);
        System.out.println("OUTBOX " + backend.outbox);

        club.frames(60);
        club.tap(club.reward("Invite Friends Email"));
        club.frames(60);
        club.type(R.id.invite_friend_email_box, "friend@example.com");
        club.tap(R.id.invite_friend_send_details_button);
        club.waitForShown(R.id.entered_screen);
        System.out.println("OUTBOX " + backend.outbox);

        club.frames(60);
        club.tap(club.reward("Invite Friends SMS"));
        club.frames(60);
        club.type(R.id.send_sms_box, "+447700900123");
        club.tap(R.id.send_sms_send_details_button);
        for (int k = 0; k < 20; k++) { club.frames(10); Thread.sleep(100); }
        System.out.println("SMS " + shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}

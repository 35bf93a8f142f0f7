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
        Intent i = shadowOf(club.main).getNextStartedActivityForResult() == null ? null : null;
        System.out.println("FB " + shadowOf(app()).getNextStartedActivity());
    }
}

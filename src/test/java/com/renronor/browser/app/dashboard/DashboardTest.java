package com.renronor.browser.app.dashboard;

import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C7 the dashboard and C8 entering the draw. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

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
    public void memberEntersTheDraw() throws Exception {
        final Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        assertTrue(club.shown(R.id.enter_screen));
        assertEquals("Enter the draw", club.text(R.id.enter_draw_button));
        club.tap(R.id.enter_draw_button);
        club.waitForShown(R.id.entered_screen);
        club.frames(300);
        System.out.println("TICKETS " + club.text(R.id.ticketsNumber) + " rewards " + club.shown(R.id.rewards_list));
    }
}

/*
 * Starts the backend with the active draw ending 60 seconds after class setup and enters the draw
 * as a member. It sleeps until that end and expects the next-draw screen, folded rewards and no
 * tickets.
 */
package com.renronor.browser.app.dashboard;

import com.google.gson.JsonObject;
import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

/** C7: when the countdown of an entered draw reaches zero, the draw closes on screen. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

    /** Long enough for the steps before the rewards on a busy machine; the stand-in counts it from its start. */
    private static final int DRAW_SECONDS = 60;

    private static BackendServer backend;
    private static long drawEnd;

    @BeforeClass
    public static void startServer() throws Exception {
        drawEnd = System.currentTimeMillis() + DRAW_SECONDS * 1000L;
        backend = Club.startBackendWith(new Club.DataEdit() {
            @Override
            public void apply(JsonObject data) {
                // The data counts in days: 60 / 86400 is about 0.000694 days, which is 60 seconds.
                data.getAsJsonObject("ActiveDraw").addProperty("EndsInDays", DRAW_SECONDS / 86400.0);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void enteredDrawClosesWhenTheCountdownReachesZero() throws Exception {
        final Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        club.tap(R.id.enter_draw_button);
        club.waitFor("the rewards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return club.shown(R.id.entered_screen) && club.view(R.id.rewards_layout).getHeight() > 0;
            }
        });
        // Math.max keeps the sleep at zero when the steps before it took longer than the draw.
        Thread.sleep(Math.max(0, drawEnd - System.currentTimeMillis()));
        club.waitForShown(R.id.next_draw_screen);
        club.frames(2);
        assertEquals(0, club.view(R.id.rewards_layout).getHeight());
        // After the draw closes the ticket count shows NO, as it does for a visitor who has not
        // entered.
        assertEquals("NO", club.text(R.id.ticketsNumber));
    }
}

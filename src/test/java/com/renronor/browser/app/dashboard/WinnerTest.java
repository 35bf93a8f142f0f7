/*
 * Tests the state between draws by starting the backend with ActiveDraw removed from its data. One
 * test checks what a visitor sees of the previous draw's winner. The other signs in as that
 * winner, sends the delivery form once empty and once filled, and checks that the next-draw screen
 * follows and stays on a later start.
 */
package com.renronor.browser.app.dashboard;

import com.google.gson.JsonObject;
import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C10: between draws, the previous draw's winner sends delivery details. */
@RunWith(RobolectricTestRunner.class)
public class WinnerTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() throws Exception {
        // The DataEdit receives the backend's data object and changes it before the server starts
        // answering.
        backend = Club.startBackendWith(new Club.DataEdit() {
            @Override
            public void apply(JsonObject data) {
                // Without ActiveDraw the club has no open draw, so it shows the winner or
                // next-draw screens instead of the enter screen.
                data.remove("ActiveDraw");
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void visitorSeesThePreviousWinner() throws Exception {
        Club club = Club.open();
        assertTrue(club.shown(R.id.next_draw_screen_with_winner));
        assertEquals("Sam Taylor has won Two match tickets", club.text(R.id.winner_text));
    }

    @Test
    public void winnerSendsDeliveryDetails() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        // The signed-in member is the previous draw's winner, so the prize form replaces the
        // next-draw screen.
        assertTrue(club.shown(R.id.prize_won_screen));
        assertEquals("Two match tickets", club.text(R.id.prize_won_title));

        // the stand-in refuses an address without its first line and postcode; the form stays
        club.tap(R.id.send_details_button);
        club.waitForShown(R.id.prize_won_screen);
        // The backend rejects the empty form, and the app keeps the form open and toasts the
        // reason.
        assertEquals("Your details could not be sent. Address and postcode are required.", ShadowToast.getTextOfLatestToast());

        club.type(R.id.address1, "1 Park Road");
        club.type(R.id.country, "Merseyside");
        club.type(R.id.postcode, "L4 4EL");
        club.tap(R.id.send_details_button);
        club.waitForShown(R.id.we_will_contact_you_screen);
        // The contact screen gives way to the next-draw screen by itself after enough frames, with
        // no tap.
        club.frames(260);
        assertTrue(club.shown(R.id.next_draw_screen));

        // sent for good: on the next start the club no longer asks
        assertTrue(Club.open().shown(R.id.next_draw_screen));
    }
}

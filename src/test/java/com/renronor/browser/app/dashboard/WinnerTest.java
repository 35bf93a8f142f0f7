package com.renronor.browser.app.dashboard;

import com.google.gson.JsonObject;
import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static org.junit.Assert.*;

/** C10: between draws the previous draw's winner sends delivery details. */
@RunWith(RobolectricTestRunner.class)
public class WinnerTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() throws Exception {
        backend = Club.startBackendWith(new Club.DataEdit() {
            @Override
            public void apply(JsonObject data) {
                data.remove("ActiveDraw");
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void explore() throws Exception {
        Club club = Club.open();
        System.out.println("WINNER shown " + club.shown(R.id.next_draw_screen_with_winner) + " " + club.text(R.id.winner_text));
        club.signIn(Club.MEMBER, Club.PASSWORD);
        System.out.println("FORM " + club.shown(R.id.prize_won_screen) + " " + club.text(R.id.prize_won_title));
        club.tap(R.id.send_details_button);
        club.waitForShown(R.id.prize_won_screen);
        System.out.println("FORM again " + club.shown(R.id.prize_won_screen) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        club.type(R.id.address1, "1 Goodison Road");
        club.type(R.id.country, "Merseyside");
        club.type(R.id.postcode, "L4 4EL");
        club.tap(R.id.send_details_button);
        club.waitForShown(R.id.we_will_contact_you_screen);
        System.out.println("THANKS toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        club.frames(260);
        System.out.println("NEXT " + club.shown(R.id.next_draw_screen));
    }
}

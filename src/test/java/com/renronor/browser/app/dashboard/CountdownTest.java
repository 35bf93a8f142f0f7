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

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

    private static BackendServer backend;
    private static long end;

    @BeforeClass
    public static void startServer() throws Exception {
        end = System.currentTimeMillis() + 15000;
        backend = Club.startBackendWith(new Club.DataEdit() {
            @Override
            public void apply(JsonObject data) {
                data.getAsJsonObject("ActiveDraw").addProperty("EndsInDays", 15 / 86400.0);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Test
    public void explore() throws Exception {
        final Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        club.tap(R.id.enter_draw_button);
        club.waitFor("drawers open", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() { return club.shown(R.id.entered_screen) && club.view(R.id.rewards_layout).getHeight() > 0; }
        });
        System.out.println("ENTERED left ms " + (end - System.currentTimeMillis()));
        club.waitForShown(R.id.next_draw_screen);
        System.out.println("NEXT left ms " + (end - System.currentTimeMillis()) + " tickets " + club.text(R.id.ticketsNumber) + " rewards h " + club.view(R.id.rewards_layout).getHeight());
    }
}

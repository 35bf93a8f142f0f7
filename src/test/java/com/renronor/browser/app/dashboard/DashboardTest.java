package com.renronor.browser.app.dashboard;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renronor.browser.app.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C7 the dashboard and C8 entering the draw. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String SERVER = "http://127.0.0.1:8085";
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
    public void visitorSeesTheActiveDrawAndBrowsesPreviousWinners() throws Exception {
        Club club = Club.open();
        assertTrue(club.shown(R.id.enter_screen));
        assertEquals("Prize Signed home shirt", club.text(R.id.prize_description));
        // A visitor holds no tickets, shown as NO.
        assertEquals("NO", club.text(R.id.ticketsNumber));
        assertTrue(club.shown(R.id.timer));

        // three winners padded with placeholders; the one in the middle of the screen is captioned
        assertEquals("You could be the next winner!", club.text(R.id.tvWinnerDescription));
        // Moving the carousel one item brings the next winner to the middle, which changes the
        // caption.
        swipeOneItemLeft(club, club.view(R.id.recentWinnersList));
        assertEquals("Sam Taylor has won Two match tickets", club.text(R.id.tvWinnerDescription));

        assertEquals("Sign in to enter the draw", club.text(R.id.enter_draw_button));
        club.tap(R.id.enter_draw_button);
        // Tapping enter as a visitor shows the login screen instead of entering.
        assertTrue(club.shown(R.id.login_screen));
    }

    @Test
    public void memberEntersTheDraw() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        assertTrue(club.shown(R.id.enter_screen));
        assertEquals("Enter the draw", club.text(R.id.enter_draw_button));
        club.tap(R.id.enter_draw_button);
        waitForTickets(club, "3");
        assertTrue(club.shown(R.id.rewards_list));
        assertEquals("+2", ((TextView) club.reward("Share on Facebook").findViewById(R.id.ticket_amount_text)).getText().toString());

        // the rewards fold away and come back
        club.tap(R.id.arrow);
        // Forty frames, 640 ms, let the fold animation end, after which the layout's height reads
        // 0.
        club.frames(40);
        assertEquals(0, club.view(R.id.rewards_layout).getHeight());
        club.tap(R.id.entered_screen_content);
        club.frames(40);
        assertTrue(club.view(R.id.rewards_layout).getHeight() > 0);

        // the stand-in keeps the tickets: the next start shows them
        waitForTickets(Club.open(), "3");
    }

    /** The stand-in answers that the member has already entered: the club then shows the ticket it holds. */
    @Test
    public void drawEnteredOnAnotherDeviceShowsItsTickets() throws Exception {
        // A second token stands for another device of the same member.
        String otherDevice = authorize();
        post(otherDevice, "/api/v1/CreateUserForApp", "{\"UserName\":\"Alex\",\"Email\":\"alex@example.com\",\"Password\":\"green1878\"}");
        Club club = Club.open();
        club.signIn("alex@example.com", "green1878");
        assertTrue(club.shown(R.id.enter_screen));
        // The entry is made only after the app has shown the enter screen, so the tap meets an
        // already-entered answer and must still show 3 tickets.
        post(otherDevice, "/api/v1/EnterTheDraw", "");
        club.tap(R.id.enter_draw_button);
        waitForTickets(club, "3");
    }

    private static void waitForTickets(final Club club, final String tickets) throws Exception {
        club.waitFor(tickets + " tickets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return club.shown(R.id.entered_screen) && tickets.equals(club.text(R.id.ticketsNumber));
            }
        });
    }

    /** Drags the carousel by one item's width, slowly enough not to fling. */
    private static void swipeOneItemLeft(Club club, View carousel) {
        // The first child's width is one item's step. The x positions go 200, 190, then half and a
        // full item left; with a 300 px item that is 200, 190, 40, -110, -110.
        int width = ((ViewGroup) carousel).getChildAt(0).getWidth();
        float y = carousel.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = {200, 190, 190 - width / 2f, 190 - width, 190 - width};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Every event shares the down time, and each event time comes from the clock the
            // frames advance.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], xs[i], y, 0);
            carousel.dispatchTouchEvent(event);
            event.recycle();
            // Index xs.length - 2 is the last move, so 30 frames pass before the lift; the last
            // move is then old and the velocity stays too low to fling.
            club.frames(i == xs.length - 2 ? 30 : 5);
        }
        club.frames(30);
    }

    /** A second session of the stand-in, as another device of the member gets. */
    private static String authorize() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/oauth2/authorize?response_type=token&client_id=web&redirect_uri="
                + SERVER + "/oauth2/success").openConnection();
        // Redirects are not followed, so the Location header of the answer holds the token; the
        // regex keeps the access_token value up to the next & or #.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location").replaceAll(".*access_token=([^&#]+).*", "$1");
    }

    private static void post(String token, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The path is the failure message, naming the call that did not answer 200.
        assertEquals(path, 200, c.getResponseCode());
    }
}

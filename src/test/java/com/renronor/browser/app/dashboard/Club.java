/*
 * Extends ClubDrawer with steps the dashboard tests share: starting the backend on edited data,
 * opening the club, signing in through the dashboard form, typing and finding reward rows. Waits
 * poll view states and two private flags on the top DashboardFragment, read by reflection, which
 * mark that the active and previous draw answers have arrived. signIn clears those flags before it
 * taps, so the wait after it can only end on the answers to the new requests.
 */
package com.renronor.browser.app.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronor.browser.app.ClubDrawer;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.DashboardFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.app;
import static com.renronor.browser.app.AppHarness.launchBrowser;
import static com.renronor.browser.app.AppHarness.startBackend;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The club drawer of the browser as a user drives it. Robolectric renders nothing, so the test
 * plays the display: each frame it advances the clock 16 ms and draws the window, which is what
 * moves the drawer, view animations and the views that set their text while drawing.
 */
final class Club extends ClubDrawer {

    private Club(MainActivity main) {
        super(main);
    }

    /** Starts the backend stand-in on a copy of its data changed by the edit. */
    static BackendServer startBackendWith(DataEdit edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.apply(data);
        File file = File.createTempFile("backend", ".json");
        // Each edited copy is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The edited file is passed through the backend.data system property, set before
        // startBackend is called.
        System.setProperty("backend.data", file.getAbsolutePath());
        return startBackend();
    }

    interface DataEdit {
        void apply(JsonObject data);
    }

    /**
     * Launches the browser, opens the club with its button and waits for the dashboard to load.
     * Opening the drawer sends the active and previous draw requests at once, and each answer sets
     * a screen: the first one ends the loading screen, and the later one undoes a tap made in
     * between. So the wait lasts until the dashboard has marked both answers in.
     */
    static Club open() throws Exception {
        deviceForFacebook();
        Club club = new Club(launchBrowser());
        club.tap(club.browser.getView().findViewById(R.id.button_club));
        club.waitForDraws("the dashboard");
        return club;
    }

    /** Waits for the loading screen to end and for both draw answers, each marked in a flag that the app never reads. */
    private void waitForDraws(String what) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the loading and sign-in screens must be gone and both flags set; the flags
                // are read from whichever fragment is on top at each poll.
                return !shown(R.id.loading_screen) && !shown(R.id.sign_in_screen)
                        && drawFlag("activeLoaded").getBoolean(top()) && drawFlag("previousLoaded").getBoolean(top());
            }
        });
    }

    private static Field drawFlag(String name) throws NoSuchFieldException {
        // getDeclaredField finds private fields, and setAccessible lets getBoolean and setBoolean
        // use them from outside the class; the lookup is repeated on every call.
        Field flag = DashboardFragment.class.getDeclaredField(name);
        flag.setAccessible(true);
        return flag;
    }

    void waitForShown(final int id) throws Exception {
        // The resource entry name labels the wait, so a timeout names the view it waited for.
        waitFor(main.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(id);
            }
        });
    }

    /**
     * Sets the text directly, without key events.
     */
    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Signs in with the dashboard's own form, reached by tapping the profile photo. Signing in sends
     * the draw requests again, so their flags are cleared first and the wait is for both answers.
     */
    void signIn(String email, String password) throws Exception {
        tap(browser.getView().findViewById(R.id.club_photo));
        waitForShown(R.id.already_a_member_clickable);
        tap(R.id.already_a_member_clickable);
        waitForShown(R.id.button_signIn);
        type(R.id.editText_email, email);
        type(R.id.editText_password, password);
        // Cleared before the tap, so answers from the opening load cannot end the wait early.
        drawFlag("activeLoaded").setBoolean(top(), false);
        drawFlag("previousLoaded").setBoolean(top(), false);
        tap(R.id.button_signIn);
        // At 16 ms a frame, 20 frames advance the clock 320 ms, letting the tap's transition run
        // before polling starts.
        frames(20);
        waitForDraws("the dashboard after signing in");
    }

    /** The reward row whose title is the given text, scrolled into sight. */
    View reward(String title) {
        // Rows are recycled, so each position is scrolled to and drawn for two frames before the
        // visible children are searched. The first row whose title matches is returned, and a
        // title not found at any position fails the test.
        RecyclerView list = (RecyclerView) view(R.id.rewards_list);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            frames(2);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                    return row;
                }
            }
        }
        throw new AssertionError("no reward row " + title);
    }
}

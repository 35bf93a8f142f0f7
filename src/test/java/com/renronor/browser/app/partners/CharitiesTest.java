/*
 * Robolectric test of the club's charities list. The guide is marked shown and the app launched.
 * MainActivity is then built by hand from the intent it was started with, so the test can pause,
 * stop, restart and resume it around the login activity. Rows are read by adapter position: signed
 * out they offer sign-in, signed in they offer a vote. After a vote, reopening the list must show
 * thanks on that row while the others still offer a vote. Read more loads a site in the tab.
 */
package com.renronor.browser.app.partners;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.CharitiesFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** C15: the charities from the club menu; sign in from the list, vote, read more. */
@RunWith(RobolectricTestRunner.class)
public class CharitiesTest {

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
    public void signInFromTheListThenTheVoteIsKeptAndReadMoreOpensTheSite() throws Exception {
        App.getInstance().onGuideShowed();
        launch();
        ActivityController<MainActivity> browser = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        final MainActivity main = browser.get();
        // The drawer can only be used once the tab's browser fragment exists and is resumed.
        idleUntil("the tab", () -> main.getCurrentBrowserFragment() != null && main.getCurrentBrowserFragment().isResumed());
        Club.openMenu(main);
        RecyclerView list = charities(main);
        // Signed out, a row shows the sign-in button and hides the vote button.
        assertEquals(View.VISIBLE, button(list, 1, R.id.sign_button).getVisibility());
        assertEquals(View.GONE, button(list, 1, R.id.vote_button).getVisibility());

        button(list, 1, R.id.sign_button).performClick();
        Intent login = nextStarted(LoginActivity.class);
        // The browser goes through pause and stop while the login activity runs in front of it.
        browser.pause().stop();
        signIn(start(login));
        browser.restart();
        // Finishing the login starts MainActivity again; that intent is delivered to the same
        // activity as a new intent before resuming it.
        browser.newIntent(nextStarted(MainActivity.class)).resume();
        final RecyclerView signed = list;
        // The same list updates in place once signed in; the lambda needs a final copy of it.
        idleUntil("the vote buttons", () -> button(signed, 1, R.id.vote_button).getVisibility() == View.VISIBLE);

        button(list, 2, R.id.vote_button).performClick();
        idleUntil("the thanks", () -> button(signed, 2, R.id.thanks_layout).getVisibility() == View.VISIBLE);
        // The arrow leaves the charities screen, so the list is rebuilt from the menu to check
        // that the vote is kept.
        main.getCurrentBrowserFragment().getView().findViewById(R.id.button_ham_arrow).performClick();
        list = charities(main);
        assertEquals(View.VISIBLE, button(list, 2, R.id.thanks_layout).getVisibility());
        assertEquals(View.VISIBLE, button(list, 1, R.id.vote_button).getVisibility());

        button(list, 1, R.id.read_more_button).performClick();
        // The load into the tab happens after a short delay, so the main looper is advanced 300 ms
        // before checking.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("https://www.communitykicks.org.uk", shadowOf(Club.page(main)).getLastLoadedUrl());
    }

    /** Opens the charities from the menu and waits for the list from the backend. */
    private static RecyclerView charities(MainActivity main) throws Exception {
        CharitiesFragment screen = Club.openRow(main, R.id.eitc, CharitiesFragment.class);
        final RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.recycler);
        idleUntil("the charities", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        return list;
    }

    /**
     * Switches the login screen to its sign-in form and submits it, then waits until the login
     * activity is finishing, which the test takes as a completed sign-in.
     */
    private static void signIn(LoginActivity login) throws Exception {
        login.findViewById(R.id.already_a_member_clickable).performClick();
        idleUntil("the sign-in form", () -> login.findViewById(R.id.button_signIn) != null);
        ((EditText) login.findViewById(R.id.editText_email)).setText("sam.taylor@example.com");
        ((EditText) login.findViewById(R.id.editText_password)).setText("blue1878");
        login.findViewById(R.id.button_signIn).performClick();
        idleUntil("the sign-in", login::isFinishing);
    }

    /**
     * Gives a NullPointerException if the position has no bound holder.
     */
    private static View button(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}

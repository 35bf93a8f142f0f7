/*
 * Checks two ways a signed-in session ends: signing out from the club profile, and the sign-out
 * forced when the backend rejects the stored token. Both start from a MainActivity reached by
 * signing in. The first test walks the club menu to the profile and signs out, then checks the
 * next start stays signed out. The second restarts the shared backend so the stored token no
 * longer decrypts, waits for the login to be dropped and the login screen opened with the server's
 * message as a toast, then signs in again.
 */
package com.renronor.browser.app.club;

import android.view.View;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.club.ProfileFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.club.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C5: sign out from the profile; the forced sign-in again when the backend rejects the token. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /**
     * Not final: the second test replaces it with a new instance, and stopServer stops whichever
     * instance is current at the end.
     */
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
    public void memberSignsOutFromTheProfile() throws Exception {
        MainActivity main = signIn(firstRunToLogin(), MEMBER, PASSWORD);
        openClub(main);
        View club = main.getCurrentBrowserFragment().getView();
        // Opens the club menu. Its title leads to the profile, which the instanceof check confirms
        // before the sign-out button is pressed.
        club.findViewById(R.id.button_ham_arrow).performClick();
        idle();
        club.findViewById(R.id.title).performClick();
        idle();
        assertTrue(main.getCurrentBrowserFragment().getChildFragmentManager().findFragmentById(R.id.lay_club) instanceof ProfileFragment);
        club.findViewById(R.id.button_sign_out).performClick();
        idle();
        // Sign-out finishes the browser screen and starts the login screen, which nextStarted
        // picks up below.
        assertTrue(main.isFinishing());
        assertFalse(UserData.getInstance().isLogged());

        // the login screen it leads to lets the visitor go on browsing, and the next start stays signed out
        LoginActivity login = start(nextStarted(LoginActivity.class));
        tap(login, R.id.skip_start_browsing_layout);
        browserAfter(login);
        launch();
        nextStarted(MainActivity.class);
        assertFalse(UserData.getInstance().isLogged());
    }

    @Test
    public void rejectedTokenSignsOutAndTheMemberSignsInAgain() throws Exception {
        MainActivity main = signIn(firstRunToLogin(), MEMBER, PASSWORD);
        // a new backend instance can't decrypt the tokens the old one gave
        backend.stop();
        backend = startBackend();
        openClub(main);
        // The request that meets the rejected token runs in the background, so the loop waits for
        // the login flag to clear.
        idleUntil("the forced sign-out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UserData.getInstance().isLogged();
            }
        });
        LoginActivity login = start(nextStarted(LoginActivity.class));
        assertEquals("Please login. Can't decrypt authorization token.", ShadowToast.getTextOfLatestToast());

        signIn(login, MEMBER, PASSWORD);
        assertEquals("Sam Taylor", UserData.getInstance().getUserName());
        assertTrue(webSignInPage().contains("Signed in as Sam Taylor"));
        // Nothing is left queued to start after the new sign-in.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

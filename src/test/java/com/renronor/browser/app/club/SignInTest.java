/*
 * Drives the login screen through the shared harness against one local backend, covering sign-in,
 * sign-up, the field checks in front of each and the backend's error answers. Each test starts
 * from firstRunToLogin, works the form by view id with tap and type, and reads any message through
 * awaitDialog. Success is judged by the UserData singleton and by the web sign-in page. The
 * attempt helpers reuse one LoginActivity for several inputs, so each attempt types over the last
 * one. tapAndLeave takes the screen through pause, stop and optionally destroy right after the
 * tap, to prove a late answer still signs the user in.
 */
package com.renronor.browser.app.club;

import android.app.Instrumentation;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.club.LoginScreens.*;
import static org.junit.Assert.*;

/** C1 sign in with e-mail and password, C2 sign up: the kept session, the checks, the backend's errors. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * One server for every test in the class, started before the first test and stopped after the
     * last, so all tests talk to the same instance.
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
    public void memberSignsInAndTheNextStartIsSignedIn() throws Exception {
        // MEMBER and PASSWORD are the account whose name the assertions below expect.
        LoginActivity login = firstRunToLogin();
        signIn(login, MEMBER, PASSWORD);
        assertEquals("Sam Taylor", UserData.getInstance().getUserName());
        assertTrue(webSignInPage().contains("Signed in as Sam Taylor"));

        // a new process starts without session cookies; the launcher restores the saved login
        CookieManager.getInstance().removeSessionCookie();
        // launch runs the launcher again as a fresh start would. nextStarted then requires it to
        // go straight to MainActivity and not to the login screen, which shows the saved login was
        // used.
        launch();
        nextStarted(MainActivity.class);
        assertEquals("Sam Taylor", UserData.getInstance().getUserName());
        assertTrue(webSignInPage().contains("Signed in as Sam Taylor"));

        // the sign-in form offers the e-mail that signed in last
        LoginActivity again = start(new android.content.Intent(app(), LoginActivity.class));
        tap(again, R.id.already_a_member_clickable);
        assertEquals(MEMBER, ((android.widget.TextView) again.findViewById(R.id.editText_email)).getText().toString());
    }

    @Test
    public void signInChecksTheFieldsAndShowsTheBackendsAnswer() throws Exception {
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.already_a_member_clickable);
        // Each attempt returns the dialog text, and the cases follow the order the checks run in:
        // an empty e-mail before a malformed one, then a blank password (a single space counts as
        // empty), then a 4-character one of the wrong size. Only well-formed input reaches the
        // backend.
        assertEquals(login.getString(R.string.error_signin_email_empty), attemptSignIn(login, "", PASSWORD));
        assertEquals(login.getString(R.string.error_incorrect_email), attemptSignIn(login, "sam.taylor", PASSWORD));
        assertEquals(login.getString(R.string.error_empty_password), attemptSignIn(login, MEMBER, " "));
        assertEquals(login.getString(R.string.error_wrong_password_size), attemptSignIn(login, MEMBER, "blue"));
        // A well-formed but wrong password passes every local check, so the text is the backend's
        // own message and not a string resource.
        assertEquals("Incorrect password.", attemptSignIn(login, MEMBER, "red1878"));
        assertEquals(login.getString(R.string.error_user_is_not_found), attemptSignIn(login, "nobody@example.com", PASSWORD));
        // an e-mail last used with Facebook is sent to Facebook's sign-in
        App.getInstance().saveLastLoggedFacebook(MEMBER);
        assertEquals(login.getString(R.string.error_pleaseLoginViaFacebook), attemptSignIn(login, MEMBER, PASSWORD));
        // Every attempt failed, so no user is stored and the screen stays open for another try.
        assertFalse(UserData.getInstance().isLogged());
        assertFalse(login.isFinishing());
    }

    @Test
    public void visitorSignsUpAsANewMember() throws Exception {
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.button_signUp);
        type(login, R.id.signup_editText_name, "Alex Morgan");
        type(login, R.id.signup_editText_email, "alex.morgan@example.com");
        type(login, R.id.signup_editText_password, "green2024");
        tap(login, R.id.button_signUp);
        browserAfter(login);
        assertEquals("Alex Morgan", UserData.getInstance().getUserName());
        assertTrue(webSignInPage().contains("Signed in as Alex Morgan (alex.morgan@example.com)"));
    }

    @Test
    public void signUpChecksTheFieldsAndShowsATakenEmail() throws Exception {
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.button_signUp);
        // Checks run name, then e-mail, then password: a blank name counts as empty and a
        // 22-character name is too long. MEMBER stands in as a valid e-mail until the last
        // attempt, where every local check passes and the backend refuses the address as taken.
        assertEquals(login.getString(R.string.error_name_empty), attemptSignUp(login, " ", MEMBER, PASSWORD));
        assertEquals(login.getString(R.string.error_name_long), attemptSignUp(login, "Alexandra Morgan-Smith", MEMBER, PASSWORD));
        assertEquals(login.getString(R.string.error_incorrect_email), attemptSignUp(login, "Sam", "sam@", PASSWORD));
        assertEquals(login.getString(R.string.error_wrong_password_size), attemptSignUp(login, "Sam", MEMBER, "blue"));
        assertEquals("Email 'sam.taylor@example.com' is already taken.", attemptSignUp(login, "Sam", MEMBER, PASSWORD));
        assertFalse(UserData.getInstance().isLogged());
    }

    @Test
    public void signUpAnswerThatComesInTheBackgroundSignsUp() throws Exception {
        // false leaves the screen stopped but not destroyed, which is the background case.
        signUpAndLeave("Robin Lee", "robin.lee@example.com", false);
    }

    @Test
    public void signInAnswerThatComesAfterTheScreenIsGoneSignsIn() throws Exception {
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.already_a_member_clickable);
        type(login, R.id.editText_email, MEMBER);
        type(login, R.id.editText_password, PASSWORD);
        // true also destroys the screen before the answer arrives.
        tapAndLeave(login, R.id.button_signIn, true);
        assertEquals("Sam Taylor", UserData.getInstance().getUserName());
    }

    @Test
    public void signUpAnswerThatComesAfterTheScreenIsGoneSignsUp() throws Exception {
        signUpAndLeave("Kim Park", "kim.park@example.com", true);
    }

    /**
     * Fills the sign-up form with a valid password and leaves mid-request. The name can then only
     * reach UserData through the answer that arrived after the screen was gone.
     */
    private static void signUpAndLeave(String name, String email, boolean close) throws Exception {
        LoginActivity login = firstRunToLogin();
        tap(login, R.id.button_signUp);
        type(login, R.id.signup_editText_name, name);
        type(login, R.id.signup_editText_email, email);
        type(login, R.id.signup_editText_password, "green2024");
        tapAndLeave(login, R.id.button_signUp, close);
        assertEquals(name, UserData.getInstance().getUserName());
    }

    /** Taps and, before the request goes out 200 ms later, sends the app to the background or closes the screen. */
    private static void tapAndLeave(LoginActivity login, int id, boolean close) throws Exception {
        login.findViewById(id).performClick();
        // idle runs the click's immediate work but not the delayed request, so the lifecycle calls
        // below happen before the request goes out.
        idle();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, save state, stop and then destroy is the order Android uses when a screen goes to
        // the background or is closed.
        host.callActivityOnPause(login);
        host.callActivityOnSaveInstanceState(login, new Bundle());
        host.callActivityOnStop(login);
        if (close) {
            host.callActivityOnDestroy(login);
        }
        // Waits on the UserData flag and not on the screen, which may already be destroyed. The
        // label names what is awaited.
        idleUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserData.getInstance().isLogged();
            }
        });
    }

    /**
     * Types over whatever the previous attempt left in the fields and returns the text of the
     * dialog the tap produced.
     */
    private static String attemptSignIn(LoginActivity login, String email, String password) throws Exception {
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, password);
        tap(login, R.id.button_signIn);
        return awaitDialog();
    }

    private static String attemptSignUp(LoginActivity login, String name, String email, String password) throws Exception {
        type(login, R.id.signup_editText_name, name);
        type(login, R.id.signup_editText_email, email);
        type(login, R.id.signup_editText_password, password);
        tap(login, R.id.button_signUp);
        return awaitDialog();
    }
}

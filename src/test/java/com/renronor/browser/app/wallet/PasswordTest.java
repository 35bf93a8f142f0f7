/*
 * Tests the password screen, reached from the profile. Each case fills the three fields and taps
 * update, then expects one of three outcomes. Success shows a toast and returns to
 * ProfileFragment. A local rule failure stays on the screen with an error text and exactly one
 * line turned red. A backend rejection shows an AlertDialog. Tests run in name order, so the test
 * that changes the harness's password runs after passwordRulesMarkTheFirstFailingLine, which still
 * needs that password. The first test uses a fresh Facebook member and so leaves that password
 * alone. Each success is proved by posting LinkAppToUser with the new password and expecting 200.
 */
package com.renronor.browser.app.wallet;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.club.PasswordFragment;
import com.renronor.browser.app.fragments.club.ProfileFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * C14: a member with no password sets one, a member with one changes it; the rules on length
 * and match, and the backend's error. The member's change runs last: it changes the password
 * the other tests sign in with.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PasswordTest {

    /**
     * Shared by all tests, started once before them and stopped once after them.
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

    /**
     * The menu's title row opens the profile, and the profile's button opens the password screen.
     */
    static PasswordFragment openPassword(ClubSteps club) throws Exception {
        club.openFromMenu(R.id.title, ProfileFragment.class);
        club.tap(R.id.button_change_password);
        return club.screen(PasswordFragment.class);
    }

    /**
     * All three fields are set before the tap, even the old-password field while it is hidden,
     * because update reads them when tapped.
     */
    static void fill(ClubSteps club, String old, String password, String confirm) {
        ((EditText) club.view(R.id.editText_old_password)).setText(old);
        ((EditText) club.view(R.id.editText_new_password)).setText(password);
        ((EditText) club.view(R.id.editText_confirm_new_password)).setText(confirm);
        club.tap(R.id.button_update);
    }

    /** The message of the error dialog that the update led to, once it shows; it is closed. */
    static String awaitDialog(ClubSteps club) throws Exception {
        // Only a showing AlertDialog counts, so another kind of dialog is not taken for the error.
        club.waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that a later wait cannot match this same dialog while it is still showing.
        dialog.dismiss();
        return message;
    }

    /**
     * Success leaves the password screen for the profile, and the latest toast carries the success
     * string.
     */
    static void updated(ClubSteps club) throws Exception {
        club.screen(ProfileFragment.class);
        assertEquals(club.main.getString(R.string.success_change_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberWithoutAPasswordSetsOne() throws Exception {
        ClubSteps club = ClubSteps.signedInWithFacebook();
        // A member created through Facebook starts without a password, so the screen hides the
        // old-password field and its line.
        assertFalse(ClubSteps.member().get("HasPassword").getAsBoolean());
        openPassword(club);
        assertFalse(club.shown(R.id.editText_old_password));
        assertFalse(club.shown(R.id.old_password_line));

        // With no old password, an empty old field passes and the new password is set.
        fill(club, "", "sunny2024", "sunny2024");
        updated(club);
        assertTrue(ClubSteps.member().get("HasPassword").getAsBoolean());

        // The screen chooses whether to show the old field from the stored profile, so the test
        // waits for that profile to record the password before reopening.
        club.waitFor("the stored profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserData.getInstance().getCurrentUser().isUserHasPassword();
            }
        });
        // The password screen is reopened from the profile that the success left on top.
        club.tap(R.id.button_change_password);
        club.screen(PasswordFragment.class);
        assertTrue(club.shown(R.id.editText_old_password));
        fill(club, "sunny2024", "rainy2025", "rainy2025");
        updated(club);
        // Linking the app with the member's email and the newest password succeeds, so the backend
        // holds that password.
        assertEquals(200, ClubSteps.post("/api/v1/LinkAppToUser", "{\"Email\":\""
                + ClubSteps.member().get("Email").getAsString() + "\",\"Password\":\"rainy2025\"}"));
    }

    @Test
    public void passwordRulesMarkTheFirstFailingLine() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        openPassword(club);
        assertTrue(club.shown(R.id.editText_old_password));
        // Rules run in order, and each check is reached only once the earlier fields pass: here
        // the old field is empty.
        fill(club, "", "sunny2024", "sunny2024");
        assertRule(club, R.string.error_old_password_empty, R.id.old_password_line);
        // A four-letter old password is too short.
        fill(club, "blue", "sunny2024", "sunny2024");
        assertRule(club, R.string.error_wrong_password_size, R.id.old_password_line);
        // A size error on the old password clears that field.
        assertEquals("", club.text(R.id.editText_old_password));
        // Three letters are too short for the new password.
        fill(club, ClubSteps.PASSWORD, "sun", "sun");
        assertRule(club, R.string.error_wrong_password_size, R.id.new_password_line);
        // Twenty-one letters are too long, so the accepted length lies above three and below
        // twenty-one; the nine-letter password passes.
        fill(club, ClubSteps.PASSWORD, "abcdefghijklmnopqrstu", "abcdefghijklmnopqrstu");
        assertRule(club, R.string.error_wrong_password_size, R.id.new_password_line);
        // Both lengths pass but the confirmation differs, so the confirm line turns red.
        fill(club, ClubSteps.PASSWORD, "sunny2024", "sunny2025");
        assertRule(club, R.string.error_passwords_dont_match, R.id.confirm_password_line);
        assertEquals("", club.text(R.id.editText_new_password));
        // A new password equal to the old one is refused on the confirm line.
        fill(club, ClubSteps.PASSWORD, ClubSteps.PASSWORD, ClubSteps.PASSWORD);
        assertRule(club, R.string.error_old_new_passwords_equal, R.id.confirm_password_line);
    }

    static void assertRule(ClubSteps club, int message, int redLine) throws Exception {
        // Twenty frames, 16 ms each, move the clock 320 ms so the error and its line colour can
        // appear.
        club.frames(20);
        assertEquals(club.main.getString(message), club.text(R.id.tv_error));
        int red = ContextCompat.getColor(club.main, R.color.red);
        for (int line : new int[]{R.id.old_password_line, R.id.new_password_line, R.id.confirm_password_line}) {
            // For each of the three lines the background is red exactly when it is the expected
            // line; the backgrounds are read as ColorDrawable.
            assertEquals(line == redLine, ((ColorDrawable) club.view(line).getBackground()).getColor() == red);
        }
        // A rule failure never leaves the password screen.
        assertTrue(club.top() instanceof PasswordFragment);
    }

    @Test
    public void theMemberChangesThePasswordWithTheOldOne() throws Exception {
        ClubSteps club = ClubSteps.signedIn();
        openPassword(club);
        // A wrong old password of valid length passes the local rules, and the backend's message
        // comes back in a dialog.
        fill(club, "wrong-one", "sunny2024", "sunny2024");
        assertEquals("Incorrect password.", awaitDialog(club));
        // The backend's rejection also clears the old-password field.
        assertEquals("", club.text(R.id.editText_old_password));
        assertTrue(club.top() instanceof PasswordFragment);

        fill(club, ClubSteps.PASSWORD, "sunny2024", "sunny2024");
        updated(club);
        // Linking with the harness's email and the new password succeeds, so the change reached
        // the backend.
        assertEquals(200, ClubSteps.post("/api/v1/LinkAppToUser",
                "{\"Email\":\"" + ClubSteps.MEMBER + "\",\"Password\":\"sunny2024\"}"));
    }
}

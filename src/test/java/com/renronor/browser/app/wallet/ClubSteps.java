package com.renronor.browser.app.wallet;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;

import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.*;

/** A member's steps through the club drawer of the current tab. */
final class ClubSteps {

    static final String EMAIL = "sam.taylor@example.com";
    static final String PASSWORD = "blue1878";

    private ClubSteps() {
    }

    static BrowserFragment browser(MainActivity main) {
        return main.getCurrentBrowserFragment();
    }

    static Fragment top(MainActivity main) {
        return browser(main).getChildFragmentManager().findFragmentById(R.id.lay_club);
    }

    static void click(MainActivity main, int id) {
        browser(main).getView().findViewById(id).performClick();
        idle();
    }

    /** Opens the drawer and its menu with the ham-arrow. */
    static void openMenu(final MainActivity main) throws Exception {
        click(main, R.id.button_club);
        if (!(top(main) instanceof MenuFragment)) {
            click(main, R.id.button_ham_arrow);
        }
        waitFor(main, MenuFragment.class);
    }

    /** Opens a menu row and waits for its screen. */
    static <T extends Fragment> T openFromMenu(MainActivity main, int row, Class<T> screen) throws Exception {
        openMenu(main);
        top(main).getView().findViewById(row).performClick();
        return waitFor(main, screen);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitFor(final MainActivity main, final Class<T> screen) throws Exception {
        idleUntil(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment top = top(main);
                return screen.isInstance(top) && top.isResumed();
            }
        });
        return (T) top(main);
    }

    /** Signs in as a member does: the wallet row asks for a login, the login leads back to the browser. */
    static void signIn(MainActivity main) throws Exception {
        openMenu(main);
        top(main).getView().findViewById(R.id.wallet).performClick();
        final LoginActivity login = start(nextStarted(LoginActivity.class));
        login.findViewById(R.id.already_a_member_clickable).performClick();
        idleUntil("the sign-in form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.button_signIn) != null;
            }
        });
        ((EditText) login.findViewById(R.id.editText_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.editText_password)).setText(PASSWORD);
        login.findViewById(R.id.button_signIn).performClick();
        idleUntil("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        nextStarted(MainActivity.class);
        org.junit.Assert.assertTrue(UserData.getInstance().isLogged());
    }
}

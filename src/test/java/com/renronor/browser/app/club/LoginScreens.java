package com.renronor.browser.app.club;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.*;

/** Steps shared by the sign-in tests: the first run up to the login screen, typing, dialogs. */
final class LoginScreens {

    private LoginScreens() {
    }

    /** A first run from the launcher through the guide's last page to the login screen. */
    static LoginActivity firstRunToLogin() throws Exception {
        launch();
        LoginActivity login = start(nextStarted(LoginActivity.class));
        ViewPager guide = (ViewPager) login.findViewById(R.id.viewPager);
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        idle();
        login.findViewById(R.id.button_letMeBrowse).performClick();
        idle();
        return login;
    }

    /** Signs in from the login screen with e-mail and password, and returns the browser it leads to. */
    static MainActivity signIn(final LoginActivity login, String email, String password) throws Exception {
        tap(login, R.id.already_a_member_clickable);
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, password);
        tap(login, R.id.button_signIn);
        idleUntil("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        final MainActivity main = start(nextStarted(MainActivity.class));
        idleUntil("the current tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getCurrentBrowserFragment() != null && main.getCurrentBrowserFragment().isResumed();
            }
        });
        return main;
    }

    /** Taps a view and lets its 200 ms delay pass. */
    static void tap(LoginActivity login, int id) {
        login.findViewById(id).performClick();
        idle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void type(LoginActivity login, int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /** The message of the dialog showing last, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}

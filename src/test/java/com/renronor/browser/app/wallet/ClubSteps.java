package com.renronor.browser.app.wallet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.MenuFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A member in the club drawer of the browser's current tab. Robolectric renders nothing, so each
 * frame advances the clock 16 ms and draws the window: that moves the drawer and the animations.
 */
final class ClubSteps {

    static final String EMAIL = "sam.taylor@example.com";
    static final String PASSWORD = "blue1878";

    final MainActivity main;
    final BrowserFragment browser;
    private final Canvas canvas;

    private ClubSteps(MainActivity main) {
        this.main = main;
        browser = main.getCurrentBrowserFragment();
        View root = main.getWindow().getDecorView();
        canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    }

    /** Launches the browser and signs in as the member. */
    static ClubSteps signedIn() throws Exception {
        ClubSteps club = new ClubSteps(launchBrowser());
        club.signIn();
        return club;
    }

    void frames(int count) {
        View root = main.getWindow().getDecorView();
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Runs frames, letting the backend answer in real time, until the condition holds. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            frames(3);
            Thread.sleep(15);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    Fragment top() {
        return browser.getChildFragmentManager().findFragmentById(R.id.lay_club);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    boolean shown(int id) {
        View v = top() == null || top().getView() == null ? null : view(id);
        return v != null && v.isShown();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(View v) {
        assertTrue("not on screen: " + v, v.isShown());
        v.performClick();
        frames(2);
    }

    void tap(int id) {
        tap(view(id));
    }

    /** The drawer's back arrow. */
    void back() {
        tap(browser.getView().findViewById(R.id.button_ham_arrow));
    }

    /** Waits until the screen is the club's top one and resumed. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T screen(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(top()) && top().isResumed() && top().getView().isShown();
            }
        });
        return (T) top();
    }

    /** Opens the drawer and, with the ham-arrow, its menu. */
    void openMenu() throws Exception {
        if (!browser.isDrawerOpened()) {
            tap(browser.getView().findViewById(R.id.button_club));
            waitFor("the drawer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return browser.isDrawerOpened();
                }
            });
        }
        if (!(top() instanceof MenuFragment)) {
            back();
        }
        screen(MenuFragment.class);
    }

    <T extends Fragment> T openFromMenu(int row, Class<T> type) throws Exception {
        openMenu();
        tap(row);
        return screen(type);
    }

    /** The wallet row asks a signed-out user to sign in; the login leads back to the browser. */
    private void signIn() throws Exception {
        openMenu();
        tap(R.id.wallet);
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
        assertTrue(UserData.getInstance().isLogged());
    }
}

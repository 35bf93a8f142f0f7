/*
 * Holds the steps that the sign-in tests share. signIn taps, types and then calls browserAfter,
 * which waits for the login screen to finish before starting and waiting on the browser. tap
 * advances the main looper so delayed clicks land, and the dialog helpers read the latest shown
 * alert. openClub draws the window frame by frame until the drawer reports open. webSignInPage
 * fetches the backend's page with the WebView's cookies for the server.
 */
package com.renronor.browser.app.club;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.renronor.browser.app.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the sign-in tests: the first run up to the login screen, typing, dialogs. */
final class LoginScreens {

    /**
     * E-mail and password that the sign-in tests type on the login screen.
     */
    static final String MEMBER = "sam.taylor@example.com";
    static final String PASSWORD = "blue1878";

    private LoginScreens() {
    }

    /** Signs in on the login screen with e-mail and password; returns the browser it leads to. */
    static MainActivity signIn(final LoginActivity login, String email, String password) throws Exception {
        // The member link brings up the e-mail fields before typing; each tap also runs the looper
        // past its delay.
        tap(login, R.id.already_a_member_clickable);
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_password, password);
        tap(login, R.id.button_signIn);
        return browserAfter(login);
    }

    /** Waits for the login screen to close, then starts the browser it asked for. */
    static MainActivity browserAfter(final LoginActivity login) throws Exception {
        idleUntil("the login screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        final MainActivity main = start(nextStarted(MainActivity.class));
        // The browser counts as ready only when its current browser fragment exists and has
        // resumed.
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
        // Advancing 300 ms covers the delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void type(LoginActivity login, int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /** The message of the app's message dialog showing, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; any other or dismissed dialog gives null.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog, returns its message and closes it. */
    static String awaitDialog() throws Exception {
        idleUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage() != null;
            }
        });
        String message = dialogMessage();
        // Dismisses the latest dialog and idles so the screen behind it can go on.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return message;
    }

    /**
     * Opens the club drawer with its button. Robolectric draws nothing, so the test plays the
     * display, drawing the window each 16 ms frame until the drawer is open.
     */
    static void openClub(MainActivity main) throws Exception {
        final View window = main.getWindow().getDecorView();
        // The bitmap matches the decor view's size. A window not yet laid out would have zero
        // width, and createBitmap would throw.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        final BrowserFragment browser = main.getCurrentBrowserFragment();
        browser.getView().findViewById(R.id.button_club).performClick();
        idleUntil("the club drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances five 16 ms frames, 80 ms in all, drawing after each one so
                // the drawer's animation moves forward.
                for (int i = 0; i < 5; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    window.draw(canvas);
                }
                return browser.isDrawerOpened();
            }
        });
    }

    /** The backend's web sign-in page, fetched with the WebView's cookies for the backend. */
    static String webSignInPage() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(WebLogic.URL_SERVER + "/Auth/").openConnection();
        // The cookie string is null when the cookie store has none for the server, and the request
        // then goes without a Cookie header.
        String cookies = CookieManager.getInstance().getCookie(WebLogic.URL_SERVER);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        // The \A delimiter makes next() return the whole body; both the stream and the scanner
        // close when the method returns.
        try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return all.useDelimiter("\\A").next();
        }
    }
}

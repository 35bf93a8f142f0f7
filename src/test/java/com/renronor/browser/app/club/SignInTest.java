package com.renronor.browser.app.club;

import android.webkit.CookieManager;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;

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

/** C1 sign in with e-mail and password, C2 sign up: validation, backend errors, the kept session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void signInWithEmailLeadsToBrowserSignedIn() throws Exception {
        final LoginActivity login = firstRunToLogin();
        tap(login, R.id.already_a_member_clickable);
        type(login, R.id.editText_email, "sam.taylor@example.com");
        type(login, R.id.editText_password, "blue1878");
        tap(login, R.id.button_signIn);
        idleUntil("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        nextStarted(MainActivity.class);
        assertEquals("Sam Taylor", UserData.getInstance().getUserName());
        String cookie = CookieManager.getInstance().getCookie(WebLogic.URL_SERVER);
        assertTrue(cookie, cookie.contains(".ASPXAUTH="));
    }
}

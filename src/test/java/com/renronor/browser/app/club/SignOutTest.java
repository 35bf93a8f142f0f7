package com.renronor.browser.app.club;

import android.view.View;
import android.webkit.CookieManager;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.BrowserFragment;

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

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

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
    public void signOutFromProfile() throws Exception {
        MainActivity main = signIn(firstRunToLogin(), "sam.taylor@example.com", "blue1878");
        final BrowserFragment browser = main.getCurrentBrowserFragment();
        View root = browser.getView();
        root.findViewById(R.id.button_club).performClick();
        final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888));
        final View top = main.getWindow().getDecorView();
        idleUntil("drawer", new Callable<Boolean>() { public Boolean call() { top.draw(canvas); return browser.isDrawerOpened(); } });
        root.findViewById(R.id.button_ham_arrow).performClick();
        idle();
        root.findViewById(R.id.title).performClick();
        idle();
        System.out.println("TOP " + browser.getChildFragmentManager().findFragmentById(R.id.lay_club));
        root.findViewById(R.id.button_sign_out).performClick();
        idle();
        nextStarted(LoginActivity.class);
        System.out.println("logged " + UserData.getInstance().isLogged() + " cookie " + CookieManager.getInstance().getCookie(WebLogic.URL_SERVER) + " finishing " + main.isFinishing());
    }

    @Test
    public void rejectedToken() throws Exception {
        MainActivity main = signIn(firstRunToLogin(), "sam.taylor@example.com", "blue1878");
        backend.stop();
        backend = startBackend();
        final BrowserFragment browser = main.getCurrentBrowserFragment();
        View root = browser.getView();
        root.findViewById(R.id.button_club).performClick();
        final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888));
        final View top = main.getWindow().getDecorView();
        idleUntil("drawer", new Callable<Boolean>() { public Boolean call() { top.draw(canvas); return browser.isDrawerOpened(); } });
        idleUntil("logout", new Callable<Boolean>() { public Boolean call() { return !UserData.getInstance().isLogged(); } });
        LoginActivity login = start(nextStarted(LoginActivity.class));
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        final LoginActivity l = login;
        tap(login, R.id.already_a_member_clickable);
        type(login, R.id.editText_email, "sam.taylor@example.com");
        type(login, R.id.editText_password, "blue1878");
        tap(login, R.id.button_signIn);
        idleUntil("again", new Callable<Boolean>() { public Boolean call() { return l.isFinishing() || dialogMessage() != null; } });
        System.out.println("DIALOG " + dialogMessage() + " logged " + UserData.getInstance().isLogged());
        System.out.println("started " + org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity());
    }
}

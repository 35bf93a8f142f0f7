package com.renronor.browser.app.dashboard;

import android.content.Intent;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.fragments.club.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C6 the club menu. */
@RunWith(RobolectricTestRunner.class)
public class ClubMenuTest {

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
    public void explore() throws Exception {
        Club club = Club.open();
        club.signIn(Club.MEMBER, Club.PASSWORD);
        int[] rows = {R.id.wallet, R.id.title, R.id.eitc, R.id.retailers, R.id.news, R.id.faq};
        for (int row : rows) {
            club.tap(club.browser.getView().findViewById(R.id.button_ham_arrow));
            club.frames(30);
            System.out.println("TOP " + club.top() + " title " + ((android.widget.TextView) club.browser.getView().findViewById(R.id.club_title)).getText());
            club.tap(row);
            club.frames(60);
            Thread.sleep(300);
            club.frames(60);
            System.out.println("TOP " + club.top() + " title " + ((android.widget.TextView) club.browser.getView().findViewById(R.id.club_title)).getText());
            club.tap(club.browser.getView().findViewById(R.id.button_ham_arrow));
            club.frames(30);
            System.out.println("BACK TOP " + club.top());
            club.tap(club.browser.getView().findViewById(R.id.button_ham_arrow));
            club.frames(30);
            System.out.println("BACK2 TOP " + club.top() + " open " + club.browser.isDrawerOpened());
        }
        club.tap(club.browser.getView().findViewById(R.id.button_ham_arrow));
        club.frames(30);
        club.tap(R.id.contact_us);
        Intent i = shadowOf(app()).getNextStartedActivity();
        System.out.println("CONTACT " + i + " " + i.getExtras());
        club.frames(30);
        club.tap(R.id.share);
        i = shadowOf(app()).getNextStartedActivity();
        System.out.println("SHARE " + i + " " + i.getExtras());
    }
}

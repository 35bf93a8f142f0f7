/*
 * Test helpers that push a broadcast through the manifest's receiver and then run, on the test
 * thread, the IntentService that receiver started. They also give loopback replies time to arrive
 * and their posted work time to run.
 */
package com.renronor.browser.app.core;

import android.app.IntentService;
import android.content.Intent;

import com.renronor.browser.app.service.InstallReferrerService;

import org.robolectric.Robolectric;

import static com.renronor.browser.app.AppHarness.app;
import static com.renronor.browser.app.AppHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Delivers a broadcast as Android does: to the manifest's receiver, then runs the service that receiver started. */
final class Deliver {

    private Deliver() {
    }

    /** Returns the intent that started the service. */
    static Intent broadcastToService(Intent broadcast, Class<? extends IntentService> service) {
        // setPackage limits delivery to this app's receivers, and idle runs the receiver so it can
        // start the service.
        app().sendBroadcast(broadcast.setPackage(app().getPackageName()));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // Fails when no service or a different service was started. The null check keeps that
        // failure an assertion and not a NullPointerException.
        assertEquals(service.getName(), started == null ? null : started.getComponent().getClassName());
        // handleIntent runs the service's work on the calling thread, so it is done when this
        // returns.
        Robolectric.buildIntentService(service, started).create().handleIntent();
        return started;
    }

    /** Lets the replies in flight on loopback arrive and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        // Ten rounds of 50 ms, about half a second in all, alternating a sleep for the network
        // threads with idle for the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static Intent installReferrer(String referrer) {
        return broadcastToService(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer),
                InstallReferrerService.class);
    }
}

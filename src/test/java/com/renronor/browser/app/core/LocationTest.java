/*
 * Checks that the launcher starts LocationService, and that the service stores the device's last
 * GPS fix in App and then stops itself. Before launching, the test installs package entries for
 * the Play services client to find, grants fine location permission and sets a last known GPS
 * location. It then builds the started service, runs its start command and waits for App's stored
 * latitude to fill.
 */
package com.renronor.browser.app.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.service.LocationService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S6: the launcher starts LocationService, which stores the device's last fix through App. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    /** Google Play services' device app, as GoogleApiClient checks for it: its packages, signed with Google's key. */
    private static void installPlayServices() throws Exception {
        // Takes the first element of the static array zzafK and reads its bytes through the
        // private getBytes, so both package entries below carry that one signature.
        Object[] keys = (Object[]) org.robolectric.util.ReflectionHelpers.getStaticField(
                Class.forName("com.google.android.gms.common.zzd$zzd"), "zzafK");
        Method getBytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        getBytes.setAccessible(true);
        Signature google = new Signature((byte[]) getBytes.invoke(keys[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 8487000;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            // Each name is installed as an enabled package with the same version code and
            // signature.
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void launcherStartsTheLocationServiceThatStoresTheLastFix() throws Exception {
        installPlayServices();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4388);
        fix.setLongitude(-2.9664);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        launch();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // Latitude stays empty until the service stores the fix, so its filling marks the end of
        // the work.
        idleUntil("the stored location", () -> !App.getInstance().getUserLocation().getLat().isEmpty());
        // The coordinates come back as strings that equal the fix's doubles as Java prints them.
        assertEquals("53.4388", App.getInstance().getUserLocation().getLat());
        assertEquals("-2.9664", App.getInstance().getUserLocation().getLon());
        // The service stops itself once the fix is stored, with no stopService call from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

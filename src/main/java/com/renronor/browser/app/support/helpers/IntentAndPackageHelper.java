/*
 * Static helpers around the PackageManager: a package presence check that the Play Store check
 * builds on, two forms of store link for a package name, and a chooser step that toggles
 * FakeDefaultAppResetActivity's enabled state around a VIEW intent.
 */
package com.renronor.browser.app.support.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renronor.browser.app.FakeDefaultAppResetActivity;

/**
 * Installed-package checks, Play Store links and the default browser chooser.
 */
public class IntentAndPackageHelper {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    public static boolean isPackageExisted(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // flags of 0 ask for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayApplicationExists(Context context) {
        return isPackageExisted(context, GOOGLE_PLAY_PACKAGE);
    }

    public static Uri buildPlayMarketAppUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    public static String buildHttpAppUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Opens url so that the system asks which app should handle it. Enabling the fake handler
     * for a moment clears the default already chosen, so the chooser shows with "Always"; the
     * result comes back to activity under requestCode.
     */
    public static void showDefaultAppChooser(Activity activity, String url, int requestCode) {
        PackageManager pm = activity.getPackageManager();
        ComponentName fake = new ComponentName(activity, FakeDefaultAppResetActivity.class);
        // DONT_KILL_APP keeps the app's process running while its own component state changes.
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
        // DEFAULT returns the component to its manifest state; this runs right after the intent is
        // sent, not after the user chooses.
        pm.setComponentEnabledSetting(fake, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }
}

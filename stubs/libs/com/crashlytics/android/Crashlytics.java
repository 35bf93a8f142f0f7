// Stand-in for com.crashlytics.android.Crashlytics (Fabric, not served): log lines go to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String msg) {
        // Only printed to logcat here; the real Crashlytics keeps the line for the next crash
        // report.
        Log.d("Crashlytics", msg);
    }
}

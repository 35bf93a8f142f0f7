package com.renronor.browser.app;

/**
 * Build constants in the form the Android Gradle plugin generates them; this build has no plugin,
 * so they are kept here. WebLogic picks the live server only for "release" and "alpha".
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.renronor.browser.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}

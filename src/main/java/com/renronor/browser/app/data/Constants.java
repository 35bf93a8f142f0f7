/*
 * Shared string keys for intent extras, such as the tab passed back from the tab list, plus a
 * Google start URL for each of the HTTP and HTTPS schemes. The first three keys are not final and
 * can be reassigned at runtime.
 */
package com.renronor.browser.app.data;

public class Constants {
    public static String IS_EDITING = "is_editing";
    public static String BOOKMARK = "bookmark";
    public static String TAB = "tab";
    public static final String STUB = "stub";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String GOOGLE_HTTP_URL = "http://www.google.co.uk/";
    public static final String GOOGLE_HTTPS_URL = "https://www.google.co.uk/";
}

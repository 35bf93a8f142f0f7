/*
 * Names the local database and its ten tables as shared constants, so the same spelling of each
 * name is used wherever the database is accessed.
 */
package com.renronor.browser.app.models;

/**
 * The local database name and the names of its tables
 */
public class DbModel {

    public static final String DB_NAME = "browserDatabase";

    public static final String BOOKMARKS = "bookmarks";
    public static final String HISTORY = "history";
    public static final String TABS = "tabs";
    public static final String GEO_URLS = "geoUrls";
    public static final String ARCHIVE = "archive";
    public static final String PICKED_URLS =  "pickedUrls";
    public static final String PURCHASE_PENDING = "purchasePending";
    public static final String PURCHASE_CONFIRMED = "purchaseConfirmed";
    public static final String REDEMPTION_CODES = "redemptionCodes";
    public static final String PARTNERS = "partners";

}

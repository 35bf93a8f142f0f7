/*
 * Holds string keys that name navigation screens, and turns a key into its title text.
 * getTitleText compares the key case-insensitively against each constant in turn and returns the
 * text for the first match. List screens and their item screens share a title.
 */
package com.renronor.browser.app.support;

import android.content.Context;

import com.renronor.browser.app.R;

public class ConstantsNav {
    public static final String RETAILERS = "Retailers";
    public static final String NEWS = "News";
    public static final String NEWS_ITEM = "NewsItem";
    public static final String RETAILERS_ITEM = "RetailersItem";
    public static final String MENU = "Menu";
    public static final String DASHBOARD = "Dashboard";
    public static final String CHARITIES = "Charities";
    public static final String FAQ = "FAQ";
    /**
     * This key contains spaces and an ampersand; callers must pass it exactly, apart from letter
     * case.
     */
    public static final String TERMS_AND_CONDITIONS = "Terms & Conditions";
    public static final String PROFILE = "Profile";
    public static final String WALLET = "Wallet";
    public static final String WALLET_TRANSACTIONS = "Wallet Transactions";
    public static final String PASSWORD = "Password";

    /**
     * "news" and "NewsItem" both yield R.string.title_news. An unknown key returns the empty
     * string, and a null key throws NullPointerException at the first equalsIgnoreCase.
     */
    public static String getTitleText(Context context, String inFragment) {
        String titleText = "";
        if (inFragment.equalsIgnoreCase(RETAILERS)) {
            titleText = context.getString(R.string.title_retailers);
        } else if (inFragment.equalsIgnoreCase(NEWS)) {
            titleText = context.getString(R.string.title_news);
        } else if (inFragment.equalsIgnoreCase(RETAILERS_ITEM)) {
            titleText = context.getString(R.string.title_retailers);
        } else if (inFragment.equalsIgnoreCase(NEWS_ITEM)) {
            titleText = context.getString(R.string.title_news);
        } else if (inFragment.equalsIgnoreCase(MENU)) {
            // Menu gets an empty title, the same result as an unmatched key.
            titleText = "";
        } else if (inFragment.equalsIgnoreCase(DASHBOARD)) {
            // Dashboard returns the literal "Guest" instead of a string resource, so this title is
            // not localized.
            titleText = "Guest";
        } else if (inFragment.equalsIgnoreCase(CHARITIES)) {
            titleText = context.getString(R.string.title_charities);
        } else if (inFragment.equalsIgnoreCase(FAQ)) {
            titleText = context.getString(R.string.title_faq);
        } else if (inFragment.equalsIgnoreCase(TERMS_AND_CONDITIONS)) {
            titleText = context.getString(R.string.terms_and_conditions);
        } else if (inFragment.equalsIgnoreCase(PROFILE)) {
            titleText = context.getString(R.string.title_profile);
        } else if (inFragment.equalsIgnoreCase(WALLET)) {
            titleText = context.getString(R.string.title_wallet);
        } else if (inFragment.equalsIgnoreCase(WALLET_TRANSACTIONS)) {
            titleText = context.getString(R.string.title_wallet_history);
        } else if (inFragment.equalsIgnoreCase(PASSWORD)) {
            titleText = context.getString(R.string.password);
        }
        return titleText;
    }
}

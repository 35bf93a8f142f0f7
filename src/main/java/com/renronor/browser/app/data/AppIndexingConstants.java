/*
 * Builds the page title and the deep-link app URL for each indexable screen type from string
 * resources and the package name. getData puts the club name into a per-type title template. It
 * fills the shared URL template with the package name, the deep-link scheme and a per-type content
 * id, and returns both strings in a Data pair.
 */
package com.renronor.browser.app.data;

import android.content.Context;

import com.renronor.browser.app.R;

import org.jetbrains.annotations.NotNull;

public class AppIndexingConstants {
    public static final String APP_URL_TEMPLATE = "android-app://{bundleId}/{scheme}/{contentId}";

    // Page title templates
    public static final String TITLE_NEWS = "{clubName} News";
    public static final String TITLE_STORE = "{clubName} Direct";
    /**
     * Each title template holds one {clubName}; with club name C, this gives Official C Draw.
     */
    public static final String TITLE_DRAW = "Official {clubName} Draw";
    public static final String TITLE_WALLET = "{clubName} Browser Wallet";
    public static final String TITLE_PROFILE = "{clubName} Browser Profile";
    public static final String TITLE_FAQ = "{clubName} Browser's Frequently Asked Questions (FAQ)";
    public static final String TITLE_SETTINGS = "{clubName} Browser Settings";
    public static final String TITLE_REDEEM = "Redeem {clubName} Credit";

    /**
     * One constant per screen, and getData has a case for each, so every value yields a non-null
     * title and URL.
     */
    public enum Type {
        NEWS, STORE, WALLET, DRAW, PROFILE, FAQ, SETTINGS, REDEEM
    }

    @NotNull
    public static Data getData(Context context, Type type) {
        // These stay null only if no case matches; every constant has a case, and a null type
        // makes the switch throw NullPointerException first.
        String title = null;
        String appUrl = null;

        // Looked up once before the switch, since every case uses all three values.
        String clubName = context.getString(R.string.club_name);
        String bundleId = context.getPackageName();
        String scheme = context.getString(R.string.deep_link_scheme);

        switch (type) {
            case NEWS:
                String contentNews = context.getString(R.string.deep_link_news);

                title = TITLE_NEWS.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentNews);
                break;
            case STORE:
                String contentStore = context.getString(R.string.deep_link_store);

                title = TITLE_STORE.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentStore);
                break;
            case WALLET:
                String contentWallet = context.getString(R.string.deep_link_wallet);

                title = TITLE_WALLET.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentWallet);
                break;
            case DRAW:
                String contentDraw = context.getString(R.string.deep_link_draw);

                title = TITLE_DRAW.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentDraw);
                break;
            case PROFILE:
                String contentProfile = context.getString(R.string.deep_link_profile);

                title = TITLE_PROFILE.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentProfile);
                break;
            case FAQ:
                String contentFaq = context.getString(R.string.deep_link_faq);

                title = TITLE_FAQ.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentFaq);
                break;
            case SETTINGS:
                String contentSettings = context.getString(R.string.deep_link_settings);

                title = TITLE_SETTINGS.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentSettings);
                break;
            // Last case, so it needs no break.
            case REDEEM:
                String contentRedeem = context.getString(R.string.deep_link_redeem);

                title = TITLE_REDEEM.replace("{clubName}", clubName);
                appUrl = APP_URL_TEMPLATE.replace("{bundleId}", bundleId)
                        .replace("{scheme}", scheme)
                        .replace("{contentId}", contentRedeem);
        }

        Data data = new Data(title, appUrl);
        return data;
    }

    /**
     * Immutable pair of title and URL; the fields are set only in the constructor.
     */
    public static class Data {
        private String mTitle;
        private String mUrl;

        public Data(String title, String url) {
            mTitle = title;
            mUrl = url;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}

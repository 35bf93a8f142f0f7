/*
 * Persists one profile by serialising it with the shared WebLogic.GSON into a single string entry
 * of a private preferences file, and reads it back the same way. Nothing is cached: every read
 * parses the stored string afresh, every store replaces the earlier profile, and delete removes
 * only that one entry.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.ProfileModel;

/**
 * Keeps the signed-in user's profile as JSON in private preferences.
 */
public class SecurityHelper {

    private static final String PREFS_NAME = "secure_user_data";
    private static final String KEY_PROFILE = "profile";

    /**
     * Null when no profile is stored or it cannot be read.
     */
    public static ProfileModel retrieveUserData(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PROFILE, null);
        if (json == null) {
            return null;
        }
        try {
            // Malformed JSON yields null, the same as an absent entry, so callers need only a null
            // check.
            return WebLogic.GSON.fromJson(json, ProfileModel.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static void storeUserData(Context context, ProfileModel profile) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PROFILE, WebLogic.GSON.toJson(profile)).apply();
    }

    public static void deleteUserData(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PROFILE).apply();
    }
}

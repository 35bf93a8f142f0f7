/*
 * Keeps app settings and cached values in one private preferences file, "user_settings", opened
 * once when the class is first used, so the App instance must already exist by then. Typed get and
 * save wrappers sit over that file, and every write goes through an editor followed by apply().
 * Structured values are flattened to fit: the credits model becomes three floats, redeem amounts a
 * Gson JSON list, and tab order a flat JSON array. The install referrer is split into its utm
 * pairs, and only the known ones are stored.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renronor.browser.app.App;
import com.renronor.browser.app.models.CreditsModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Helper class for storing data in preference
 */
public class SharedPreferenceHelper {

    /**
     * The utm_* constants are both the referrer parameter names and the preference keys, so parsed
     * keys can be stored under their own names.
     */
    public static final String PREFERENCE_HAS_REBOUND_APP = "has_rebound_app";
    public static final String PREFERENCE_GA_CAMPAIGN_SENT = "ga_campaign_sent";
    public static final String PREFERENCE_GA_CAMPAIGN_TIME = "ga_campaign_time";
    public static final String PREFERENCE_GA_CAMPAIGN_MEDIUM = "utm_medium";
    public static final String PREFERENCE_GA_CAMPAIGN_TERM = "utm_term";
    public static final String PREFERENCE_GA_CAMPAIGN_SOURCE = "utm_source";
    public static final String PREFERENCE_GA_CAMPAIGN_CAMPAIGN = "utm_campaign";
    public static final String PREFERENCE_GA_CAMPAIGN_CONTENT = "utm_content";
    public static final String PREFERENCE_TAB_ORDER = "tab_order";

    private static final String PREFERENCE_REDEEM_AMOINTS = "redeemAmounts";
    private static final String PREFERENCE_CACHE_CONFIRMED = "cacheConfirmed";
    private static final String PREFERENCE_CACHE_PENDING = "cachePending";
    private static final String PREFERENCE_CACHE_DONATED = "cacheDonated";

    private static final String PREFERENCE_USERID = "userId";
    private static final String PREFERENCE_TOKEN = "token";

    /**
     * Set in the static initializer; a null App instance here would fail class initialization.
     */
    private static SharedPreferences prefs = App.getInstance().getSharedPreferences("user_settings", Context.MODE_PRIVATE);


    /**
     * All three floats go through one editor, so they are applied together rather than as three
     * separate writes.
     */
    static  void  cacheCreditsModel(CreditsModel creditsModel){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREFERENCE_CACHE_PENDING, creditsModel.getCreditsPending());
        editor.putFloat(PREFERENCE_CACHE_DONATED, creditsModel.getFoundationDonations());
        editor.putFloat(PREFERENCE_CACHE_CONFIRMED, creditsModel.getCreditsAvailable());
        editor.apply();
    }
    /**
     * Each missing key falls back to 0f, so a model that was never cached comes back with all
     * three amounts at zero.
     */
    static CreditsModel retriveCreditsModel(){
        CreditsModel creditsModel =  new CreditsModel();
        creditsModel.setCreditsPending(prefs.getFloat(PREFERENCE_CACHE_PENDING, 0f));
        creditsModel.setCreditsAvailable(prefs.getFloat(PREFERENCE_CACHE_CONFIRMED, 0f));
        creditsModel.setFoundationDonations(prefs.getFloat(PREFERENCE_CACHE_DONATED, 0f));
        return  creditsModel;
    }

    /**
     * Gives null when the key is absent or the stored text is not valid JSON for a float list,
     * since the syntax error is swallowed.
     */
    static List<Float> retriveRedeemAmounts(){
        List<Float> redeemAmounts = null;
        if (prefs.contains(PREFERENCE_REDEEM_AMOINTS)){
            String json = getString(PREFERENCE_REDEEM_AMOINTS,null);
            try{
                Type type = new TypeToken<List<Float>>() {}.getType();
                redeemAmounts = new Gson().fromJson(json,type);
            }catch  (JsonSyntaxException exception){

            }

        }
        return  redeemAmounts;
    }

    static void cacheRedeemAmounts(List<Float> redeemAmounts){
        // A null list is ignored, and the previously cached amounts stay in place.
        if (redeemAmounts != null){
           String json = new Gson().toJson(redeemAmounts);
           saveString(PREFERENCE_REDEEM_AMOINTS,json);
        }

    }

    public static void storeTrackingId(String userId){
        saveString(PREFERENCE_USERID, userId);
    }

    public static String getStoredUserId(){
        // The empty-string default means a missing ID and a stored empty ID look the same to
        // callers.
        return getString(PREFERENCE_USERID,"");
    }

    public static void storeToken(String token){
        saveString(PREFERENCE_TOKEN, token);
    }

    public static String getStoredToken(){
        return getString(PREFERENCE_TOKEN,"");
    }

    public static void storeHasReboundApp(boolean hasReboundApp){
        saveBoolean(PREFERENCE_HAS_REBOUND_APP, hasReboundApp);
    }

    public static boolean hasReboundApp(){
        // Reads false when the flag was never stored.
        return getBoolean(PREFERENCE_HAS_REBOUND_APP);
    }

    public static String getString(String key, String defaultValue){
        return prefs.getString(key, defaultValue);
    }

    public static long getLong(String key){
        return prefs.getLong(key,0);
    }

    public static boolean getBoolean(String key){
        return prefs.getBoolean(key,false);
    }

    public static void saveString(String key, String value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveLong(String key, long value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void saveBoolean(String key, boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Expect referrer data in standard utm "key=value" format each part
    // separated by &
    public static void parseAndSaveInstallReferrer(String referrer){
        if(referrer == null || referrer.isEmpty()){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Pattern.quote makes "&" a literal separator; trailing empty pieces are dropped by split.
        final String[] pars = referrer.split(Pattern.quote("&"));
        for(final String par : pars){
            final int p = par.indexOf('=');
            // Skips pieces with no '=', an empty key or an empty value: "=x" has p=0, and
            // "utm_source=" has p=10 with length 11. Only the first '=' splits, so "a=b=c" gives
            // key "a" and value "b=c".
            if(p <= 0 || p >= par.length() - 1){
                continue;
            }
            final String key = par.substring(0, p);
            final String value = par.substring(p + 1);
            // Only the five utm keys are kept; any other parameter is ignored.
            if(PREFERENCE_GA_CAMPAIGN_MEDIUM.equals(key) ||
                    PREFERENCE_GA_CAMPAIGN_TERM.equals(key) ||
                    PREFERENCE_GA_CAMPAIGN_CONTENT.equals(key) ||
                    PREFERENCE_GA_CAMPAIGN_CAMPAIGN.equals(key) ||
                    PREFERENCE_GA_CAMPAIGN_SOURCE.equals(key)
                    ){
                Timber.e("GA campaign " + key + " => " + value);
                editor.putString(key, value);
            }
        }

        // One apply after the loop writes all accepted pairs together; if none matched, nothing
        // new is written.
        editor.apply();

    }

    // Tab order is stored as a flat JSON array of alternating key/value pairs
    public static Map<Long, Integer> getTabOrder() {
        JSONArray data;
        Map<Long, Integer> tabOrder = null;
        // Null when no tab order has been saved yet.
        String result = getString(PREFERENCE_TAB_ORDER, null);
        if(result != null){
            try {
                data = new JSONArray(result);
                tabOrder = new HashMap<>();
                // Integer division pairs elements two by two: [5,0,7,1] yields {5:0, 7:1}, and an
                // odd fifth element would be ignored.
                for(int i = 0; i < data.length() / 2; i++) {
                    Long key = data.getLong(i * 2);
                    Integer value = data.getInt(i * 2 + 1);
                    tabOrder.put(key, value);
                }
            } catch (JSONException e) {
                // One bad element discards the whole map, so callers get null rather than a
                // partial order.
                tabOrder = null;
            }
        }
        return tabOrder;
    }

    public static void saveTabOrder(Map<Long, Integer> tabOrder){
        // A null map leaves the previously saved order untouched.
        if (tabOrder!=null){
            JSONArray tabOrderData=  new JSONArray();

            // Pairs are written in the map's iteration order; reading back does not depend on it,
            // because each key stays next to its own value.
            for (Map.Entry<Long,Integer> entry : tabOrder.entrySet()) {
                tabOrderData.put(entry.getKey());
                tabOrderData.put(entry.getValue());
            }
            String json = tabOrderData.toString();
            saveString(PREFERENCE_TAB_ORDER,json);
        }
    }
}

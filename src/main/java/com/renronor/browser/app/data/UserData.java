/*
 * Keeps the signed-in user's profile, auth cookie, tracking id and credits in one process-wide
 * instance, and notifies LoginCallback listeners on login and logout. loadCurrentUserData restores
 * the profile through SecurityHelper and pushes the saved cookie into the WebView cookie store.
 * performLogin and performSignOut change the profile, the saved cookie and the cookie store, then
 * call every listener. performLogin saves whatever authCookie holds at that moment, so the cookie
 * is given through setAuthCookie before it.
 */
package com.renronor.browser.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.CreditsModel;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.events.OnProfileUpdated;
import com.renronor.browser.app.support.helpers.CacheController;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SecurityHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

public class UserData {
    private static final String AUTH_STRING = "authString";
    public static final String USER_SETTINGS = "user_settings";
    public static final String IS_FULL_SCREEN = "isFullScreen";
    public static boolean isFullScreen;
    private final List<LoginCallback> listeners = new ArrayList<>();
    private ProfileModel currentUser;
    private String authCookie;
    private String trackingId;
    private CreditsModel userCredits;

    private UserData() {
    }

    /**
     * A new listener is told the current state at once, so it needs no separate query; adding the
     * same listener again does nothing.
     */
    public void addListener(LoginCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (currentUser != null) {
                listener.onLogin();
            } else {
                listener.onLogout();
            }
        }
    }

    public void removeListener(LoginCallback listener) {
        listeners.remove(listener);
    }

    public ProfileModel getCurrentUser() {
        return currentUser;
    }

    public boolean isLogged() {
        return currentUser != null;
    }

    /**
     * The cookie is restored only when a stored profile exists; otherwise authCookie keeps its
     * previous value.
     */
    public void loadCurrentUserData() {
        currentUser = SecurityHelper.retrieveUserData(App.getInstance());
        if (currentUser != null) {
            authCookie = App.getInstance()
                    .getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE)
                    .getString(AUTH_STRING, "");
            CookieManager.getInstance().setCookie(WebLogic.URL_SERVER, authCookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Persists the profile and notifies through both EventManager and the app bus, but does not
     * call the LoginCallback listeners.
     */
    public void updateProfile(ProfileModel currentUser) {
        this.currentUser = currentUser;
        SecurityHelper.storeUserData(App.getInstance(), currentUser);
        EventManager.getInstance().sendProfileUpdatedEvent();
        App.getBus().post(new OnProfileUpdated());
    }

    /**
     * Listeners run last, so isLogged() is true for them and the cookie store already has the new
     * cookie.
     */
    public void performLogin(ProfileModel currentUser) {
        updateProfile(currentUser);
        SharedPreferences preferences = App.getInstance().
                getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(AUTH_STRING, authCookie);
        edit.apply();
        CookieManager.getInstance().setCookie(WebLogic.URL_SERVER, authCookie);
        CookieSyncManager.getInstance().sync();
        // Listeners are called in the order they were added.
        for (LoginCallback listener : listeners) {
            listener.onLogin();
        }
    }

    /**
     * Clears the in-memory profile, the stored profile, the auth cookie in the cookie store and
     * the saved cookie, in that order, then calls onLogout on each listener.
     */
    public void performSignOut() {
        currentUser = null;
        SecurityHelper.deleteUserData(App.getInstance());
        CookieSyncManager.createInstance(App.getInstance());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie(WebLogic.URL_SERVER);
        // Overwrites the auth cookie with an empty value so the WebView stops sending the session.
        cookieManager.setCookie(WebLogic.URL_SERVER, ".ASPXAUTH=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
        CookieSyncManager.getInstance().sync();
        authCookie = "";
        SharedPreferences preferences = App.getInstance().
                getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(AUTH_STRING);
        edit.apply();
        for (LoginCallback listener : listeners) {
            listener.onLogout();
        }
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
        SharedPreferenceHelper.storeTrackingId(trackingId);
    }

    public CreditsModel getUserCredits() {
        return userCredits;
    }

    /**
     * A null model is ignored and the previous credits are kept; a non-null model is cached before
     * it is kept.
     */
    public void setUserCredits(CreditsModel model) {
        if (model != null) {
            CacheController.getInstance().cacheCreditsModel(model);
            this.userCredits = model;
        }
    }

    /**
     * True only when a cookie named .ASPXAUTH has a value other than ".ASPXAUTH="; for example,
     * value "abc" gives true, and value ".ASPXAUTH=" or no such cookie gives false.
     */
    public boolean isLoggedInWeb() {
        boolean isLogged = false;
        List<BasicClientCookie> cookiesList = NetworkHelper.getCookies(WebLogic.URL_SERVER);
        for (BasicClientCookie cookie : cookiesList) {
            if (cookie.getName().equals(".ASPXAUTH")
                    && cookie.getValue() != null
                    && !cookie.getValue().equals(cookie.getName() + "=")) {
                isLogged = true;
                break;
            }
        }
        return isLogged;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    public void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public String getUserName() {
        return currentUser == null ? "" : currentUser.getName();
    }

    /**
     * Never null: gives "" when there is no user or when the user has no id.
     */
    public String getClientId() {
        return currentUser == null ? "" : currentUser.getUserId() == null ? "" : currentUser.getUserId();
    }

    /**
     * Boxed so that null can mean that no user is signed in.
     */
    public Boolean isMale() {
        return currentUser == null ? null : currentUser.isMale();
    }

    public Date getBirthday() {
        return currentUser == null ? null : currentUser.getBirthday();
    }


    public static UserData getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder creates the instance on the first getInstance call, and the language makes class
     * initialization thread-safe.
     */
    private static class SingletonHolder {
        static UserData instance = new UserData();
    }


    public interface LoginCallback {
        void onLogin();

        void onLogout();
    }

}

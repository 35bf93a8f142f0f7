/*
 * Each send method builds an Intent for one action string, adds extras where needed, and passes it
 * to sendBroadcast. Bookmark events carry the PageModel wrapped with Parceler under
 * BUNDLE_BOOKMARK, and the tab event carries the remaining count under
 * BUNDLE_COUNT_REMAINING_TABS. The profile, coins and web-login events have no extras. The single
 * instance holds no state, so the methods can be called in any order.
 */
package com.renronor.browser.app.data;

import android.content.Intent;

import com.renronor.browser.app.App;
import com.renronor.browser.app.models.PageModel;

import org.parceler.Parcels;

import timber.log.Timber;

/**
 * Sends app-wide broadcasts named by the action strings below, and receivers filter on those
 * strings and are registered as not exported.
 */
public class EventManager {
    public static final String ACTION_BOOKMARK_DELETED = "bookmarkDeleted";
    public static final String ACTION_BOOKMARK_UPDATED = "bookmarkUpdated";
    public static final String ACTION_BOOKMARK_ADDED = "bookmarkAdded";
    public static final String ACTION_PROFILE_UPDATED = "profileUpdated";
    public static final String ACTION_TAB_DELETED = "tabDeleted";
    public static final String ACTION_COINS_UPDATED = "coinsUpdated";
    public static final String ACTION_LOGGED_ON_WEB = "loggedOnWeb";

    /**
     * Extra keys that receivers use to read the payloads; the value under BUNDLE_BOOKMARK must be
     * read back with Parcels.unwrap.
     */
    public static final String BUNDLE_BOOKMARK = "bookmark";
    public static final String BUNDLE_COUNT_REMAINING_TABS = "tabsCount";

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call.
         */
        static EventManager instance = new EventManager();
    }

    public static EventManager getInstance() {
        return SingletonHolder.instance;
    }

    public void sendBookmarkDeletedEvent(PageModel bookmark) {
        Intent bookmarkDeletedIntent = new Intent(ACTION_BOOKMARK_DELETED);
        // Parcels.wrap turns the model into a Parcelable so it can travel in the Intent extras.
        bookmarkDeletedIntent.putExtra(BUNDLE_BOOKMARK, Parcels.wrap(bookmark));

        sendBroadcast(bookmarkDeletedIntent);
    }

    public void sendBookmarkAddedEvent(PageModel bookmark) {
        Intent bookmarkAddedIntent = new Intent(ACTION_BOOKMARK_ADDED);
        bookmarkAddedIntent.putExtra(BUNDLE_BOOKMARK, Parcels.wrap(bookmark));

        sendBroadcast(bookmarkAddedIntent);
    }

    public void sendBookmarkUpdatedEvent(PageModel bookmark) {
        Intent bookmarkUpdatedIntent = new Intent(ACTION_BOOKMARK_UPDATED);
        bookmarkUpdatedIntent.putExtra(BUNDLE_BOOKMARK, Parcels.wrap(bookmark));

        sendBroadcast(bookmarkUpdatedIntent);
    }

    public void sendProfileUpdatedEvent() {
        Intent profileUpdatedIntent = new Intent(ACTION_PROFILE_UPDATED);
        sendBroadcast(profileUpdatedIntent);
    }

    public void sendCoinsUpdated() {
        Intent coinsUpdatedEvent = new Intent(ACTION_COINS_UPDATED);
        sendBroadcast(coinsUpdatedEvent);
    }

    public void sendLoggedOnWebEvent() {
        Intent loggedOnWebIntent = new Intent(ACTION_LOGGED_ON_WEB);
        sendBroadcast(loggedOnWebIntent);
    }

    public void sendTabDeletedEvent(int countRemainingTabs) {
        Timber.d("onTabDeleted " + countRemainingTabs);

        Intent tabDeletedIntent = new Intent(ACTION_TAB_DELETED);
        // The count is whatever the caller passes; TabListActivity passes the adapter size after a
        // removal.
        tabDeletedIntent.putExtra(BUNDLE_COUNT_REMAINING_TABS, countRemainingTabs);

        sendBroadcast(tabDeletedIntent);
    }

    /**
     * Uses the application context, so callers need no Activity and the broadcast does not depend
     * on any screen being alive. The broadcast is limited to this app's package.
     */
    public static void sendBroadcast(Intent broadcastIntent) {
        // setPackage must run before sending; without it the Intent is implicit and can reach
        // matching receivers outside the app.
        broadcastIntent.setPackage(App.getInstance().getPackageName());
        App.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
    }
}

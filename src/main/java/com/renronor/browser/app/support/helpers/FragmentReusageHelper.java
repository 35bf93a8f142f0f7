/*
 * Tracks which fragment tag each browser tab uses and keeps tags freed by closed tabs so they can
 * be handed out again. generateTag makes fresh names tab0, tab1 and so on. addTab and deleteTab
 * maintain the tab-to-tag map, and deleteTab moves the removed tag into the pool that getUnusedTag
 * drains one at a time. Only instance creation is locked; the map, pool and counter are not
 * synchronized.
 */
package com.renronor.browser.app.support.helpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FragmentReusageHelper {

    private static final Object LOCK = new Object();
    private static FragmentReusageHelper instance = null;

    public static FragmentReusageHelper getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new FragmentReusageHelper();
                }
            }
        }
        return instance;
    }

    private Set<String> mUnusedTags = new HashSet<>();
    private HashMap<String, String> mTagToTabMapping = new HashMap<>();
    private int mLastTag = 0;

    private FragmentReusageHelper() {
    }

    public String getTagForTab(String tabId) {
        return mTagToTabMapping.get(tabId);
    }

    public void addTab(String tabId, String tag) {
        mTagToTabMapping.put(tabId, tag);
    }

    /**
     * The counter only grows, so within a process a fresh tag never repeats: the first call gives
     * tab0, the next tab1.
     */
    public String generateTag() {
        String tag = "tab" + mLastTag;
        mLastTag++;
        return tag;
    }

    public void deleteTab(String tabId) {
        // Deleting an unknown tab removes nothing, so nothing is added to the pool.
        String tag = mTagToTabMapping.remove(tabId);
        if (tag != null) {
            mUnusedTags.add(tag);
        }
    }

    public String getUnusedTag() {
        String tag;
        if (mUnusedTags.isEmpty()) {
            tag = null;
        } else {
            // HashSet order is unspecified, so which freed tag comes back is arbitrary; an empty
            // pool gives null.
            tag = mUnusedTags.iterator().next();
            mUnusedTags.remove(tag);
        }
        return tag;
    }
}

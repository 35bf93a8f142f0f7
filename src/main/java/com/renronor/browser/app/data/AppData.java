/*
 * Holds app-wide in-memory state (partners, picked URLs, open tabs and a tabs-loaded flag) in one
 * lazily created instance. Getters hand back the live collections, so callers such as the tab list
 * change shared state directly. Only addPickedDomain and updateTab also write to the database.
 */
package com.renronor.browser.app.data;

import com.renronor.browser.app.data.database.TabDb;
import com.renronor.browser.app.data.database.UrlDb;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.TabModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppData {
    private List<PartnerModel> partners = new ArrayList<>();
    private List<String> pickedUrls = new ArrayList<>();
    private Set<TabModel> tabs = new HashSet<>();
    /**
     * False until setTabsLoaded(true) is called.
     */
    private boolean isTabsLoaded;

    public void setTabsLoaded(boolean isTabsLoaded) {
        this.isTabsLoaded = isTabsLoaded;
    }

    private static class SingletonHolder {
        /**
         * Created when getInstance first loads the holder class; class initialization makes this
         * happen once.
         */
        public static final AppData instance = new AppData();
    }

    public static AppData getInstance() {
        return SingletonHolder.instance;
    }

    public List<PartnerModel> getPartners() {
        return partners;
    }

    public void setPartners(List<PartnerModel> partners) {
        this.partners = partners;
    }

    public List<String> getPickedUrls() {
        return pickedUrls;
    }

    public void addPickedDomain(String domain) {
        // Adds to memory and persists through UrlDb; because this is a List, a repeated domain is
        // appended again.
        pickedUrls.add(domain);

        UrlDb.getInstance().insertUrl(domain);
    }

    public void setPickedUrls(List<String> pickedUrls) {
        this.pickedUrls = pickedUrls;
    }

    public Set<TabModel> getTabs() {
        return tabs;
    }

    public void setTabs(HashSet<TabModel> tabs) {
        this.tabs = tabs;
    }

    public boolean isTabsLoaded() {
        return isTabsLoaded;
    }

    public void updateTab(TabModel tab) {
        // Only a tab already in the set is updated. HashSet.add leaves an equal element in place,
        // so the old entry is removed first to store the new object, and then the database row is
        // updated.
        if (tabs.contains(tab)) {
            tabs.remove(tab);
            tabs.add(tab);
            TabDb.getInstance().updateTab(tab);
        }
    }
}

/*
 * Builds and maintains a horizontal strip of tab views, one TextView per TabModel held by AppData,
 * ordered by a persisted map from tab id to position. Each view shows the tab title, a cached page
 * icon or a default icon on the left, and a close icon on the right. Broadcasts from
 * BrowserFragment refresh a single view's title and icon, and icons are decoded from files in the
 * cache directory on an AsyncTask into a shared cache before the views are refreshed on the UI
 * thread. A touch listener tells a tap on the close icon apart from a tap elsewhere; closing a tab
 * renumbers the order and switches tabs. init must run before addAllTabs or addTab, because it
 * sets the sizes, drawables and listeners they use.
 */
package com.renronor.browser.app.support.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.views.TabLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.parceler.Parcels;

public class TabWidgetHelper {

    private static final String TAG = "TabWidgetHelper";
    /**
     * Drawables are created once in init and shared by every tab view, so a bounds change here
     * affects all tabs at once.
     */
    private static Drawable inactive, active, webpageOther, incognitoPage, exitTab;
    private static int tabWidth;
    /**
     * These sizes and the ones below are pixel values that init derives from density-independent
     * sizes.
     */
    private static int leftPad, rightPad, tabHeight;
    private static int tenPad;
    private static int height;
    private static int width;
    private static int drawablePad;
    private static int tabPad;
    private static int currentScrollPosition;
    private static OnTabClickListener onTabClickListener;
    private static OnNewTabClickListener onNewTabClickListener;
    /**
     * Layout last filled by addAllTabs. updateTab and updateTabImages act only on it, so they do
     * nothing until addAllTabs has found a layout.
     */
    private static LinearLayout currentTabLayout;
    // The icon task fills it in the background while the UI thread reads it.
    private static Map<Long, Drawable> mIconCache = Collections.synchronizedMap(new HashMap<Long, Drawable>());
    /**
     * Maps tab id to its position in the strip. It is loaded in init, extended in addAllTabs,
     * shifted in removeTabFromOrdering and written back by saveTabOrder; a newly seen id gets the
     * map's current size as its position.
     */
    private static Map<Long, Integer> mTabOrder = new HashMap<>();
    /**
     * Bounds of the close drawable on the most recently added tab. The touch listener reads its
     * width for the close hit test, so it stays null until addTab has run once.
     */
    private static Rect bounds;

    private static TabComparator mTabComparator = new TabComparator();

    /**
     * Sorts tabs by their stored positions, so a tab with position 2 sorts before one with
     * position 5 (compare returns -1).
     */
    private static class TabComparator implements Comparator<TabModel> {
        @Override
        public int compare(TabModel lhs, TabModel rhs) {
            if (lhs == null || rhs == null || mTabOrder == null) {
                return 0;
            }
            Integer order1 = mTabOrder.get(lhs.getId());
            Integer order2 = mTabOrder.get(rhs.getId());
            // A tab without a stored position compares as equal to any other; addAllTabs gives
            // every tab a position before sorting, so this only happens for tabs it did not see.
            if (order1 == null || order2 == null) {
                return 0;
            } else {
                return order1 < order2 ? -1 : 1;
            }
        }
    }

    /**
     * Unwraps the TabModel from the "starting_page" extra and refreshes that tab's title and
     * cached icon without reloading the icon file.
     */
    private static BroadcastReceiver tabUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TabModel tab = Parcels.unwrap(intent.getParcelableExtra("starting_page"));
            updateTab(tab, false);

        }
    };

    /**
     * Same as the receiver above, but passes true so updateTab also starts reloading the icon file
     * for that tab.
     */
    private static BroadcastReceiver tabIconUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TabModel tab = Parcels.unwrap(intent.getParcelableExtra("starting_page"));
            updateTab(tab, true);

        }
    };

    /**
     * Converts dp sizes to pixels; adding 0.5 before the int cast rounds to the nearest pixel. At
     * density 2.0, tabWidth is 175 * 2 + 0.5 = 350.5, which truncates to 350.
     */
    public static void init(MainActivity activity) {
        inactive = activity.getResources().getDrawable(R.drawable.bg_inactive);
        active = activity.getResources().getDrawable(R.drawable.bg_press);
        final float scale = activity.getResources().getDisplayMetrics().density;
        tabWidth = (int) (175 * scale + 0.5f);
        leftPad = (int) (17 * scale + 0.5f);
        rightPad = (int) (15 * scale + 0.5f);
        tabHeight = (int) (42 * scale + 0.5f);
        tenPad = (int) (10 * scale + 0.5f);
        width = (int) (64 * scale + 0.5f);
        height = (int) (64 * scale + 0.5f);
        drawablePad = (int) (4 * scale + 0.5f);
        tabPad = (int) (14 * scale + 0.5f);

        webpageOther = activity.getResources().getDrawable(R.drawable.webpage);
        incognitoPage = activity.getResources().getDrawable(R.drawable.webpage_incognito);
        exitTab = activity.getResources().getDrawable(R.drawable.stop);
        // setCompoundDrawables draws a drawable within its bounds, so bounds are set here. Page
        // icons take half the tab height and the close icon two thirds; with tabHeight 84 these
        // are 42 and 56 px.
        webpageOther.setBounds(0, 0, tabHeight / 2, tabHeight / 2);
        incognitoPage.setBounds(0, 0, tabHeight / 2, tabHeight / 2);
        exitTab.setBounds(0, 0, (tabHeight * 2) / 3, (tabHeight * 2) / 3);

        onTabClickListener = new OnTabClickListener(activity);
        onNewTabClickListener = new OnNewTabClickListener(activity);

        // get tab order
        Map<Long, Integer> orderTmp = SharedPreferenceHelper.getTabOrder();
        // A saved order replaces the in-memory map only when one is returned; otherwise the
        // current map is kept.
        if (orderTmp != null) {
            mTabOrder = orderTmp;
        }
    }

    /**
     * Both receivers are static fields, so each registerReceiver call should be paired with
     * unregisterReceiver on the same activity.
     */
    public static void registerReceiver(final MainActivity activity) {
        activity.registerReceiver(tabUpdatedReceiver, new IntentFilter(BrowserFragment.ACTION_SCREEN_UPDATED));
        activity.registerReceiver(tabIconUpdatedReceiver, new IntentFilter(BrowserFragment.ACTION_SCREEN_ICON_UPDATED));
    }

    public static void unregisterReceiver(final MainActivity activity) {
        activity.unregisterReceiver(tabUpdatedReceiver);
        activity.unregisterReceiver(tabIconUpdatedReceiver);
    }

    /**
     * Rebuilds the whole strip: clears the layout, gives unseen tabs a position at the end, sorts
     * by position, then adds one view per tab. If the fragment has no tab layout, nothing changes
     * and currentTabLayout keeps its old value.
     */
    public static void addAllTabs(@NotNull final MainActivity activity, @NotNull final BrowserFragment browser) {
        List<TabModel> tabsToUpdateImages = new ArrayList<TabModel>();
        TabLinearLayout tabLayout = browser.getTabLayout();
        if (tabLayout != null) {
            tabLayout.removeAllViews();
            Set<TabModel> tabs = AppData.getInstance().getTabs();
            List<TabModel> tabsToSort = new ArrayList<>(tabs);

            // New tabs are appended in the set's iteration order. For example, with three saved
            // tabs at positions 0 to 2, two new tabs get 3 and 4.
            for (TabModel tab : tabs) {
                if (mTabOrder.get(tab.getId()) == null) {
                    mTabOrder.put(tab.getId(), mTabOrder.size());
                }
            }

            Collections.sort(tabsToSort, mTabComparator);

            for (int i=0; i < tabsToSort.size(); i++) {
                boolean isCurrent = browser.isCurrentTab(tabsToSort.get(i));
                // The index is taken from the sorted list, so it matches the child order that
                // addTab produces.
                if (isCurrent) {
                    tabLayout.setSelectedChildIndex(i);
                }
                // The last flag keeps the final tab from getting the negative overlap margin.
                addTab(activity, tabLayout, tabsToSort.get(i), isCurrent, i == (tabsToSort.size() - 1), tabsToUpdateImages);
            }
            currentTabLayout = tabLayout;
            View btn = browser.getNewTabButton();
            if (btn != null) {
                btn.setOnClickListener(onNewTabClickListener);
            }
        }
    }

    /**
     * Starts a background load for every tab's icon; when it finishes, onPostExecute refreshes the
     * icon on every view in the current layout.
     */
    public static void updateIconsForAllTabs(Context context) {
        Set<TabModel> tabs = AppData.getInstance().getTabs();

        (new LoadIconsAsyncTask(context.getResources(), tabs)).execute();
    }

    /**
     * View.setBackground only exists from API 16, so older versions use the deprecated setter.
     */
    private static void setBackground(View view, Drawable d) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(d);
        } else {
            view.setBackground(d);
        }
    }

    /**
     * Builds one tab view. Its tag holds the TabModel, which the touch listener and the id lookups
     * in updateTab and updateTabImages rely on. A tab with no cached icon gets the default icon
     * and is appended to tabsToUpdateImages.
     */
    public static void addTab(@NotNull final MainActivity activity, @NotNull final TabLinearLayout tabLayout, @NotNull TabModel tab, boolean current, boolean last, List<TabModel> tabsToUpdateImages) {
        TextView tabView = new TextView(activity);

        tabView.setText(tab.getTitle());
        if (current) {
            setBackground(tabView, active);
        } else {
            setBackground(tabView, inactive);
        }
        tabView.setSingleLine(true);
        tabView.setGravity(Gravity.CENTER_VERTICAL);
        tabView.setHeight(tabHeight);
        tabView.setWidth(tabWidth);
        tabView.setPadding(leftPad, 0, rightPad, 0);
        tabView.setGravity(Gravity.CENTER_VERTICAL);
        tabView.setCompoundDrawablePadding(drawablePad);
        tabView.setTag(tab);
        tabView.setOnTouchListener(onTabClickListener);

        // set webpage icon
        Drawable icon = mIconCache.get(tab.getId());
        if (icon != null) {
            tabView.setCompoundDrawables(icon, null, exitTab, null);
        } else {
            tabView.setCompoundDrawables(webpageOther, null, exitTab, null);
            tabsToUpdateImages.add(tab);
        }

        // Index 2 of getCompoundDrawables is the right drawable, the close icon.
        bounds = tabView.getCompoundDrawables()[2].getBounds();

        // Layout params are cast only after addView, when the parent has assigned them. A right
        // margin of -tabPad makes each tab overlap the next by tabPad pixels, for example 28 px at
        // density 2.0.
        tabLayout.addView(tabView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
        layoutParams.rightMargin = last ? 0 : -tabPad;
        tabView.setLayoutParams(layoutParams);
    }

    /**
     * Finds the first view whose tagged tab has the same id and updates its title and icon from
     * the cache. With image true, it starts a load for that single tab. That task's onPostExecute
     * calls back here with false, so the reload happens only once.
     */
    public static void updateTab(TabModel tab, boolean image) {
        if (currentTabLayout != null) {
            for (int i = 0; i < currentTabLayout.getChildCount(); i++) {
                View child = currentTabLayout.getChildAt(i);
                if (child.getTag() instanceof TabModel) {
                    TabModel existingTab = (TabModel) child.getTag();
                    if (existingTab.getId() != null && existingTab.getId().equals(tab.getId())) {
                        TextView textView = (TextView) child;
                        String title = tab.getTitle();
                        textView.setText(title);

                        // set webpage icon
                        Drawable icon = mIconCache.get(tab.getId());
                        if (icon != null) {
                            textView.setCompoundDrawables(icon, null, exitTab, null);
                        } else {
                            textView.setCompoundDrawables(webpageOther, null, exitTab, null);
                        }
                        if (image) {
                            (new LoadIconsAsyncTask(child.getResources(), tab)).execute();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Re-applies cached or default icons to every tagged view after a load of all tabs; titles are
     * left unchanged.
     */
    private static void updateTabImages() {
        if (currentTabLayout != null) {
            for (int i = 0; i < currentTabLayout.getChildCount(); i++) {
                View child = currentTabLayout.getChildAt(i);
                if (child.getTag() instanceof TabModel) {
                    TabModel tab = (TabModel) child.getTag();
                    if (tab.getId() != null) {
                        TextView textView = (TextView) child;
                        // set webpage icon
                        Drawable icon = mIconCache.get(tab.getId());
                        if (icon != null) {
                            textView.setCompoundDrawables(icon, null, exitTab, null);
                        } else {
                            textView.setCompoundDrawables(webpageOther, null, exitTab, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the scroll offset that brings the end of the strip into view.
     */
    public static void scrollToLastTab(Context context) {
        Set<TabModel> tabs = AppData.getInstance().getTabs();
        int howMany = tabs == null ? 0 : tabs.size();
        // Strip width is n tabs minus the n-1 overlaps, plus 40dp, minus the screen width.
        // Example: 3 tabs, tabWidth 350, tabPad 28, 40dp = 80, screen 720: 1050 - 56 + 80 - 720 =
        // 354.
        int pos = (tabWidth * howMany) - (tabPad * (howMany - 1)) + ViewHelper.dpToPx(context, 40) - ViewHelper.getScreenWidth(context);

        // A negative result means the strip fits on screen, so the offset is clamped to 0. With no
        // tabs, the formula gives tabPad + 40dp minus the screen width.
        if (pos < 0) {
            pos = 0;
        }
        currentScrollPosition = pos;
    }

    public static void setCurrentScrollPosition(int position) {
        currentScrollPosition = position;
    }

    /**
     * Removes a tab and moves every later position down by one, so {A:0, B:1, C:2} without B
     * becomes {A:0, C:1}.
     */
    private static void removeTabFromOrdering(Long tabId) {
        Integer order = mTabOrder.get(tabId);
        if (order != null) {
            for (Map.Entry<Long, Integer> entry : mTabOrder.entrySet()) {
                if (entry.getValue() > order) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
        }
        // The id is removed even when it had no recorded position.
        mTabOrder.remove(tabId);
    }

    /**
     * Writes the in-memory order to shared preferences; nothing in the shown code calls this
     * automatically.
     */
    public static void saveTabOrder() {
        SharedPreferenceHelper.saveTabOrder(mTabOrder);
    }

    /**
     * Switches to the tab one position before the deleted one. It reads the deleted tab's
     * position, so it must run before removeTabFromOrdering. A deleted tab at position 0 looks up
     * position 0, which is its own entry. If no tab in AppData matches the id found, it falls back
     * to showFirstTab.
     */
    private static void showPreviousTab(MainActivity activity, Long deletedTabId) {
        Integer order = mTabOrder.get(deletedTabId);
        if (order != null) {
            if (order > 0) {
                order = order - 1;
            }
            // find this order and show that tab
            for (Map.Entry<Long, Integer> entry : mTabOrder.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(order)) {
                    Set<TabModel> tabs = AppData.getInstance().getTabs();
                    if (tabs != null) {
                        for (TabModel tab : tabs) {
                            if (tab.getId() != null && tab.getId().equals(entry.getKey())) {
                                activity.changeTab(tab);
                                return;
                            }
                        }
                    }
                }
            }
        }
        showFirstTab(activity);
    }

    /**
     * Finishes the activity when no tabs remain; otherwise it switches to the first tab in the
     * set's iteration order, not necessarily position 0.
     */
    private static void showFirstTab(MainActivity activity) {
        Set<TabModel> tabs = AppData.getInstance().getTabs();
        if (tabs == null || tabs.size() <= 0) {
            activity.finish();
        } else {
            activity.changeTab(tabs.iterator().next());
        }
    }

    /**
     * Loads a tab's icon on the calling thread from the cache directory's temp folder. A missing
     * or undecodable file leaves the existing cache entry unchanged.
     */
    public static void updateIconForTab(TabModel tab, Resources res) {
        File imageFile = new File(FileHelper.getCacheDir(), "temp/" + tab.getIconFileName());

        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap != null) {
                Drawable icon = new BitmapDrawable(res, bitmap);
                icon.setBounds(0, 0, tabHeight / 2, tabHeight / 2);
                // The cast holds because every entry stored in the cache is a BitmapDrawable. The
                // old bitmap is recycled before being replaced, so no view should still draw the
                // old icon.
                BitmapDrawable existingIcon = (BitmapDrawable) mIconCache.get(tab.getId());
                if (existingIcon != null) {
                    existingIcon.getBitmap().recycle();
                }
                mIconCache.put(tab.getId(), icon);
            }
        }
    }

    /**
     * Scrolls a HorizontalScrollView to a horizontal offset when run; a null view is ignored.
     */
    private static class ScrollRunnable implements Runnable {

        private HorizontalScrollView v;
        private int pos;

        public ScrollRunnable(HorizontalScrollView v, int pos) {
            this.v = v;
            this.pos = pos;
        }

        @Override
        public void run() {
            if (v != null) {
                v.scrollTo(pos, 0);
            }
        }
    }

    /**
     * Decodes icon files on a background thread into mIconCache, then refreshes views on the UI
     * thread. mOnlyTab selects whether the refresh covers one tab or all of them.
     */
    private static class LoadIconsAsyncTask extends AsyncTask<Void, Void, Void> {

        private List<TabModel> mTabs;
        private Resources mRes;
        private TabModel mOnlyTab;

        public LoadIconsAsyncTask(Resources res, TabModel tab) {
            mTabs = new ArrayList<>();
            mTabs.add(tab);
            mOnlyTab = tab;
            mRes = res;
        }

        /**
         * The collection is copied, so later changes to the AppData set do not affect the loop in
         * doInBackground.
         */
        public LoadIconsAsyncTask(Resources res, Collection<TabModel> tabs) {
            mTabs = new ArrayList<TabModel>(tabs);
            mOnlyTab = null;
            mRes = res;
        }

        /**
         * Runs off the UI thread, which is why the cache is a synchronized map. Unlike
         * updateIconForTab, a replaced bitmap is not recycled here.
         */
        @Override
        protected Void doInBackground(Void... urls) {
            for (TabModel tab : mTabs) {
                File imageFile = new File(FileHelper.getCacheDir(), "temp/" + tab.getIconFileName());

                if (imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    if (bitmap != null) {
                        Drawable icon = new BitmapDrawable(mRes, bitmap);
                        icon.setBounds(0, 0, tabHeight / 2, tabHeight / 2);
                        mIconCache.put(tab.getId(), icon);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread, so it can update the views.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mOnlyTab != null) {
                updateTab(mOnlyTab, false);
            } else {
                updateTabImages();
            }
        }
    }


    /**
     * Handles taps on tab views. It acts only on ACTION_UP, but returns true for every event on a
     * tagged view, so the view keeps receiving the whole gesture.
     */
    private static class OnTabClickListener implements View.OnTouchListener {
        private MainActivity mActivity;

        public OnTabClickListener(MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = true;
            TabModel tab = (TabModel)v.getTag();
            if (tab == null) {
                handled = false;
            } else {
                boolean close = false;
                try {
                    int eventX = (int) event.getX();
                    int eventY = (int) event.getY();
                    Rect rect = new Rect();
                    v.getDrawingRect(rect);

                    // The close zone runs from 15 px left of the close icon to 15 px past the
                    // right padding edge, and 5 px beyond the vertical padding. With width 350,
                    // rightPad 30 and icon width 56, x spans 249 to 335.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // touch near the close icon on the right edge
                        if (eventX >= rect.right - bounds.width() - v.getPaddingRight() - 15
                            && eventX <= rect.right - v.getPaddingRight() + 15
                            && eventY >= v.getPaddingTop() - 5
                            && eventY <= v.getHeight() - v.getPaddingBottom() + 5) {
                            close = true;
                        }

                        // Closing the current tab switches to the previous tab while its position
                        // is still recorded, then drops it from the order. Closing any other tab
                        // drops it and rebuilds the strip so the views match the new order.
                        if (close) {
                            mActivity.onTabDelete(tab);
                            if (mActivity.isCurrentTab(tab)) {
                                showPreviousTab(mActivity, tab.getId());
                                removeTabFromOrdering(tab.getId());
                            } else {
                                removeTabFromOrdering(tab.getId());
                                addAllTabs(mActivity, mActivity.getCurrentBrowserFragment());
                            }
                        } else {
                            mActivity.changeTab(tab);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return handled;
        }
    }

    /**
     * The new-tab button opens a tab through createNewTabFragment(false).
     */
    private static class OnNewTabClickListener implements View.OnClickListener {
        private MainActivity mActivity;

        public OnNewTabClickListener(MainActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onClick(View v) {
            mActivity.createNewTabFragment(false);
        }
    }
}

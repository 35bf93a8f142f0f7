/*
 * Lists the open tabs in a swipe-dismissable list so the user can switch to, close or add tabs.
 * newInstance stores the tab that was active when the list opened. onViewCreated copies the tab
 * set from AppData into a TabAdapter and wires swipe, tap and a broadcast receiver; that receiver
 * is registered in onResume and unregistered in onPause. Closing, switching and creating tabs all
 * go through the hosting activity, and onBackPressed uses the remembered tab to decide where to go
 * on leaving.
 */
package com.renronor.browser.app.fragments.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.android.swipedismiss.SwipeDismissListViewTouchListener;
import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.fragments.browser.adapters.TabAdapter;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.support.OnSetTabSwitch;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.Set;

import org.parceler.Parcels;

public class TabFragment extends BaseBrowserFragment {
    /**
     * Argument key for the Parceler-wrapped tab that was current when this screen opened.
     */
    private static final String BUNDLE_PREVIOUS_TAB = "previous";
    /**
     * The set instance AppData returns, not the adapter's copy; onBackPressed reads it to see
     * which tabs remain.
     */
    private Set<TabModel> tabs;
    private TabAdapter adapter;
    private TabModel previousTab;
    /**
     * Built in onViewCreated, which runs before onResume registers it.
     */
    private BroadcastReceiver webViewLoadedReceiver;

    public static TabFragment newInstance(TabModel tab) {
        TabFragment fragment = new TabFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(BUNDLE_PREVIOUS_TAB, Parcels.wrap(tab));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Unwrapped once here so onBackPressed can later check whether this tab still exists.
        previousTab = Parcels.unwrap(getArguments().getParcelable(BUNDLE_PREVIOUS_TAB));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every row each time the fragment starts again, for example on returning from
        // another screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showActionBar("", false);
        // Screen-update broadcasts are received only while resumed; the matching unregister is in
        // onPause.
        getActivity().registerReceiver(webViewLoadedReceiver,
                new IntentFilter(BrowserFragment.ACTION_SCREEN_UPDATED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(webViewLoadedReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView_tabs = (ListView) view.findViewById(R.id.listView_tabs);
        tabs = AppData.getInstance().getTabs();
        // The adapter gets its own list copied from the set, so adapter.remove changes only that
        // copy; the set itself is not modified in this class.
        adapter = new TabAdapter(getActivity(), new ArrayList<>(tabs), activity, listView_tabs);
        listView_tabs.setAdapter(adapter);


        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView_tabs,
                new SwipeDismissListViewTouchListener.OnDismissCallback() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive highest first, so each removal leaves the lower
                        // positions still pointing at their items. For example, dismissing rows 1
                        // and 4 removes 4 and then 1. Out-of-range positions are skipped.
                        for (int position : reverseSortedPositions) {
                            if (position >= 0 && position < adapter.getCount()) {
                                // The activity is told before the row disappears, while getItem
                                // still returns that tab.
                                activity.onTabDelete(adapter.getItem(position));
                                adapter.remove(adapter.getItem(position));
                                // Reports the count left after this removal, so two dismissals
                                // send two events with falling counts.
                                EventManager.getInstance().sendTabDeletedEvent(adapter.getCount());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
        listView_tabs.setOnTouchListener(touchListener);
        listView_tabs.setOnScrollListener(touchListener.makeScrollListener());
        listView_tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Leaves this list first, then switches the activity to the tapped tab.
                popBackStack();
                TabModel curTab = adapter.getItem(position);
                activity.changeTab(curTab);
            }
        });

        // refresh the tab item whose screen was updated
        webViewLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The tab whose screen changed arrives in the "starting_page" extra, and
                // updateItem refreshes that row.
                TabModel item = Parcels.unwrap(intent.getParcelableExtra("starting_page"));
                adapter.updateItem(item);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments so only the tab menu shows.
        menu.clear();
        inflater.inflate(R.menu.tabs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Adding a tab posts OnSetTabSwitch(true) on the bus, leaves the list, opens a normal tab
        // and logs an analytics event. The incognito item also leaves the list and opens a tab,
        // but without the bus post or the event.
        if (itemId == R.id.item_add) {
            App.getBus().post(new OnSetTabSwitch(true));
            popBackStack();
            activity.createNewTabFragment(false);
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_browser))
                    .setAction(activity.getString(R.string.ga_action_menu_click))
                    .setLabel(activity.getString(R.string.ga_label_add_tab)));
        }
        if (itemId == R.id.item_incognito) {
            popBackStack();
            activity.createNewTabFragment(true);
        }
        // Both branches still fall through to the base handling and return its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // With no tabs left, the activity closes. If the tab that was open when the list appeared
        // is gone from the set, the list is popped, the first tab in the set's iteration order
        // becomes current, and the press is consumed. Otherwise false leaves back handling to the
        // caller.
        if (tabs.size() < 1) {
            getActivity().finish();
            return false;
        } else if (!tabs.contains(previousTab)) {
            getFragmentManager().popBackStack();
            activity.changeTab(tabs.iterator().next());
            return true;
        }
        return false;
    }
}

/*
 * Shows the open tabs in a list where a tap picks a tab and a swipe deletes it, and reports the
 * user's choice to the caller through the activity result. The list comes from the shared tab set
 * in AppData. The adapter gets its own copied list, so each deletion is applied to the adapter,
 * the shared set, the tab database and the tab's image file. Every way out (toolbar arrow, tap,
 * menu items, system back) goes through onBackPressed, which picks a result code when no tabs
 * remain and plays the exit animation.
 */
package com.renronor.browser.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.android.swipedismiss.SwipeDismissListViewTouchListener;
import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.database.TabDb;
import com.renronor.browser.app.fragments.browser.adapters.TabAdapter;
import com.renronor.browser.app.fragments.listeners.OnTabDeleteListener;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.support.OnSetTabSwitch;
import com.renronor.browser.app.support.helpers.FileHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.Set;

public class TabListActivity extends AppCompatActivity implements OnTabDeleteListener {
    private TabAdapter adapter;
    /**
     * Same object that AppData holds, so removals here change the app-wide tab set; onBackPressed
     * reads its size.
     */
    private Set<TabModel> tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);

        // Enter animation; onBackPressed plays the matching reverse pair on exit.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out_scale);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_black_24dp);
            ab.setTitle(getString(R.string.tabs));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Listeners
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the up arrow through onBackPressed, so the empty-tabs result code and the
                // exit animation apply here too.
                onBackPressed();
            }
        });

        // Setup Tabs
        setupTabs();
    }


    private void setupTabs() {
        ListView listView_tabs = (ListView) findViewById(R.id.listView_tabs);
        // This is AppData's live set, not a copy, while the adapter below gets an ArrayList copied
        // from it, so both must be updated on each deletion; row order follows the set's iteration
        // order.
        tabs = AppData.getInstance().getTabs();

        // Initialize the adapter for tabs
        adapter = new TabAdapter(this, new ArrayList<>(tabs), this, listView_tabs);

        listView_tabs.setAdapter(adapter);

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView_tabs,
                new SwipeDismissListViewTouchListener.OnDismissCallback() {

                    @Override
                    public boolean canDismiss(int position) {
                        // Every row can be swiped away, including the last one.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive highest first, so removing one does not shift the
                        // indexes still to come: for [3, 1], row 3 goes first and index 1 still
                        // names the same tab.
                        for (int position : reverseSortedPositions) {
                            if (position >= 0 && position < adapter.getCount()) {
                                // Clears the tab from AppData, the database and disk before the
                                // adapter drops it, while getItem(position) still returns that
                                // tab.
                                onTabDelete(adapter.getItem(position));
                                adapter.remove(adapter.getItem(position));
                                // Sent after the removal, so the count is the number of tabs left,
                                // e.g. 2 after deleting one of 3.
                                EventManager.getInstance().sendTabDeletedEvent(adapter.getCount());
                            }
                        }
                        // One refresh after all removals in the batch.
                        adapter.notifyDataSetChanged();
                    }
                });

        listView_tabs.setOnTouchListener(touchListener);
        // The scroll listener comes from the same touch listener, so swipe handling can follow the
        // list's scroll state.
        listView_tabs.setOnScrollListener(touchListener.makeScrollListener());

        listView_tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TabModel curTab = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(Constants.TAB, curTab);
                // Result code 5553 returns the tapped tab under Constants.TAB, and onBackPressed
                // then closes the screen.
                setResult(5553, intent);
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        // Rows are redrawn from the adapter's own list each time the screen becomes visible.
        super.onStart();

        // Update tabs
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // onTabDelete may have reassigned tabs. When the set is empty, 595365 replaces any result
        // set earlier, such as the tab chosen in onItemClick.
        if (tabs.size() < 1) { // No tabs left
            setResult(595365);
        }
        super.onBackPressed();
        // Runs after finishing and reverses the animation pair used in onCreate.
        overridePendingTransition(R.anim.fade_in_scale, R.anim.slide_out_to_right);
    }

    @Override
    public void onTabDelete(TabModel tab) {
        // Re-reads the shared set, so the removal hits AppData's current set even if it was
        // replaced after setupTabs ran.
        tabs = AppData.getInstance().getTabs();
        tabs.remove(tab);

        // Persists the deletion; the image file is removed only when the tab has a non-empty image
        // path.
        TabDb.getInstance().deleteTab(tab);
        if (!TextUtils.isEmpty(tab.getImgPath())) {
            FileHelper.removeFile(tab.getImgPath());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tabs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_add) {
            // Posts a tab-switch request on the app bus, sets result 5853 and logs an analytics
            // event before closing.
            App.getBus().post(new OnSetTabSwitch(true));
            setResult(5853);

            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_category_browser))
                    .setAction(getString(R.string.ga_action_menu_click))
                    .setLabel(getString(R.string.ga_label_add_tab)));

            onBackPressed();
        }

        if (id == R.id.item_incognito) {
            // Result 5953 for the incognito item. Neither branch consumes the event; both fall
            // through to super.
            setResult(5953);
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows browsing history as an expandable list grouped into today, yesterday, last week and last
 * month, followed by a most visited group. Two loaders on the fragment's loader manager read the
 * history and the most visited pages. onLoadFinished stores each result and sets its flag, and
 * checkAndSet builds the groups only once both flags are set. Tapping a child loads its url in the
 * current browser fragment and pops this fragment off the back stack.
 */
package com.renronor.browser.app.fragments.browser;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.database.AsyncTaskObjectLoader;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.data.database.HistoryDb;
import com.renronor.browser.app.fragments.browser.adapters.OldHistoryAdapter;
import com.renronor.browser.app.models.PageModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends BaseBrowserFragment implements LoaderManager.LoaderCallbacks<List<PageModel>> {

    /**
     * Count passed to HistoryDb.MostVisitedReader.
     */
    private static final int MOST_VISITED_COUNT = 10;
    private OldHistoryAdapter adapter;
    private ExpandableListView expandableHistory;
    private List<PageModel> history;
    private List<PageModel> mostVisited;
    /**
     * Set by onLoadFinished for their loaders; checkAndSet does nothing until both are true.
     */
    private boolean isHistoryLoaded;
    private boolean isMostVisitedLoaded;
    private View view_empty;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * The spinner shows while the loaders run; checkAndSet hides it once both have delivered.
     */
    public void showProgress(boolean isShow) {
        if (isShow) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        expandableHistory = (ExpandableListView) view.findViewById(R.id.listView_history);
        view_empty = view.findViewById(R.id.view_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Reset with each new view, so the list is rebuilt only after both loads report again.
        isHistoryLoaded = false;
        isMostVisitedLoaded = false;

        // Load history and most visited pages
        showProgress(true);
        // The loaders may finish in either order, because each result only sets its own flag and
        // calls checkAndSet.
        getLoaderManager().initLoader(DatabaseHelper.LOADER_HISTORY, null, this);
        getLoaderManager().initLoader(DatabaseHelper.LOADER_MOST_VISITED, null, this);

        expandableHistory.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long id) {
                BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
                // Uses the adapter that checkAndSet set last; the child is the page model under
                // the tapped group and row.
                browserFragment.loadUrl(adapter.getChild(groupPosition, childPosition).getUrl());
                popBackStack();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showActionBar(getString(R.string.title_history), true);
    }

    @Override
    public Loader<List<PageModel>> onCreateLoader(int id, Bundle args) {
        // Ids other than the history and most visited ones get no loader.
        AsyncTaskObjectLoader<List<PageModel>> loader = null;
        switch (id) {
            case DatabaseHelper.LOADER_HISTORY:
                loader = new HistoryDb.HistoryListReader(getActivity());
                break;
            case DatabaseHelper.LOADER_MOST_VISITED:
                loader = new HistoryDb.MostVisitedReader(getActivity(), MOST_VISITED_COUNT);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<PageModel>> loader, List<PageModel> data) {
        switch (loader.getId()) {
            case DatabaseHelper.LOADER_HISTORY:
                isHistoryLoaded = true;
                history = data;
                checkAndSet();
                // The empty view is shown here but never hidden again, and the most visited group
                // is still added.
                if (data.isEmpty()) {
                    view_empty.setVisibility(View.VISIBLE);
                }
                break;
            case DatabaseHelper.LOADER_MOST_VISITED:
                isMostVisitedLoaded = true;
                mostVisited = data;
                checkAndSet();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PageModel>> loader) {

    }

    /**
     * Called after each load. It returns at once until both lists are in, then sorts the history
     * into date groups.
     */
    private void checkAndSet() {
        if (!isHistoryLoaded || !isMostVisitedLoaded) {
            return;
        }

        // Prepare lists
        ArrayList<PageModel> today = new ArrayList<>();
        ArrayList<PageModel> yesterday = new ArrayList<>();
        ArrayList<PageModel> lastWeek = new ArrayList<>();
        ArrayList<PageModel> lastMonth = new ArrayList<>();

        Calendar checkLastWeek = Calendar.getInstance();
        // The bounds are now minus seven days, one day and one month, each at the current time of
        // day. With now at March 10 15:00, a visit on March 3 at 10:00 is not after March 3 15:00,
        // so it goes to the last month group.
        checkLastWeek.add(Calendar.DAY_OF_MONTH, -7);
        Calendar yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
        Calendar checkLastMonth = Calendar.getInstance();
        checkLastMonth.add(Calendar.MONTH, -1);

        // Fill lists
        for (PageModel model : history) {
            // Taken fresh for each entry, so the today check uses the time of the rebuild.
            Calendar curTime = Calendar.getInstance();
            Calendar historyDate = Calendar.getInstance();
            historyDate.setTime(model.getDate());

            // The checks run in order, so each entry lands in at most one group. With today as
            // March 10: March 10 is today, March 9 yesterday, March 5 last week, February 20 last
            // month, and February 1 is not shown.
            if (curTime.get(Calendar.DAY_OF_YEAR) == historyDate.get(Calendar.DAY_OF_YEAR)
                    && curTime.get(Calendar.YEAR) == historyDate.get(Calendar.YEAR)) {
                today.add(model);
            } else if (historyDate.after(checkLastWeek)) {
                // Only the day of year is compared here; the entry is already known to be within
                // the last seven days.
                if (yesterdayCalendar.get(Calendar.DAY_OF_YEAR) == historyDate.get(Calendar.DAY_OF_YEAR)) {
                    yesterday.add(model);
                } else {
                    lastWeek.add(model);
                }
            } else if (historyDate.after(checkLastMonth)) {
                lastMonth.add(model);
            }
        }

        // Create groups
        List<OldHistoryAdapter.HistoryGroup> groups = new ArrayList<>();
        // Empty date groups are left out, so only headers that have entries appear.
        if (!today.isEmpty()) {
            groups.add(new OldHistoryAdapter.HistoryGroup(getString(R.string.today), today));
        }

        if (!yesterday.isEmpty()) {
            groups.add(new OldHistoryAdapter.HistoryGroup(getString(R.string.yesterday), yesterday));
        }

        if (!lastWeek.isEmpty()) {
            groups.add(new OldHistoryAdapter.HistoryGroup(getString(R.string.lastWeek), lastWeek));
        }

        if (!lastMonth.isEmpty()) {
            groups.add(new OldHistoryAdapter.HistoryGroup(getString(R.string.lastMonth), lastMonth));
        }

        // Most visited is always added last, even when its list is empty.
        groups.add(new OldHistoryAdapter.HistoryGroup(getString(R.string.most_visited), mostVisited));

        showProgress(false);
        // Each rebuild replaces the list's contents with a new adapter.
        adapter = new OldHistoryAdapter(getActivity(), groups);
        expandableHistory.setAdapter(adapter);
    }
}

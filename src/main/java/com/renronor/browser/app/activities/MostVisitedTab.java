package com.renronor.browser.app.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.database.HistoryDb;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.browser.adapters.MostVisitedAdapter;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.events.OnMostVisitedClicked;
import com.renronor.browser.app.support.events.browser.OnMostVisitedDelete;
import com.renronor.browser.app.views.SimpleDividerItemDecoration;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Most visited page of HistoryViewPagerAdapter: the most often visited pages. A tap opens the
 * page, the close button deletes it from history.
 */
public class MostVisitedTab extends BaseFragment implements LoaderManager.LoaderCallbacks<List<PageModel>> {

    private static final int LOADER_MOST_VISITED = 6;
    private static final int MOST_VISITED_COUNT = 10;
    private MostVisitedAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_most_visited_tab, container, false);
        emptyView = view.findViewById(R.id.view_empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        adapter = new MostVisitedAdapter(new ArrayList<PageModel>());
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(LOADER_MOST_VISITED, null, this);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            getLoaderManager().restartLoader(LOADER_MOST_VISITED, null, this);
        }
    }

    @Override
    public Loader<List<PageModel>> onCreateLoader(int id, Bundle args) {
        return new HistoryDb.MostVisitedReader(getActivity(), MOST_VISITED_COUNT);
    }

    @Override
    public void onLoadFinished(Loader<List<PageModel>> loader, List<PageModel> data) {
        adapter.removeAllItems();
        adapter.updateList(data);
        emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<PageModel>> loader) {
        adapter.removeAllItems();
    }

    @Subscribe
    public void onMostVisitedClicked(OnMostVisitedClicked event) {
        HistoryTab.openPage(this, event.getClicked());
    }

    @Subscribe
    public void onMostVisitedDelete(OnMostVisitedDelete event) {
        HistoryDb.getInstance().deleteFromHistory(event.getToDelete());
        int position = adapter.getAllItems().indexOf(event.getToDelete());
        if (position >= 0) {
            adapter.removeItem(position);
        }
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}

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
import com.renronor.browser.app.fragments.browser.adapters.HistoryAdapter;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.events.OnHistoryDelete;
import com.renronor.browser.app.support.events.OnHistoryItemClicked;
import com.renronor.browser.app.views.SimpleDividerItemDecoration;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * History page of HistoryViewPagerAdapter: visited pages, newest first. A tap opens the page, the
 * close button deletes it from history.
 */
public class HistoryTab extends BaseFragment implements LoaderManager.LoaderCallbacks<List<PageModel>> {

    private static final int LOADER_HISTORY = 5;
    private HistoryAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);
        emptyView = view.findViewById(R.id.view_empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        adapter = new HistoryAdapter(new ArrayList<PageModel>());
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(LOADER_HISTORY, null, this);
        return view;
    }

    /**
     * A page shown again reloads, so a row deleted on the other page is gone here too.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            getLoaderManager().restartLoader(LOADER_HISTORY, null, this);
        }
    }

    @Override
    public Loader<List<PageModel>> onCreateLoader(int id, Bundle args) {
        return new HistoryDb.HistoryListReader(getActivity());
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
    public void onHistoryItemClicked(OnHistoryItemClicked event) {
        openPage(this, event.getClicked());
    }

    @Subscribe
    public void onHistoryDelete(OnHistoryDelete event) {
        HistoryDb.getInstance().deleteFromHistory(event.getClicked());
        int position = adapter.getAllItems().indexOf(event.getClicked());
        if (position >= 0) {
            adapter.removeItem(position);
        }
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the page in the current tab and closes the history screen.
     */
    static void openPage(BaseFragment fragment, PageModel page) {
        ((MainActivity) fragment.getActivity()).getCurrentBrowserFragment().loadUrl(page.getUrl());
        fragment.popBackStack();
    }
}

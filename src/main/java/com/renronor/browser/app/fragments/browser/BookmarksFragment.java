/*
 * Lists saved bookmarks in a grid and opens one on tap. A long-press menu offers open, new tab,
 * edit, delete and copy link. A loader built from BookmarkDb.BookmarkListReader fills the grid. It
 * is restarted on a new view, after a delete here, and whenever a bookmark added, updated or
 * deleted event arrives while the fragment is resumed. The options menu opens AddBookmarkFragment
 * in add mode, and the edit item opens it in edit mode for the chosen bookmark.
 */
package com.renronor.browser.app.fragments.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.BookmarkDb;
import com.renronor.browser.app.fragments.browser.adapters.BookmarksAdapter;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.CustomClipboardManager;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

public class BookmarksFragment extends BaseBrowserFragment implements LoaderManager.LoaderCallbacks<List<?>>{

    private GridView        mBookmarksGrid;
    private BookmarksAdapter adapter;
    private View view_empty;
    /**
     * Lives in the activity's loader manager; another loader there with the same id would be
     * reused in place of this one.
     */
    private static final int LOADER_BOOKMARKS = 4;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so events are
     * handled only while the fragment is resumed.
     */
    private BroadcastReceiver bookmarkUpdateBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        mBookmarksGrid   = (GridView) v.findViewById(R.id.bookmarks_gridview);
        view_empty = v.findViewById(R.id.view_empty);

        LoaderManager manager = getActivity().getSupportLoaderManager();
        // Restarting an existing loader makes a returning view reload the list instead of getting
        // the cached result.
        if (manager.getLoader(LOADER_BOOKMARKS) == null) {
            manager.initLoader(LOADER_BOOKMARKS, null, this);
        } else {
            manager.restartLoader(LOADER_BOOKMARKS, null, this);
        }

        mBookmarksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                PageModel model = (PageModel)adapterView.getAdapter().getItem(position);

                // A tap on an entry without a url does nothing.
                if (model != null && model.getUrl() != null) {
                    activity.loadPageBookmark(model);
                }
            }
        });

        registerForContextMenu(mBookmarksGrid);

        // Reloads the bookmarks when a form or a list has changed one.
        bookmarkUpdateBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().getSupportLoaderManager().restartLoader(LOADER_BOOKMARKS, null, BookmarksFragment.this);
            }
        };

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showActionBar(activity.getString(R.string.title_action_bar_bookmarks), true);
        IntentFilter filter = new IntentFilter(EventManager.ACTION_BOOKMARK_ADDED);
        filter.addAction(EventManager.ACTION_BOOKMARK_UPDATED);
        filter.addAction(EventManager.ACTION_BOOKMARK_DELETED);
        // The not-exported flag exists from API 33 and keeps broadcasts from other apps out; older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(bookmarkUpdateBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(bookmarkUpdateBroadcast, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        activity.unregisterReceiver(bookmarkUpdateBroadcast);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.bookmarks_gridview) {
            menu.setHeaderTitle("Choose operation");

            // The item ids are the array indexes. The cases in onContextItemSelected therefore
            // depend on the array's order: open, new tab, edit, delete, copy link.
            String[] menuItems = getResources().getStringArray(R.array.bookmarks_context_menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The element for which menu is being processed
        final PageModel bookmark = (PageModel) mBookmarksGrid.getItemAtPosition(menuInfo.position);

        switch (item.getItemId()) {
            case 0: //Open
                activity.loadPageBookmark(bookmark);
                break;
            case 1: //Open in new tab
                activity.createTabFromExisting(bookmark);
                break;
            case 2: // Edit
                // Passes the bookmark with editing on, so the form shows the edit title and menu
                // and saves through updateBookmark.
                AddBookmarkFragment addBookmarkFragment = AddBookmarkFragment.newInstance(bookmark, true);
                replaceFragment(addBookmarkFragment, true);
                break;
            case 3: //Delete
                BookmarkDb.getInstance().deleteBookmark(bookmark, new AsyncTaskDatabaseExecutor.OnResultListener<Integer>() {
                    @Override
                    public void onResult(Integer deletedCount) {
                        // Reloads the grid once the row is gone. The deleted event then goes out,
                        // and this fragment's own receiver also gets it while resumed.
                        getLoaderManager().restartLoader(LOADER_BOOKMARKS, null, BookmarksFragment.this);
                        EventManager.getInstance().sendBookmarkDeletedEvent(bookmark);
                    }
                });
                break;
            case 4: // copy link address
                new CustomClipboardManager().copyToClipboard(activity, bookmark.getUrl());
                break;
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Uses the activity's menu inflater rather than the one passed in; the clear above leaves
        // only the bookmarks menu.
        getActivity().getMenuInflater().inflate(R.menu.bookmarks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_add) {
            // The no-argument constructor leaves the form in add mode with an empty bookmark.
            AddBookmarkFragment f = new AddBookmarkFragment();
            replaceFragment(f, true);

            // Logs an analytics event for the add action.
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_category_browser))
                    .setAction(getString(R.string.ga_action_menu_click))
                    .setLabel(activity.getString(R.string.ga_label_add_bookmark)));
        }
            return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new BookmarkDb.BookmarkListReader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        // Each load gets a fresh adapter; the cast expects the reader to deliver an ArrayList.
        adapter = new BookmarksAdapter(getActivity(), (ArrayList<PageModel>) data);
        mBookmarksGrid.setAdapter(adapter);

        // The empty view shows only when there are no bookmarks.
        view_empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<?>> loader) {

    }
}

/*
 * Lists the saved bookmarks and lets the user open, edit, delete or copy them, or add a new one. A
 * Loader reads the list through BookmarkDb.BookmarkListReader into a BookmarkAdapter. The Loader
 * is reloaded on every resume, on bookmark added, updated or deleted broadcasts received while the
 * screen is in the foreground, and after a delete. Clicks arrive as Otto events, because the
 * activity registers on App.getBus() in onCreate and unregisters in onDestroy. Opening a bookmark
 * finishes the screen and returns the bookmark in the result Intent, with a different result code
 * for opening in a new tab.
 */
package com.renronor.browser.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.BookmarkDb;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.fragments.browser.adapters.BookmarkAdapter;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.support.CustomClipboardManager;
import com.renronor.browser.app.support.events.browser.OnBookmarkClicked;
import com.renronor.browser.app.support.events.browser.OnBookmarkOverflowMenuClicked;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.views.SimpleDividerItemDecoration;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class BookmarksActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<?>> {

    /**
     * Adapter and empty view are swapped by onLoadFinished on every load; adapter stays null until
     * the first load completes.
     */
    private RecyclerView recyclerView;
    private View emptyView;
    private BookmarkAdapter adapter;
    /**
     * Created in setupData, registered in onResume and unregistered in onPause, so broadcasts only
     * trigger reloads while the screen is in the foreground.
     */
    private BroadcastReceiver bookmarkUpdateBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        App.getBus().register(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);

        // Enter animation for this screen; onBackPressed and the open helpers play the reverse
        // pair on exit.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out_scale);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        emptyView = findViewById(R.id.view_empty);


        ActionBar ab = getSupportActionBar();
        if( ab != null ) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_black_24dp);
            ab.setTitle(getString(R.string.bookmarks));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupData();
    }

    private void setupData() {

        // listening to the bookmark change broadcast
        bookmarkUpdateBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any of the three bookmark actions reloads the whole list rather than patching
                // the adapter.
                getSupportLoaderManager().restartLoader(DatabaseHelper.LOADER_BOOKMARKS, null, BookmarksActivity.this);
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in_scale, R.anim.slide_out_to_right);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(EventManager.ACTION_BOOKMARK_ADDED);
        filter.addAction(EventManager.ACTION_BOOKMARK_UPDATED);
        filter.addAction(EventManager.ACTION_BOOKMARK_DELETED);
        // From API 33 the flag overload exists, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(bookmarkUpdateBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bookmarkUpdateBroadcast, filter);
        }

        //populating views with bookmarks from DB
        LoaderManager manager = getSupportLoaderManager();
        // The loader is shared with the delete handler. Restarting on every resume re-reads the
        // database, so edits made in BookmarksAddActivity show on return.
        Loader<List<?>> loader = manager.getLoader(DatabaseHelper.LOADER_BOOKMARKS);
        if (loader == null) {
            manager.initLoader(DatabaseHelper.LOADER_BOOKMARKS, null, this);
        } else {
            manager.restartLoader(DatabaseHelper.LOADER_BOOKMARKS, null, this);
        }

        // Refreshes the rows already shown while the restarted loader is still reading; on the
        // first resume adapter is null and this is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(bookmarkUpdateBroadcast);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getBus().unregister(this);
    }

    /**
     * A single loader is used, so id and args are ignored.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new BookmarkDb.BookmarkListReader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        // The loader must deliver an ArrayList, or this cast throws. A new adapter per load means
        // scroll position is not kept across reloads.
        adapter = new BookmarkAdapter((ArrayList)data);
        recyclerView.setAdapter(adapter);

        // Example: zero bookmarks shows the empty view; one or more hides it.
        emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Left empty, so the adapter keeps its last list when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<List<?>> loader) {

    }

    @Subscribe
    public void onBookmarkClicked(final OnBookmarkClicked event) {
        // Events without a bookmark or without a URL are ignored, so the caller never receives a
        // bookmark that has no address.
        if (event.getBookmark() != null && event.getBookmark().getUrl() != null) {
            openBookmarkAndFinish(event.getBookmark());
        }
    }

    @Subscribe
    public void onBookmarkMenuItemClicked(final OnBookmarkOverflowMenuClicked event) {
        int id = event.getItem().getItemId();

        if (id == R.id.open) {
            openBookmarkAndFinish(event.getBookmark());
        } else
        if (id == R.id.open_in_new_tab) {
            openBookmarkInNewTabAndFinish(event.getBookmark());
        } else
        if (id == R.id.edit) {
            // The bookmark is wrapped with Parceler, matching the Parcels.unwrap in
            // BookmarksAddActivity; IS_EDITING true selects the edit menu and title there.
            Intent intent = new Intent(this, BookmarksAddActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable(Constants.BOOKMARK, Parcels.wrap(event.getBookmark()));
            bundle.putBoolean(Constants.IS_EDITING, true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else
        if (id==R.id.delete) {
            // The list is reloaded only in the result callback, after the row is gone from the
            // database; a reload started earlier could still show the deleted bookmark.
            BookmarkDb.getInstance().deleteBookmark(event.getBookmark(), new AsyncTaskDatabaseExecutor.OnResultListener<Integer>() {
                @Override
                public void onResult(Integer result) {
                    getSupportLoaderManager().restartLoader(DatabaseHelper.LOADER_BOOKMARKS, null, BookmarksActivity.this);
                    EventManager.getInstance().sendBookmarkDeletedEvent(event.getBookmark());
                }
            });
        } else
        if (id == R.id.copy_link) {
            CustomClipboardManager manager = new CustomClipboardManager();
            manager.copyToClipboard(this, event.getBookmark().getUrl());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookmarks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // No BOOKMARK extra is sent, so BookmarksAddActivity unwraps null and starts from a
            // new PageModel.
            Intent intent = new Intent(this, BookmarksAddActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(Constants.IS_EDITING, false);
            intent.putExtras(bundle);
            startActivity(intent);

            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.ga_category_browser))
                            .setAction(getString(R.string.ga_action_menu_click))
                            .setLabel(getString(R.string.ga_label_add_bookmark))
            );
        }

        // The superclass still gets every item, including action_add.
        return super.onOptionsItemSelected(item);
    }

    /**
     * End the activity, and return the clicked bookmark
     * @param bookmark clicked bookmark
     */
    private void openBookmarkAndFinish(PageModel bookmark) {
        Intent intent = new Intent();
        intent.putExtra(Constants.BOOKMARK, bookmark);
        // Result code 155 marks a plain open, and openBookmarkInNewTabAndFinish uses 255, so the
        // caller can tell the two apart from the same BOOKMARK extra.
        setResult(155, intent);
        finish();
        // Called after finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.fade_in_scale, R.anim.slide_out_to_right);
    }

    private void openBookmarkInNewTabAndFinish(PageModel bookmark) {
        Intent intent = new Intent();
        intent.putExtra(Constants.BOOKMARK, bookmark);
        setResult(255, intent);
        finish();
        overridePendingTransition(R.anim.fade_in_scale, R.anim.slide_out_to_right);
    }
}

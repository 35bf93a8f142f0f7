/*
 * Shows archived pages in a grid, opens one on tap and deletes one from a long-press menu. A
 * loader built from ArchiveDb.ArchivePageListReader fills the grid, and onLoadFinished swaps in a
 * new adapter and toggles the empty view. Deleting removes the database row and the stored file,
 * then restarts the loader so the grid shows the new list.
 */
package com.renronor.browser.app.fragments.browser;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.database.ArchiveDb;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.fragments.browser.adapters.ArchivePageAdapter;
import com.renronor.browser.app.models.ArchivePageModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends BaseBrowserFragment implements LoaderManager.LoaderCallbacks<List<?>> {

    /**
     * Lives in the activity's loader manager; another loader there with the same id would be
     * reused in place of this one.
     */
    private static final int LOADER_ARCHIVE = 5;
    private GridView mArchiveGrid;
    private TextView mArchiveEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archive, container, false);

        mArchiveEmpty = (TextView) v.findViewById(R.id.view_empty);
        mArchiveGrid = (GridView) v.findViewById(R.id.archive_gridview);
        mArchiveGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ArchivePageModel model = (ArchivePageModel)adapterView.getAdapter().getItem(position);
                // Opens the tapped page in ArchivePageFragment, built from its model.
                activity.replaceFragment(ArchivePageFragment.newInstance(model), true);
            }
        });

        LoaderManager manager = getActivity().getSupportLoaderManager();
        // The loader belongs to the activity and so outlives this view. Restarting an existing one
        // makes a new view reload the archive instead of getting the cached result.
        if (manager.getLoader(LOADER_ARCHIVE) == null) {
            manager.initLoader(LOADER_ARCHIVE, null, this);
        } else {
            manager.restartLoader(LOADER_ARCHIVE, null, this);
        }

        // Long presses on grid items open the menu built in onCreateContextMenu.
        registerForContextMenu(mArchiveGrid);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showActionBar(getString(R.string.title_archive), true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.archive_gridview) {
            menu.setHeaderTitle(activity.getString(R.string.archive_title_choose_operation));
            // The only item, with id 0, which onContextItemSelected handles.
            menu.add(Menu.NONE, 0, 0, activity.getString(R.string.button_delete_archive_page));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The position is that of the long-pressed item, read back from the adapter the grid
        // currently shows.
        ArchivePageModel archive = (ArchivePageModel) mArchiveGrid.getItemAtPosition(menuInfo.
                position);

        switch (item.getItemId()) {
            case 0:
                // The database row is removed before the file. A missing file or a failed delete
                // only skips the log message.
                // Reloads the list once the row is gone, so the deleted page leaves the grid.
                ArchiveDb.getInstance().deleteArchivePage(archive, new AsyncTaskDatabaseExecutor.OnResultListener<Integer>() {
                    @Override
                    public void onResult(Integer deletedCount) {
                        getLoaderManager().restartLoader(LOADER_ARCHIVE, null, ArchiveFragment.this);
                    }
                });
                // The file at the stored path is removed right after the database call starts,
                // without waiting for its result.
                File f = new File(archive.getPathToFile());
                if (f.exists()) {
                    boolean deleted = f.delete();
                    if (deleted) {
                        Log.i("", activity.getString(R.string.delete_message_archive_prefix)
                                + archive.getPathToFile() + activity.getString(R
                                .string.delete_message_archive_postfix));
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Reads the archive list in the background and hands it to onLoadFinished.
        return new ArchiveDb.ArchivePageListReader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        // Each load gets a fresh adapter; the cast expects the reader to deliver an ArrayList.
        mArchiveGrid.setAdapter(new ArchivePageAdapter(getActivity(), (ArrayList<ArchivePageModel>) data));

        // The empty view shows only when the loaded list has no pages.
        mArchiveEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<?>> loader) {
    }
}

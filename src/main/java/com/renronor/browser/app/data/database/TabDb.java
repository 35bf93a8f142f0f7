/*
 * Stores browser tabs as rows of the "tabs" table through the shared DatabaseHelper, using one
 * instance held by a lazily loaded holder class. createTab, clearIncognitoTabs and getTabById run
 * on the caller's thread. deleteTab, updateTab and getTabCount hand their query to an
 * AsyncTaskDatabaseExecutor and return at once. TabsListReader and getTabById both build TabModel
 * objects through tabModelsFromCursor, which reads the _id, url, image_path, title and
 * is_incognito columns.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;

import com.renronor.browser.app.models.TabModel;

import java.util.ArrayList;
import java.util.List;

public class TabDb {

    public static TabDb getInstance() {
        return SingletonHolder.instance;
    }

    private static final String TABLE_NAME = "tabs";

    private TabDb() {
    }

    public void createTab(TabModel tabModel) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so after a failed insert
        // the model carries -1 as its id.
        long id = DatabaseHelper.getInstance().getWritableDatabase().insert(TABLE_NAME, null, DatabaseHelper.tabToCv(tabModel));
        tabModel.setId(id);
    }

    public int clearIncognitoTabs() {
        // Returns how many rows were removed. Rows match only when the flag is stored as 1, the
        // same value tabModelsFromCursor reads as incognito.
        return DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, "is_incognito = 1", null);
    }

    public static class TabsListReader extends AsyncTaskObjectLoader<List<TabModel>> {
        public TabsListReader(Context context) {
            super(context);
        }

        @Override
        public List<TabModel> loadInBackground() {
            // Reads every column of every row with no ORDER BY, so the list comes back in whatever
            // order SQLite returns.
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
            List<TabModel> result = tabModelsFromCursor(cursor);
            // The cursor is closed only after tabModelsFromCursor has walked all rows.
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
    }

    /**
     * The instance is built the first time getInstance touches this class, not when TabDb itself
     * loads.
     */
    private static class SingletonHolder {
        public static final TabDb instance = new TabDb();
    }

    public void deleteTab(TabModel mTabModel) {
        // The id is passed through execute and read back as longs[0] in doInBackground. No
        // listener is given, and the deleted-row count is dropped.
        new AsyncTaskDatabaseExecutor<Long, Void, Void>(null) {

            @Override
            protected Void doInBackground(Long... longs) {
                String selection = "_id = ?";
                DatabaseHelper.getInstance().getWritableDatabase()
                        .delete(TABLE_NAME, selection, new String[]{longs[0].toString()});
                return null;
            }
        }.execute(mTabModel.getId());
    }

    public void updateTab(TabModel mTab) {
        new AsyncTaskDatabaseExecutor<TabModel, Void, Integer>(null) {

            @Override
            protected Integer doInBackground(TabModel... tabModels) {
                String selection = "_id = ?";
                DatabaseHelper.getInstance().getWritableDatabase()
                        .update(TABLE_NAME, DatabaseHelper.tabToCv(tabModels[0]), selection, new String[]{String.valueOf(tabModels[0].getId())});
                return null;
            }
        }.execute(mTab);
    }

    public void getTabCount(AsyncTaskDatabaseExecutor.OnResultListener<Integer> listener) {
        new AsyncTaskDatabaseExecutor<Void, Void, Integer>(listener) {

            @Override
            protected Integer doInBackground(Void... voids) {
                // Fetches all rows only to count them. A null cursor leaves the result at 0.
                Cursor c = DatabaseHelper.getInstance().getReadableDatabase()
                        .query(TABLE_NAME, null, null, null, null, null, null);
                int result = 0;
                if (c != null) {
                    result = c.getCount();
                    c.close();
                }
                return result;
            }
        }.execute();
    }


    /**
     * Runs synchronously. It returns null when no row matches; if several rows match, only the
     * first is used.
     */
    public TabModel getTabById(long tabId) {
        String selection = "_id= ?";
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .query(TABLE_NAME, null, selection, new String[]{String.valueOf(tabId)}, null, null, null);
        TabModel tab = null;
        if (cursor != null) {
            List<TabModel> tabs = tabModelsFromCursor(cursor);
            cursor.close();
            if (!tabs.isEmpty()) {
                tab = tabs.get(0);
            }
        }
        return tab;
    }

    public static List<TabModel> tabModelsFromCursor(Cursor cursor) {
        List<TabModel> tabs = new ArrayList<>();
        if (cursor != null) {
            // Column indexes are looked up once, before the loop, instead of once per row.
            int idCol = cursor.getColumnIndex("_id");
            int urlCol = cursor.getColumnIndex("url");
            int imgCol = cursor.getColumnIndex("image_path");
            int titleCol = cursor.getColumnIndex("title");
            int incognitoCol = cursor.getColumnIndex("is_incognito");

            // moveToNext starts from before the first row and visits each row once, so an empty
            // cursor yields an empty list.
            while (cursor.moveToNext()) {
                TabModel mTab;
                mTab = new TabModel();
                mTab.setId(cursor.getLong(idCol));
                mTab.setUrl(cursor.getString(urlCol));
                mTab.setImgPath(cursor.getString(imgCol));
                mTab.setTitle(cursor.getString(titleCol));
                // Only a stored 1 maps to true; 0 or any other value gives a normal tab.
                mTab.setIncognito(cursor.getInt(incognitoCol) == 1);
                tabs.add(mTab);
            }
        }
        return tabs;
    }
}

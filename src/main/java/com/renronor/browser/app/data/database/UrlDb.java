/*
 * Keeps picked URL strings in the "pickedUrls" table and removes rows more than a day old.
 * insertUrl and deleteOldRecords pass their write to an AsyncTaskDatabaseExecutor with no
 * listener. UrlListReader loads every stored URL in a loader, and urlsFromCursor turns rows into
 * strings.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class UrlDb {

    /**
     * Set once in the constructor. UrlListReader is static and cannot reach this field, so it
     * calls DatabaseHelper.getInstance() itself.
     */
    private DatabaseHelper db;
    private static final String TABLE_NAME = "pickedUrls";

    public static UrlDb getInstance() {
        return UrlDb.SingletonHolder.instance;
    }

    private UrlDb() {
        db = DatabaseHelper.getInstance();
    }

    public void insertUrl(String url) {
        new AsyncTaskDatabaseExecutor<String, Void, Void>(null) {

            @Override
            protected Void doInBackground(String... url) {
                // The string given to execute arrives as url[0]; urlToCv builds the row's values
                // from it.
                db.getWritableDatabase().insert(TABLE_NAME, null,
                        DatabaseHelper.urlToCv(url[0]));
                return null;
            }

        }.execute(url);

    }

    public void deleteOldRecords() {
        new AsyncTaskDatabaseExecutor<Void, Void, Void>(null) {

            @Override
            protected Void doInBackground(Void... voids) {
                // Compares calendar dates, not times. A row created on one day is kept through the
                // next day and is deleted from the day after that onward.
                String selection = "date('now') > date(creation_time,'+1 days')";
                db.getWritableDatabase().delete(TABLE_NAME, selection, null);
                return null;
            }

        }.execute();
    }

    public static class UrlListReader extends AsyncTaskObjectLoader<List<String>> {
        public UrlListReader(Context context) {
            super(context);
        }

        @Override
        public List<String> loadInBackground() {
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
            List<String> result = urlsFromCursor(cursor);
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
    }

    private static class SingletonHolder {
        public static final UrlDb instance = new UrlDb();
    }

    public static List<String> urlsFromCursor(Cursor cursor) {
        List<String> urls = new ArrayList<String>();
        if (cursor != null) {
            int urlCol = cursor.getColumnIndex("url");
            // Each row adds its url, and duplicates are kept.
            while (cursor.moveToNext()) {
                String url = cursor.getString(urlCol);
                urls.add(url);
            }
        }
        return urls;
    }
}

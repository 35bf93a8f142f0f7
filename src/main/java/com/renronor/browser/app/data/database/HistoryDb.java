/*
 * Records each page visit as a row in the history table and reads it back in three shapes: the
 * full list with one row per url, up to three search suggestions, and the most visited urls.
 * Writes and suggestion lookups run as AsyncTaskDatabaseExecutor tasks, while the full and
 * most-visited lists are loaders. All of them turn rows into PageModel objects through
 * historyModelsFromCursor. Rows are never updated in place, so repeated visits to a url pile up as
 * separate rows, which the readers group by url.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.renronor.browser.app.models.PageModel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryDb
{
    private static final String TABLE_NAME = "history";

    private static class SingletonHolder
    {
        public static final HistoryDb instance = new HistoryDb();
    }

    public static HistoryDb getInstance()
    {
        return SingletonHolder.instance;
    }

    private HistoryDb()
    {
    }

    /**
     * Each call adds a new row, and SQLite's default fills the date column at insert time.
     */
    public void createHistory(PageModel pageModel)
    {
        new AsyncTaskDatabaseExecutor<PageModel, Void, Void>(null) {
            @Override
            protected Void doInBackground(PageModel... pageModels) {
                DatabaseHelper.getInstance().getWritableDatabase().insert(TABLE_NAME, null, DatabaseHelper.historyToCv(pageModels[0]));
                return null;
            }
        }.execute(pageModel);
    }

    /**
     * Deletes every visit to the page's url, since the lists show one row per url.
     */
    public void deleteFromHistory(PageModel pageModel)
    {
        new AsyncTaskDatabaseExecutor<String, Void, Void>(null)
        {
            @Override
            protected Void doInBackground(String... urls)
            {
                String whereClause = "url = ?";
                String whereArgs = urls[0];
                DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, whereClause, new String[] {whereArgs});
                return null;
            }
        }.execute(pageModel.getUrl());
    }

    public void loadHistorySuggestions(AsyncTaskDatabaseExecutor.OnResultListener<List<PageModel>> listener, String searchString)
    {
        new AsyncTaskDatabaseExecutor<String, Void, List<PageModel>> (listener)
        {
            @Override
            protected List<PageModel> doInBackground(String... strings)
            {
                SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

                // sqlEscapeString wraps the pattern in quotes and doubles any single quote inside
                // it, so a search for ab becomes LIKE '%ab%', tested against both url and title.
                String param = DatabaseUtils.sqlEscapeString("%" + strings[0] + "%");
                String orderBy = "date" + " DESC";
                String whereClause = "url" + " LIKE " + param +  " OR " + "title" + " LIKE " + param;

                // Grouping by url makes each url appear once. Rows are ordered by date, newest
                // first, and at most three are kept.
                Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, whereClause,null,
                        "url", null,
                        orderBy,"3");
                List<PageModel> historyPages = historyModelsFromCursor(cursor);

                if (cursor != null)
                    cursor.close();

                return historyPages;
            }
        }.execute(searchString);
    }

    /**
     * Expects _id, url, title and date columns. A null cursor gives an empty list.
     */
    public static List<PageModel> historyModelsFromCursor(@Nullable Cursor cursor)
    {
        List<PageModel> historyPages = new ArrayList<>();

        if (cursor != null)
        {
            int colIndexId = cursor.getColumnIndex("_id");
            int colIndexUrl = cursor.getColumnIndex("url");
            int colIndexTitle = cursor.getColumnIndex("title");
            int colIndexDate = cursor.getColumnIndex("date");

            while (cursor.moveToNext())
            {
                PageModel historyPage = new PageModel();
                historyPage.setId(cursor.getLong(colIndexId));
                historyPage.setUrl(cursor.getString(colIndexUrl));
                historyPage.setTitle(cursor.getString(colIndexTitle));

                // The pattern covers only year, month and day, and parsing with a ParsePosition
                // stops there. A stored text of a date followed by a time therefore yields
                // midnight of that day, and text that does not match gives a null date rather than
                // an exception.
                SimpleDateFormat df = new SimpleDateFormat(DatabaseHelper.SQLITE_DATEFORMAT);
                historyPage.setDate(df.parse(cursor.getString(colIndexDate), new ParsePosition(0)));

                historyPages.add(historyPage);
            }
        }

        return historyPages;
    }



    public static class HistoryListReader extends AsyncTaskObjectLoader<List<PageModel>>
    {
        public HistoryListReader(Context context)
        {
            super(context);
        }

        @Override
        public List<PageModel> loadInBackground()
        {
            String orderBy = "date" + " DESC";
            // Each url comes with its latest visit: with max(), SQLite takes the other columns
            // from the row that holds the maximum.
            String[] columns = {"_id", "url", "title", "max(date) AS date"};
            // Groups by url and lists the newest visits first.
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, columns, null, null, "url", null, orderBy);
            List<PageModel> list = historyModelsFromCursor(cursor);

            if (cursor != null)
                cursor.close();

            return list;
        }
    }

    /**
     * Returns the urls with the most history rows, up to mostVisitedCount of them.
     */
    public static class MostVisitedReader extends AsyncTaskObjectLoader<List<PageModel>>
    {
        private int mostVisitedCount;

        public MostVisitedReader(Context context, int mostVisitedCount)
        {
            super(context);
            this.mostVisitedCount = mostVisitedCount;
        }

        @Override
        public List<PageModel> loadInBackground()
        {
            // Ranks groups by how many rows each url has, so a url visited three times comes
            // before one visited once. Ties have no set order.
            String orderBy = "count(url)" + " DESC";
            // mostVisitedCount is passed as the LIMIT text. With all columns selected and no
            // aggregate, the other columns come from one of that url's rows.
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, "url", null, orderBy, String.valueOf(mostVisitedCount));

            List<PageModel> historyModels = historyModelsFromCursor(cursor);

            if (cursor != null)
                cursor.close();

            return historyModels;
        }
    }


}

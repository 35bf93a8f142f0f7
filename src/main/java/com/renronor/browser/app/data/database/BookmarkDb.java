/*
 * Stores bookmarks in the "bookmarks" table through a single instance. Each write or single lookup
 * runs on an AsyncTaskDatabaseExecutor, whose listener gets the result on the main thread, and the
 * full list is read through a loader. Inserts write the new row id back into the model, and
 * updates and deletes match by _id, so they need a model that came from an insert or a read.
 * Lookups by url return the first matching row or null. The two static mappers turn cursor rows
 * into PageModel objects.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;

import com.renronor.browser.app.models.PageModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BookmarkDb {

    private static final String TABLE_NAME = "bookmarks";

    public static BookmarkDb getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * No duplicate check: bookmarking the same url twice adds two rows. The listener gets null
     * after the insert, by which time the model holds its new id.
     */
    public void createBookmark(final PageModel newPageModel, AsyncTaskDatabaseExecutor.OnResultListener<Void> listener) {

        new AsyncTaskDatabaseExecutor<PageModel, Void, Void>(listener) {
            @Override
            protected Void doInBackground(PageModel... pageModels) {
                long insertId = DatabaseHelper.getInstance().getWritableDatabase()
                        .insert(TABLE_NAME, null, DatabaseHelper.pageToCv(pageModels[0]));
                // Set on the background thread; -1 if the insert failed.
                pageModels[0].setId(insertId);
                return null;
            }
        }.execute(newPageModel);
    }

    /**
     * The listener may be null; it gets the count of deleted rows.
     */
    public void deleteBookmark(PageModel bookmark, @Nullable AsyncTaskDatabaseExecutor.OnResultListener<Integer> listener) {

        new AsyncTaskDatabaseExecutor<Long, Void, Integer>(listener) {
            @Override
            protected Integer doInBackground(Long... ids) {
                String selection = "_id = ?";
                return DatabaseHelper.getInstance().getWritableDatabase().
                        delete(TABLE_NAME, selection, new String[]{ids[0].toString()});
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Zero means no row had that id, for example one already deleted, and then the
                // listener is not called at all.
                if (integer > 0) {
                    super.onPostExecute(integer);
                }
            }
        }.execute(bookmark.getId());
    }

    /**
     * The background loop updates each given model by its id, though only one is passed here; the
     * listener gets null when done.
     */
    public void updateBookmark(final PageModel bookmark, AsyncTaskDatabaseExecutor.OnResultListener<Void> onResultListener) {

        new AsyncTaskDatabaseExecutor<PageModel, Void, Void>(onResultListener) {
            @Override
            protected Void doInBackground(PageModel... bookmarks) {
                String selection = "_id = ?";
                for (PageModel bookmark : bookmarks) {
                    DatabaseHelper.getInstance().getWritableDatabase().update(TABLE_NAME,
                            DatabaseHelper.pageToCv(bookmark), selection,
                            new String[]{String.valueOf(bookmark.getId())});
                }
                return null;
            }

        }.execute(bookmark);
    }

    /**
     * Exact url match, limited to one row by the "1" limit argument; the callback gets null when
     * nothing matches.
     */
    public void getAssociateBookmark(final String url, AsyncTaskDatabaseExecutor.OnResultListener<PageModel> callback) {
        new AsyncTaskDatabaseExecutor<Void, Void, PageModel>(callback) {
            @Override
            protected PageModel doInBackground(Void... voids) {
                String selection = "url = ?";
                PageModel model = null;
                Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().
                        query(TABLE_NAME, null, selection,
                                new String[]{url}, null, null, null, "1");
                model = pageModelFromCursor(cursor);
                if (cursor != null) {
                    cursor.close();
                }
                return model;
            }
        }.execute();
    }

    /**
     * Reads only the first row and leaves the cursor open; a null or empty cursor yields null.
     */
    public static PageModel pageModelFromCursor(Cursor cursor) {
        PageModel bookmark = null;
        if (cursor != null && cursor.moveToFirst()) {
            bookmark = new PageModel();
            bookmark.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            bookmark.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            bookmark.setImgPath(cursor.getString(cursor.getColumnIndex("image_path")));
            bookmark.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        }
        return bookmark;
    }

    /**
     * Iterates from the current position, so a fresh cursor gives all rows; a null or empty cursor
     * gives an empty list.
     */
    public static List<PageModel> pageModelsFromCursor(Cursor cursor) {
        List<PageModel> bookmarks = new ArrayList<>();
        if (cursor != null) {
            int index = cursor.getColumnIndex("_id");
            int index_url = cursor.getColumnIndex("url");
            int index_img_path = cursor.getColumnIndex("image_path");
            int index_title = cursor.getColumnIndex("title");
            while (cursor.moveToNext()) {
                PageModel bookmark = new PageModel();
                bookmark.setId(cursor.getLong(index));
                bookmark.setUrl(cursor.getString(index_url));
                bookmark.setImgPath(cursor.getString(index_img_path));
                bookmark.setTitle(cursor.getString(index_title));
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    /**
     * Loader that queries every bookmark on a background thread and closes the cursor after
     * mapping.
     */
    public static class BookmarkListReader extends AsyncTaskObjectLoader<List<PageModel>> {

        public BookmarkListReader(Context context) {
            super(context);
        }

        @Override
        public List<PageModel> loadInBackground() {
            //perform loading + read from DB
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().
                    query(TABLE_NAME,
                            null, null, null, null, null, null
                    );

            List<PageModel> bookmarks = pageModelsFromCursor(cursor);

            if (cursor != null) {
                cursor.close();
            }
            return bookmarks;
        }
    }

    /**
     * The private constructor leaves the holder's instance as the only one.
     */
    private BookmarkDb() {}

    private static class SingletonHolder {
        static BookmarkDb instance = new BookmarkDb();
    }
}

/*
 * Stores saved pages in the "archive" table through a single instance. Writes run on
 * AsyncTaskDatabaseExecutor tasks, and the whole table is read through a loader. createArchivePage
 * looks for a row with the same url and either inserts a new row, writing its id back into the
 * model, or hands off to updateArchivePage, which rewrites rows by url.
 * archivePageModelsFromCursor maps rows to models for the loader.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;

import com.renronor.browser.app.models.ArchivePageModel;

import java.util.ArrayList;
import java.util.List;

public class ArchiveDb {

    private static final String TABLE_NAME = "archive";

    public static ArchiveDb getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The listener receives true when a row was inserted and false when an existing url was
     * updated instead.
     */
    public void createArchivePage(final ArchivePageModel archivePageModel, AsyncTaskDatabaseExecutor.OnResultListener<Boolean> listener) {

        new AsyncTaskDatabaseExecutor<ArchivePageModel, Void, Boolean>(listener) {
            @Override
            protected Boolean doInBackground(ArchivePageModel... archivePageModels) {
                ArchivePageModel currentModel = archivePageModels[0];

                long insertId;
                // Every row is read and compared in code rather than filtered by a WHERE clause,
                // so the cost grows with the table.
                Cursor cursor =
                        DatabaseHelper.getInstance().getWritableDatabase().
                                query(TABLE_NAME, null, null, null, null, null, null);

                // equals is called on the new model's url, so that url must not be null.
                String currentModelUrl = currentModel.getUrl();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String modelUrl = cursor.getString(cursor.getColumnIndex("url"));
                        if (currentModelUrl.equals(modelUrl)) {
                            // Closed before the early return so the cursor does not outlive the
                            // task.
                            cursor.close();
                            // The update runs as a separate task that is not awaited, so the
                            // listener may get false before that update is done.
                            updateArchivePage(currentModel);
                            return false;
                        }
                    }
                    cursor.close();
                    insertId = DatabaseHelper.getInstance().getWritableDatabase()
                            .insert(TABLE_NAME, null, DatabaseHelper.archivePageToCv(archivePageModels[0]));
                    // The id returned by insert is written back so the model can later be deleted;
                    // insert returns -1 on failure.
                    currentModel.setId(insertId);

                } else {
                    // With no cursor, the row is inserted without a duplicate check.
                    insertId = DatabaseHelper.getInstance().getWritableDatabase()
                            .insert(TABLE_NAME, null, DatabaseHelper.archivePageToCv(archivePageModels[0]));
                    currentModel.setId(insertId);
                }

                return true;
            }
        }.execute(archivePageModel);
    }

    /**
     * Has no listener, and rows are matched by url, so every row with that url gets the model's
     * values.
     */
    public void updateArchivePage(final ArchivePageModel archivePage) {

        new AsyncTaskDatabaseExecutor<ArchivePageModel, Void, Integer>(null) {
            @Override
            protected Integer doInBackground(ArchivePageModel... archivePages) {
                String selection = "url = ?";

                return DatabaseHelper.getInstance().getWritableDatabase().update(TABLE_NAME,
                        DatabaseHelper.archivePageToCv(archivePages[0]), selection,
                        new String[]{String.valueOf(archivePages[0].getUrl())});
            }

        }.execute(archivePage);
    }

    /**
     * Deletes by the model's id, so the model must come from an insert or a read of this table.
     * The listener gets the count of deleted rows once the delete is done.
     */
    public void deleteArchivePage(ArchivePageModel archivePage, AsyncTaskDatabaseExecutor.OnResultListener<Integer> listener) {
        new AsyncTaskDatabaseExecutor<Long, Void, Integer>(listener) {
            @Override
            protected Integer doInBackground(Long... longs) {
                String selection = "_id = ?";
                return DatabaseHelper.getInstance().getWritableDatabase().
                        delete(TABLE_NAME, selection, new String[]{longs[0].toString()});
            }
        }.execute(archivePage.getId());
    }

    /**
     * Reads from the cursor's current position onward, so a fresh cursor yields every row; a null
     * cursor gives an empty list, and closing is left to the caller.
     */
    public static List<ArchivePageModel> archivePageModelsFromCursor(Cursor cursor) {
        List<ArchivePageModel> archivePages = new ArrayList<>();
        if (cursor != null) {
            int index = cursor.getColumnIndex("_id");
            int index_url = cursor.getColumnIndex("url");
            int index_img_path = cursor.getColumnIndex("image_path");
            int index_title = cursor.getColumnIndex("title");
            int index_html_string_source = cursor.getColumnIndex("html_string_source");
            int index_date = cursor.getColumnIndex("creation_time");
            while (cursor.moveToNext()) {
                ArchivePageModel archivePage = new ArchivePageModel();
                archivePage.setId(cursor.getLong(index));
                archivePage.setUrl(cursor.getString(index_url));
                // The html_string_source column is what the model exposes as its file path.
                archivePage.setPathToFile(cursor.getString(index_html_string_source));
                archivePage.setImgPath(cursor.getString(index_img_path));
                archivePage.setTitle(cursor.getString(index_title));
                archivePage.setCreationTime(cursor.getString(index_date));
                archivePages.add(archivePage);
            }
        }
        return archivePages;
    }

    /**
     * Loader that queries the whole table on a background thread and closes the cursor once the
     * rows are mapped.
     */
    public static class ArchivePageListReader extends AsyncTaskObjectLoader<List<ArchivePageModel>> {

        public ArchivePageListReader(Context context) {
            super(context);
        }

        @Override
        public List<ArchivePageModel> loadInBackground() {
            //perform loading + read from DB
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().
                    query(TABLE_NAME,
                            null, null, null, null, null, null
                    );

            List<ArchivePageModel> archivePages = archivePageModelsFromCursor(cursor);

            if (cursor != null) {
                cursor.close();
            }

            return archivePages;
        }
    }

    private ArchiveDb() {}

    private static class SingletonHolder {
        static ArchiveDb instance = new ArchiveDb();
    }

}

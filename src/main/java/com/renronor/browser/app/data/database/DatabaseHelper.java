/*
 * Owns the app's single SQLite database. It holds the table schemas, builds them on first open,
 * migrates older files, and turns model objects into ContentValues rows that the per-table classes
 * insert. A Context must be handed to attachToApp before the first getInstance call. Every caller
 * then shares one helper and its connection. Reads and writes go through getReadableDatabase or
 * getWritableDatabase on that instance, usually from a background task such as AsyncTaskClear.
 */
package com.renronor.browser.app.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renronor.browser.app.models.ArchivePageModel;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.models.UrlGeoModel;

import java.nio.channels.NotYetConnectedException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that a thread seeing a non-null reference also sees the fully built helper,
     * which the double-checked lock in getInstance relies on.
     */
    private static volatile DatabaseHelper instance;

    /**
     * Lazily builds the one helper. The null check is repeated inside the lock so that two threads
     * racing past the first check still create only one instance. Throws NotYetConnectedException
     * while attachToApp has not yet supplied a Context.
     */
    public static DatabaseHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (DatabaseHelper.class)
            {
                if (instance == null)
                {
                    if (context == null)
                        throw new NotYetConnectedException();

                    instance = new DatabaseHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * Read only when the helper is first built, so changing it later does not affect an existing
     * instance.
     */
    private static Context context;

    public static void attachToApp(Context context)
    {
        DatabaseHelper.context = context;
    }

    public static final int LOADER_PARTNERS = 1;
    public static final int LOADER_URLS = 2;
    public static final int LOADER_TABS = 3;
    public static final int LOADER_BOOKMARKS = 4;
    public static final int LOADER_HISTORY = 5;
    public static final int LOADER_MOST_VISITED = 6;

    /**
     * IF NOT EXISTS lets onUpgrade run this again on a file that already has the table without an
     * error. The flag column holds 1 or 0.
     */
    private static final String CREATE_GEO_URL_TABLE = "CREATE TABLE IF NOT EXISTS geoUrls ("
            + "_id integer primary key autoincrement,"
            + "url text,"
            + UrlGeoModel.IS_GEO_ALLOWED + " integer"
            + ");";

    /**
     * Unlike the geoUrls and pickedUrls schemas, this has no IF NOT EXISTS, so running it against
     * an existing table raises an SQL error. The same holds for partners, tabs, bookmarks and
     * history.
     */
    private static final String CREATE_ARCHIVE_TABLE = "CREATE TABLE archive ("
            + "_id integer primary key autoincrement,"
            + "html_string_source text,"
            + "creation_time text,"
            + "url text, "
            + "title text,"
            + "image_path text"
            + ");";

    /**
     * SQLite fills creation_time with the local date and time when a row is inserted without it,
     * which is why urlToCv supplies only the url.
     */
    private static final String CREATE_URL_TABLE = "CREATE TABLE IF NOT EXISTS pickedUrls ("
            + "_id integer primary key autoincrement," +
            "creation_time" + " DATE DEFAULT (datetime('now','localtime'))," +
            "url text" + " );";

    /**
     * _id has no autoincrement here. partnerToCv writes the partner's own id into it, so two
     * partners with the same id cannot both be stored.
     */
    private static final String CREATE_PARTNERS_TABLE = "CREATE TABLE partners ("
            + "_id integer primary key,"
            + "commissionValue float,"
            + "friendlyUrl text,"
            + "name text,"
            + "partnerExtId text,"
            + "commissionType integer,"

            + "shoppingUrl text,"
            + "partnerType integer,"
            + "url text"
            + " );";

    private static final String CREATE_TABS_TABLE = "CREATE TABLE tabs ("
            + "_id integer primary key autoincrement,"
            + "url text,"
            + "title text,"
            + "image_path text,"
            + "is_incognito integer"
            + ");";

    private static final String CREATE_BOOKMARKS_TABLE = "CREATE TABLE bookmarks ("
            + "_id integer primary key autoincrement,"
            + "url text,"
            + "title text,"
            + "image_path text"
            + ");";

    /**
     * date defaults to the local datetime text at insert time, and HistoryDb orders by it.
     */
    private static final String CREATE_HISTORY_TABLE = "CREATE TABLE history ("
            + "_id integer primary key autoincrement,"
            + "url text,"
            + "title text,"
            + "date DATE DEFAULT (datetime('now','localtime'))"
            + ");";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file's version is lower.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Used by HistoryDb to parse the date column. It covers only the day part of the stored
     * datetime text.
     */
    public static final String SQLITE_DATEFORMAT = "yyyy-MM-dd";

    private DatabaseHelper(Context context) {
        super(context, "browserDatabase", null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not exist, creating all seven tables at the current
     * schema.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(CREATE_PARTNERS_TABLE);
        sqLiteDatabase.execSQL(CREATE_ARCHIVE_TABLE);
        sqLiteDatabase.execSQL(CREATE_URL_TABLE);
        sqLiteDatabase.execSQL(CREATE_TABS_TABLE);
        sqLiteDatabase.execSQL(CREATE_BOOKMARKS_TABLE);
        sqLiteDatabase.execSQL(CREATE_HISTORY_TABLE);
        sqLiteDatabase.execSQL(CREATE_GEO_URL_TABLE);
    }

    /**
     * Steps are cumulative by starting version. From version 1 both blocks run: partnerType is
     * added, with existing partners getting 1, and then the url tables are rebuilt. From 2, 3 or 4
     * only the second block runs, and from 5 nothing runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if(oldVersion == 1) {
            sqLiteDatabase.execSQL("ALTER TABLE partners ADD COLUMN partnerType INTEGER DEFAULT 1" );
        }
        if(oldVersion <= 4) {
            // Drops tables named urls and users, which no schema here creates, then makes sure
            // geoUrls and pickedUrls exist.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS urls");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS users");

            sqLiteDatabase.execSQL(CREATE_GEO_URL_TABLE);
            sqLiteDatabase.execSQL(CREATE_URL_TABLE);
        }
    }

    public static ContentValues historyToCv(PageModel historyPage) {
        ContentValues cv = new ContentValues();
        cv.put("url", historyPage.getUrl());
        cv.put("title", historyPage.getTitle());
        return cv;
    }

    public static ContentValues urlToCv(String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        return cv;
    }

    public static ContentValues geoUrlToCv(UrlGeoModel geoUrl) {
        ContentValues cv = new ContentValues();
        cv.put("url", geoUrl.getUrl());
        // Booleans are stored as 1 or 0, and GeoDb reads them back as "equal to 1".
        cv.put(UrlGeoModel.IS_GEO_ALLOWED, geoUrl.isGeoAllowed() ? 1 : 0);
        return cv;
    }

    public static ContentValues archivePageToCv(ArchivePageModel archivePage) {
        ContentValues cv = new ContentValues();
        cv.put("url", archivePage.getUrl());
        // The column named for HTML source stores the path of the saved file, not the markup
        // itself.
        cv.put("html_string_source", archivePage.getPathToFile());
        cv.put("image_path", archivePage.getImgPath());
        cv.put("title", archivePage.getTitle());

        // Stamps the row with the day of conversion as two-digit day, two-digit month and
        // four-digit year joined by hyphens, which is not the SQLITE_DATEFORMAT order.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        cv.put("creation_time", dateFormat.format(date));
        return cv;
    }

    public static ContentValues partnerToCv(PartnerModel partner) {
        ContentValues cv = new ContentValues();
        // Uses the partner's id as the primary key rather than letting SQLite assign one.
        cv.put("_id", partner.getPartnerId());
        cv.put("commissionValue", partner.getCommissionValue());
        cv.put("friendlyUrl", partner.getFriendlyUrl());
        cv.put("name", partner.getName());
        cv.put("partnerExtId", partner.getPartnerExtId());
        cv.put("commissionType", partner.getCommissionType());

        cv.put("partnerType", partner.getPartnerType());
        cv.put("url", partner.getUrl());
        cv.put("shoppingUrl", partner.getShoppingUrl());

        return cv;
    }

    public static ContentValues pageToCv(PageModel page) {
        ContentValues cv = new ContentValues();
        cv.put("url", page.getUrl());
        cv.put("image_path", page.getImgPath());
        cv.put("title", page.getTitle());
        return cv;
    }

    public static ContentValues tabToCv(TabModel tab) {
        // A TabModel is first converted as its PageModel part, so tab rows share the url,
        // image_path and title handling with pages. The incognito flag is then added as 1 or 0.
        ContentValues cv = pageToCv(tab);
        cv.put("is_incognito", tab.isIncognito() ? 1 : 0);
        return cv;
    }

    /**
     * Runs the matching CREATE statement on the writable database. A name with no case below does
     * nothing.
     */
    public void createTable(String name) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        switch (name) {
            case "partners":
                sqLiteDatabase.execSQL(CREATE_PARTNERS_TABLE);
                break;
            case "archive":
                sqLiteDatabase.execSQL(CREATE_ARCHIVE_TABLE);
                break;
            case "pickedUrls":
                sqLiteDatabase.execSQL(CREATE_URL_TABLE);
                break;
            case "tabs":
                sqLiteDatabase.execSQL(CREATE_TABS_TABLE);
                break;
            case "bookmarks":
                sqLiteDatabase.execSQL(CREATE_BOOKMARKS_TABLE);
                break;
            case "history":
                sqLiteDatabase.execSQL(CREATE_HISTORY_TABLE);
                break;
        }
    }

    /**
     * Deleting with a null where clause removes every row of each named table but keeps the table
     * itself. Names are used exactly as given.
     */
    public void clearTable(String... tableNames) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        for(String tableName : tableNames) {
            sqLiteDatabase.delete(tableName, null, null);
        }
    }

    /**
     * An inner class, so it is created from a helper instance, as in helper.new
     * AsyncTaskClear(listener).execute("tabs", "history"), and clears those tables off the calling
     * thread. The listener may be null.
     */
    public class AsyncTaskClear extends AsyncTaskDatabaseExecutor<String, Void, Void> {

        public AsyncTaskClear(@Nullable OnResultListener<Void> listener) {
            super(listener);
        }

        @Override
        protected Void doInBackground(String... tableNames) {
            DatabaseHelper.this.clearTable(tableNames);
            return null;
        }
    }

}

/*
 * Stores, for each url, whether geolocation access was allowed, in the geoUrls table. insertUrl
 * writes on a background task with no callback, getUrlExistAsync looks up one url and reports the
 * match or null through a listener, and UrlListReader loads every row. All three use the
 * cursor-to-model converters here. The db field is taken from DatabaseHelper when the singleton is
 * first built, so DatabaseHelper.attachToApp must have run before GeoDb.getInstance is first
 * called.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renronor.browser.app.models.UrlGeoModel;

import java.util.ArrayList;
import java.util.List;

public class GeoDb  {

    /**
     * Evaluated while the holder class initializes. If DatabaseHelper.getInstance throws here,
     * that initialization fails, and later getInstance calls fail as well.
     */
    private DatabaseHelper db = DatabaseHelper.getInstance();
    private static final String TABLE_NAME = "geoUrls";

    /**
     * The holder class loads on the first getInstance call, which gives lazy, thread-safe creation
     * without explicit locking.
     */
    private static class SingletonHolder {
        public static final GeoDb instance = new GeoDb();
    }

    public static GeoDb getInstance()
    {
        return SingletonHolder.instance;
    }

    private GeoDb(){}

    /**
     * Inserts without checking for an existing row, so recording the same url twice leaves two
     * rows.
     */
    public void insertUrl(UrlGeoModel geoUrl)
    {
        new AsyncTaskDatabaseExecutor<UrlGeoModel, Void, Void>(null)
        {
            @Override
            protected Void doInBackground(UrlGeoModel... geoUrls)
            {
                db.getWritableDatabase().insert(TABLE_NAME, null, DatabaseHelper.geoUrlToCv(geoUrls[0]));
                return null;
            }
        }.execute(geoUrl);
    }


    /**
     * Queries an exact url match with LIMIT 1. The listener receives the model, or null when no
     * row matches.
     */
    public void getUrlExistAsync( String url, AsyncTaskDatabaseExecutor.OnResultListener<UrlGeoModel> listener)
    {
        new AsyncTaskDatabaseExecutor<String, Void, UrlGeoModel>(listener)
        {
            @Override
            protected UrlGeoModel doInBackground(String... urls)
            {
                SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
                Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, "url=?", new String[]{urls[0]}, null, null, null, "1");
                UrlGeoModel urlGeo = modelFromCursor(cursor);
                if (cursor != null)
                    cursor.close();
                return urlGeo;
            }
        }.execute(url);
    }

    /**
     * Reads only the first row and returns null for a null or empty cursor.
     */
    public UrlGeoModel modelFromCursor(Cursor cursor)
    {
        UrlGeoModel geoUrl = null;

        if (cursor != null && cursor.moveToFirst())
        {
            int colIndexId = cursor.getColumnIndex("_id");
            int colIndexUrl = cursor.getColumnIndex("url");
            int colUrlGeo = cursor.getColumnIndex(UrlGeoModel.IS_GEO_ALLOWED);

            geoUrl = new UrlGeoModel();

            geoUrl.setGeoAllowed(cursor.getInt(colUrlGeo) == 1);
            geoUrl.setUrl(cursor.getString(colIndexUrl));
            geoUrl.setId(cursor.getLong(colIndexId));
        }

        return  geoUrl;

    }


    /**
     * Walks with moveToNext from the cursor's current position, so a freshly queried cursor yields
     * every row. A null cursor gives an empty list.
     */
    public static List<UrlGeoModel> urlsFromCursor(Cursor cursor)
    {
        List<UrlGeoModel> urls = new ArrayList<>();

        if (cursor != null)
        {
            int colIndexId = cursor.getColumnIndex("_id");
            int colIndexUrl = cursor.getColumnIndex("url");
            int colUrlGeo = cursor.getColumnIndex(UrlGeoModel.IS_GEO_ALLOWED);

            while (cursor.moveToNext())
            {
                UrlGeoModel  geoUrl = new UrlGeoModel();

                geoUrl.setGeoAllowed(cursor.getInt(colUrlGeo) == 1);
                geoUrl.setUrl(cursor.getString(colIndexUrl));
                geoUrl.setId(cursor.getLong(colIndexId));

                urls.add(geoUrl);
            }
        }

        return  urls;

    }

    public static class UrlListReader extends AsyncTaskObjectLoader<List<UrlGeoModel>>
    {
        public UrlListReader(Context context)
        {
            super(context);
        }

        @Override
        public List<UrlGeoModel> loadInBackground()
        {
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
            List<UrlGeoModel> urls = urlsFromCursor(cursor);
            if (cursor != null)
                cursor.close();
            return urls;
        }
    }
}

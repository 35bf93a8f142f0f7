/*
 * Keeps a local copy of the partner list in the partners table. refreshPartners replaces the whole
 * table with a new list on a background task. PartnersListReader loads the table back through
 * partnerModelsFromCursor, which maps each column onto a PartnerModel.
 */
package com.renronor.browser.app.data.database;

import android.content.Context;
import android.database.Cursor;

import com.renronor.browser.app.models.PartnerModel;

import java.util.ArrayList;
import java.util.List;

public class PartnersDb {

    private static final String TABLE_NAME = "partners";

    private static class SingletonHolder
    {
        public static final PartnersDb instance = new PartnersDb();
    }

    public static PartnersDb getInstance()
    {
        return SingletonHolder.instance;
    }

    private PartnersDb(){}


    /**
     * Clears the table and then inserts each given partner, in list order, on a background thread,
     * so an empty list leaves the table empty. Partner ids are the primary key, so a later partner
     * whose id was already inserted is not stored.
     */
    public void refreshPartners( List<PartnerModel> partners )
    {
        new AsyncTaskDatabaseExecutor<PartnerModel, Void, Void>(null)
        {
            @Override
            protected Void doInBackground(PartnerModel... partnerModels)
            {
                // The clear must come first so that partners missing from the new list do not
                // survive.
                DatabaseHelper.getInstance().clearTable(TABLE_NAME);
                for (PartnerModel partner : partnerModels) {
                    DatabaseHelper.getInstance().getWritableDatabase().insert(TABLE_NAME, null, DatabaseHelper.partnerToCv(partner));
                }
                return null;
            }
        }.execute(partners.toArray(new PartnerModel[partners.size()]));
    }

    /**
     * Reads every remaining row of the cursor. A null cursor gives an empty list.
     */
    public static List<PartnerModel> partnerModelsFromCursor(Cursor cursor)
    {
        List<PartnerModel> partnerModels = new ArrayList<>();

        if (cursor != null)
        {
            int colIndexId = cursor.getColumnIndex("_id");
            int colIndexCVal = cursor.getColumnIndex("commissionValue");
            int colIndexFUrl = cursor.getColumnIndex("friendlyUrl");
            int colIndexName = cursor.getColumnIndex("name");
            int colIndexPExtId = cursor.getColumnIndex("partnerExtId");
            int colIndexComType = cursor.getColumnIndex("commissionType");

            int colIndexPartnerType = cursor.getColumnIndex("partnerType");
            int colIndexUrl = cursor.getColumnIndex("url");
            int colIndexShoppingUrl = cursor.getColumnIndex("shoppingUrl");

            while (cursor.moveToNext())
            {
                PartnerModel partnerModel = new PartnerModel();

                // _id holds the partner's own id, as written by partnerToCv.
                partnerModel.setPartnerId(cursor.getInt(colIndexId));
                partnerModel.setCommissionValue(cursor.getFloat(colIndexCVal));
                partnerModel.setFriendlyUrl(cursor.getString(colIndexFUrl));
                partnerModel.setName(cursor.getString(colIndexName));
                partnerModel.setPartnerExtId(cursor.getString(colIndexPExtId));

                partnerModel.setCommissionType(cursor.getInt(colIndexComType));
                // Rows carried over from a version 1 database got partnerType 1 when the column
                // was added.
                partnerModel.setPartnerType(cursor.getInt(colIndexPartnerType));
                partnerModel.setUrl(cursor.getString(colIndexUrl));
                partnerModel.setShoppingUrl(cursor.getString(colIndexShoppingUrl));

                partnerModels.add(partnerModel);
            }
        }

        return partnerModels;
    }

    public static class PartnersListReader extends AsyncTaskObjectLoader<List<PartnerModel>>
    {
        public PartnersListReader(Context context)
        {
            super(context);
        }

        @Override
        public List<PartnerModel> loadInBackground()
        {
            // Selects all columns with no ordering, so rows come in whatever order SQLite returns
            // them.
            Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
            List<PartnerModel> list = partnerModelsFromCursor(cursor);
            if (cursor != null)
                cursor.close();
            return  list;
        }
    }
}

/*
 * Carries an ArchivePageModel across an Android Parcel as a Parceler ParcelWrapper. writeToParcel
 * writes the model's fields in a fixed order, and the Parcel constructor reads them back in that
 * same order into a fresh model, so the two sequences must always change together. CREATOR
 * rebuilds wrappers from parcels, and getParcel hands back the wrapped model.
 */
package com.renronor.browser.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcelable wrapper for {@link ArchivePageModel}.
 */
public class ArchivePageModel$$Parcelable
    implements Parcelable, ParcelWrapper<com.renronor.browser.app.models.ArchivePageModel>
{

    private com.renronor.browser.app.models.ArchivePageModel archivePageModel;

    /**
     * Reads pathToFile, creationTime, the id marker and id, title, imgPath, date and url, exactly
     * mirroring writeToParcel.
     */
    public ArchivePageModel$$Parcelable(Parcel parcel$$10) {
        com.renronor.browser.app.models.ArchivePageModel archivePageModel$$11 = new com.renronor.browser.app.models.ArchivePageModel();
        archivePageModel$$11.setPathToFile((java.lang.String) parcel$$10 .readString());
        archivePageModel$$11 .setCreationTime((java.lang.String) parcel$$10 .readString());
        // The id is preceded by a marker written as -1 when the id is null
        if (parcel$$10 .readInt() != -1) {
            // With a -1 marker setId is not called, so the id keeps whatever default the new
            // ArchivePageModel has.
            archivePageModel$$11 .setId(parcel$$10 .readLong());
        }
        archivePageModel$$11 .setTitle((java.lang.String) parcel$$10 .readString());
        archivePageModel$$11 .setImgPath((java.lang.String) parcel$$10 .readString());
        // The Date travels through Java serialization, which pairs with writeSerializable on the
        // writing side.
        archivePageModel$$11 .setDate((java.util.Date) parcel$$10 .readSerializable());
        archivePageModel$$11 .setUrl((java.lang.String) parcel$$10 .readString());
        archivePageModel = archivePageModel$$11;
    }

    public ArchivePageModel$$Parcelable(com.renronor.browser.app.models.ArchivePageModel archivePageModel$$12) {
        archivePageModel = archivePageModel$$12;
    }

    @Override
    public void writeToParcel(Parcel parcel$$13, int flags) {
        parcel$$13 .writeString(((java.lang.String) archivePageModel .getPathToFile()));
        parcel$$13 .writeString(((java.lang.String) archivePageModel .getCreationTime()));
        // A null id is written as the single int -1. Otherwise 1 is written followed by the long,
        // so id 42 becomes 1 then 42.
        if (((java.lang.Long) archivePageModel .getId()) == null) {
            parcel$$13 .writeInt(((int) -1));
        } else {
            parcel$$13 .writeInt(((int) 1));
            parcel$$13 .writeLong((((java.lang.Long) archivePageModel .getId())));
        }
        parcel$$13 .writeString(((java.lang.String) archivePageModel .getTitle()));
        parcel$$13 .writeString(((java.lang.String) archivePageModel .getImgPath()));
        parcel$$13 .writeSerializable(((java.util.Date) archivePageModel .getDate()));
        parcel$$13 .writeString(((java.lang.String) archivePageModel .getUrl()));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public com.renronor.browser.app.models.ArchivePageModel getParcel() {
        return archivePageModel;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild wrappers and arrays of wrappers from a
     * Parcel.
     */
    public static final Parcelable.Creator<com.renronor.browser.app.models.ArchivePageModel$$Parcelable > CREATOR = new Parcelable.Creator<com.renronor.browser.app.models.ArchivePageModel$$Parcelable > () {


        @Override
        public com.renronor.browser.app.models.ArchivePageModel$$Parcelable createFromParcel(Parcel parcel$$14) {
            return new com.renronor.browser.app.models.ArchivePageModel$$Parcelable(parcel$$14);

        }

        @Override
        public com.renronor.browser.app.models.ArchivePageModel$$Parcelable[] newArray(int size) {
            return new com.renronor.browser.app.models.ArchivePageModel$$Parcelable[size] ;
        }

    }
    ;}

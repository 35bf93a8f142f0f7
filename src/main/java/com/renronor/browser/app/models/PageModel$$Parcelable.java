/*
 * Moves a PageModel across a Parcel. The PageModel constructor wraps an existing object for
 * writing, and CREATOR rebuilds one by reading the fields back. getParcel hands the wrapped model
 * out.
 */
package com.renronor.browser.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.ParcelWrapper;

/**
 * Parcel wrapper for PageModel, found by Parcels.wrap through its name. The constructor reads the
 * fields in the order writeToParcel writes them.
 */
public class PageModel$$Parcelable implements Parcelable, ParcelWrapper<PageModel> {
    /**
     * Parcelable requires a public static CREATOR field, which the system finds by reflection.
     */
    public static final PageModel$$Parcelable.PageModelCreator CREATOR = new PageModel$$Parcelable.PageModelCreator();
    private PageModel pageModel;

    /**
     * Reading must follow writeToParcel's order exactly, so a new field has to be added at the
     * same position in both.
     */
    public PageModel$$Parcelable(Parcel in) {
        pageModel = new PageModel();
        // A leading -1 marks a null id; any other int means a long follows.
        pageModel.id = in.readInt() < 0 ? null : in.readLong();
        pageModel.title = in.readString();
        pageModel.imgPath = in.readString();
        // The Date travels as a Serializable, and a null date is written and read back as null.
        pageModel.date = (Date) in.readSerializable();
        pageModel.url = in.readString();
    }

    public PageModel$$Parcelable(PageModel pageModel) {
        this.pageModel = pageModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (pageModel.id == null) {
            // For example, an id of 42 writes 1 then 42L, while a null id writes only -1 with no
            // long after it.
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(pageModel.id);
        }
        dest.writeString(pageModel.title);
        dest.writeString(pageModel.imgPath);
        dest.writeSerializable(pageModel.date);
        dest.writeString(pageModel.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PageModel getParcel() {
        return pageModel;
    }

    private static final class PageModelCreator implements Creator<PageModel$$Parcelable> {
        public PageModel$$Parcelable createFromParcel(Parcel source) {
            return new PageModel$$Parcelable(source);
        }

        public PageModel$$Parcelable[] newArray(int size) {
            return new PageModel$$Parcelable[size];
        }
    }
}

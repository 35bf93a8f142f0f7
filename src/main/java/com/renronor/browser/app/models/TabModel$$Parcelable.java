/*
 * Carries a TabModel through an Android Parcel. writeToParcel writes its fields, and the Parcel
 * constructor reads them back in exactly the same order, so any field added to one must be added
 * at the same position in the other. CREATOR is the factory Android uses to rebuild instances, and
 * getParcel unwraps the model.
 */
package com.renronor.browser.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.ParcelWrapper;

public class TabModel$$Parcelable implements Parcelable, ParcelWrapper<TabModel> {
    public static final TabModel$$Parcelable.TabModelCreator CREATOR = new TabModel$$Parcelable.TabModelCreator();
    private TabModel tabModel;

    public TabModel$$Parcelable(Parcel in) {
        tabModel = new TabModel();
        tabModel.isIncognito = in.readInt() == 1;
        // A marker int comes before the id. The writer puts -1 for null, or 1 followed by the
        // long. Any negative marker is read as null, and no long is consumed.
        tabModel.id = in.readInt() < 0 ? null : in.readLong() ;
        tabModel.title = in.readString();
        tabModel.imgPath = in.readString();
        tabModel.date = (Date) in.readSerializable();
        tabModel.url = in.readString();
    }

    public TabModel$$Parcelable(TabModel tabModel) {
        this.tabModel = tabModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tabModel.isIncognito ? 1 : 0);
        if (tabModel.id == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeLong(tabModel.id);
        }
        dest.writeString(tabModel.title);
        dest.writeString(tabModel.imgPath);
        dest.writeSerializable(tabModel.date);
        dest.writeString(tabModel.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public TabModel getParcel() {
        return tabModel;
    }

    private static final class TabModelCreator implements Creator<TabModel$$Parcelable> {
        public TabModel$$Parcelable createFromParcel(Parcel source) {
            return new TabModel$$Parcelable(source);
        }

        public TabModel$$Parcelable[] newArray(int size) {
            return new TabModel$$Parcelable[size];
        }
    }
}

/*
 * Carries a single PurchaseModel across Android Parcel boundaries as a Parceler ParcelWrapper,
 * using the same layout as each purchase inside PurchaseHistoryContainerModel$$Parcelable.
 * writeToParcel emits purchaseAmount, isPending, purchaseDate, earnedAmount and the partner in
 * that order, and the Parcel constructor reads them back in the same order, so the two must change
 * together. A flag goes before each nullable number and before the partner: -1 for null, 1 for
 * present.
 */
package com.renronor.browser.app.models.purchaseHistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.PartnerModel$$PackageHelper;

import java.util.Date;

import org.parceler.ParcelWrapper;

public class PurchaseModel$$Parcelable implements Parcelable, ParcelWrapper<PurchaseModel> {

    /**
     * Android finds this field by name when unmarshalling; its Creator calls the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator();

    /**
     * The wrapped model; it must be non-null when writeToParcel runs.
     */
    private PurchaseModel purchaseModel;

    public PurchaseModel$$Parcelable(PurchaseModel purchaseModel) {
        this.purchaseModel = purchaseModel;
    }

    @Override
    public PurchaseModel getParcel() {
        return purchaseModel;
    }

    /**
     * Builds a new PurchaseModel and fills its package-private fields straight from the parcel in
     * write order.
     */
    public PurchaseModel$$Parcelable(android.os.Parcel in) {
        purchaseModel = new PurchaseModel();
        Float purchaseAmount = null;
        // A flag of 0 or more means a float follows; -1 leaves the amount null. For a stream
        // starting -1, 1, purchaseAmount reads as null and isPending as true.
        int purchaseAmountIsNullFlag = in.readInt();
        if (purchaseAmountIsNullFlag > -1) {
            purchaseAmount = in.readFloat();
        }
        purchaseModel.purchaseAmount = purchaseAmount;
        purchaseModel.isPending = (in.readInt() == 1 ? true : false);
        // purchaseDate goes through Java serialization and is cast back to Date.
        purchaseModel.purchaseDate = (Date)in.readSerializable();
        Float earnedAmount = null;
        int earnedAmountIsNullFlag = in.readInt();
        if (earnedAmountIsNullFlag > -1) {
            earnedAmount = in.readFloat();
        }
        purchaseModel.earnedAmount = earnedAmount;
        com.renronor.browser.app.models.PartnerModel partnerModel = null;
        // Only -1 means no partner; any other flag reads the full partner block.
        int partnerModelIsNullFlag = in.readInt();
        if (partnerModelIsNullFlag != -1) {
            partnerModel = readPartnerModel(in);
        }
        purchaseModel.partnerModel = partnerModel;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A purchaseAmount of 9.99 is written as 1 then 9.99; null is written as -1 with nothing
        // after it.
        if (purchaseModel.purchaseAmount == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(purchaseModel.purchaseAmount);
        }
        parcel.writeInt(purchaseModel.isPending ? 1 : 0);
        parcel.writeSerializable(purchaseModel.purchaseDate);
        if (purchaseModel.earnedAmount == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(purchaseModel.earnedAmount);
        }
        // The partner's flag must be written before its fields so the reader calls
        // readPartnerModel only when fields follow.
        if (purchaseModel.partnerModel == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writePartnerModel(purchaseModel.partnerModel, parcel, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static final class Creator implements android.os.Parcelable.Creator<PurchaseModel$$Parcelable> {

        @Override
        public PurchaseModel$$Parcelable createFromParcel(Parcel in) {
            return new PurchaseModel$$Parcelable(in);
        }

        @Override
        public PurchaseModel$$Parcelable[] newArray(int size) {
            return new PurchaseModel$$Parcelable[size];
        }
    }

    /**
     * Reads the partner fields in the order writePartnerModel writes them, setting each through
     * PartnerModel$$PackageHelper; partnerId and commissionValue stay null when their flag is -1.
     */
    private com.renronor.browser.app.models.PartnerModel readPartnerModel(Parcel parcel) {
        com.renronor.browser.app.models.PartnerModel parcel1 = new PartnerModel();
        PartnerModel$$PackageHelper.accessPartnerModel$FS$partnerLogoUrl(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$friendlyUrl(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$shoppingUrl(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$name(parcel1, parcel.readString());
        Integer partnerId = null;
        int partnerIdIsNullFlag = parcel.readInt();
        if (partnerIdIsNullFlag > -1) {
            partnerId = parcel.readInt();
        }
        PartnerModel$$PackageHelper.accessPartnerModel$FS$partnerId(parcel1, partnerId);
        Float commissionValue = null;
        int commissionValueIsNullFlag = parcel.readInt();
        if (commissionValueIsNullFlag > -1) {
            commissionValue = parcel.readFloat();
        }
        PartnerModel$$PackageHelper.accessPartnerModel$FS$commissionValue(parcel1, commissionValue);
        PartnerModel$$PackageHelper.accessPartnerModel$FS$partnerExtId(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$partnerType(parcel1, parcel.readInt());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$url(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$commissionType(parcel1, parcel.readInt());
        return parcel1;
    }

    /**
     * Writes the four strings, then flagged partnerId and commissionValue, then partnerExtId,
     * partnerType, url and commissionType; the two int fields carry no flag.
     */
    private void writePartnerModel(com.renronor.browser.app.models.PartnerModel t, Parcel parcel, int flags) {
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$partnerLogoUrl(t));
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$friendlyUrl(t));
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$shoppingUrl(t));
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$name(t));
        if (PartnerModel$$PackageHelper.accessPartnerModel$FG$partnerId(t) == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeInt(PartnerModel$$PackageHelper.accessPartnerModel$FG$partnerId(t));
        }
        if (PartnerModel$$PackageHelper.accessPartnerModel$FG$commissionValue(t) == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(PartnerModel$$PackageHelper.accessPartnerModel$FG$commissionValue(t));
        }
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$partnerExtId(t));
        parcel.writeInt(PartnerModel$$PackageHelper.accessPartnerModel$FG$partnerType(t));
        parcel.writeString(PartnerModel$$PackageHelper.accessPartnerModel$FG$url(t));
        parcel.writeInt(PartnerModel$$PackageHelper.accessPartnerModel$FG$commissionType(t));
    }
}

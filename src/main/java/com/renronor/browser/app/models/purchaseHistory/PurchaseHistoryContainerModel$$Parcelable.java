/*
 * Carries a PurchaseHistoryContainerModel across Android Parcel boundaries as a Parceler
 * ParcelWrapper. The first constructor wraps a live model, the Parcel constructor builds a new
 * one, and getParcel returns whichever model is held. writeToParcel and the Parcel constructor
 * must walk the same sequence: redemption codes, then pending purchases, then confirmed purchases.
 * Each list goes out as its size, or -1 for a null list, and each element as a flag (-1 null, 1
 * present) followed by its fields. The private helpers handle one element type each, and the
 * purchase helpers call the partner helpers for the nested PartnerModel.
 */
package com.renronor.browser.app.models.purchaseHistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.PartnerModel$$PackageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.ParcelWrapper;

public class PurchaseHistoryContainerModel$$Parcelable implements Parcelable, ParcelWrapper<PurchaseHistoryContainerModel> {

    /**
     * Android finds this field by name when unmarshalling; its createFromParcel runs the Parcel
     * constructor, which holds the read order.
     */
    public static final Creator CREATOR = new Creator();

    /**
     * The wrapped model; writeToParcel reads its lists directly, so it must be non-null by the
     * time the wrapper is written.
     */
    private PurchaseHistoryContainerModel model;

    /**
     * Keeps the caller's instance rather than a copy, so changes made to it before writing show up
     * in the parcel.
     */
    public PurchaseHistoryContainerModel$$Parcelable(PurchaseHistoryContainerModel model) {
        this.model = model;
    }

    @Override
    public PurchaseHistoryContainerModel getParcel() {
        return model;
    }

    /**
     * Reads the parcel in the exact order writeToParcel wrote it and assigns the package-private
     * list fields directly; reading any value out of order would misalign every value after it.
     */
    public PurchaseHistoryContainerModel$$Parcelable(android.os.Parcel in) {
        model = new PurchaseHistoryContainerModel();
        // Size -1 restores a null list, 0 an empty one. For a written list [codeA, null], the
        // stream holds 2, then flag 1 and codeA's three fields, then flag -1 with no fields.
        int redeemCodesSize = in.readInt();

        List<com.renronor.browser.app.models.purchaseHistory.RedeemDataModel> redeemCodesTemp;
        // Any negative size, not only -1, yields null here.
        if (redeemCodesSize < 0) {
            redeemCodesTemp = null;
        } else {
            redeemCodesTemp = new ArrayList<com.renronor.browser.app.models.purchaseHistory.RedeemDataModel>(redeemCodesSize);
            // Each pass consumes one flag and, when present, one element's fields, so null entries
            // and element positions survive the round trip.
            for (int i = 0; i < redeemCodesSize; i++) {
                com.renronor.browser.app.models.purchaseHistory.RedeemDataModel redeemCodesT;
                int redeemCodesTIsNullFlag = in.readInt();
                // Only -1 marks a null element; any other flag value is taken as present.
                if (redeemCodesTIsNullFlag == -1) {
                    redeemCodesT = null;
                } else {
                    redeemCodesT = readRedeemDataModel(in);
                }
                redeemCodesTemp.add(redeemCodesT);
            }
        }
        model.redeemCodes = redeemCodesTemp;
        // Pending purchases follow the redemption codes, with the same size and per-element flag
        // layout.
        int pendingCoinsSize = in.readInt();

        List<com.renronor.browser.app.models.purchaseHistory.PurchaseModel> pendingCoinsTemp;
        if (pendingCoinsSize < 0) {
            pendingCoinsTemp = null;
        } else {
            pendingCoinsTemp = new ArrayList<com.renronor.browser.app.models.purchaseHistory.PurchaseModel>(pendingCoinsSize);
            for (int i = 0; i < pendingCoinsSize; i++) {
                com.renronor.browser.app.models.purchaseHistory.PurchaseModel pendingCoinsT;
                int pendingCoinsTIsNullFlag = in.readInt();
                if (pendingCoinsTIsNullFlag == -1) {
                    pendingCoinsT = null;
                } else {
                    pendingCoinsT = readPurchaseModel(in);
                }
                pendingCoinsTemp.add(pendingCoinsT);
            }
        }
        model.pendingCoins = pendingCoinsTemp;
        // Confirmed purchases come last and, like the pending list, decode each element with
        // readPurchaseModel.
        int confirmedCoinsSize = in.readInt();

        List<com.renronor.browser.app.models.purchaseHistory.PurchaseModel> confirmedCoinsTemp;
        if (confirmedCoinsSize < 0) {
            confirmedCoinsTemp = null;
        } else {
            confirmedCoinsTemp = new ArrayList<com.renronor.browser.app.models.purchaseHistory.PurchaseModel>(confirmedCoinsSize);
            for (int i = 0; i < confirmedCoinsSize; i++) {
                com.renronor.browser.app.models.purchaseHistory.PurchaseModel confirmedCoinsT;
                int confirmedCoinsTIsNullFlag = in.readInt();
                if (confirmedCoinsTIsNullFlag == -1) {
                    confirmedCoinsT = null;
                } else {
                    confirmedCoinsT = readPurchaseModel(in);
                }
                confirmedCoinsTemp.add(confirmedCoinsT);
            }
        }
        model.confirmedCoins = confirmedCoinsTemp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here fixes the read order in the Parcel constructor; a null list writes
        // only -1 and no elements, while an empty list writes 0.
        if (model.redeemCodes == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(model.redeemCodes.size());
            for (RedeemDataModel t : model.redeemCodes) {
                // A flag goes before every element so the reader can tell a null entry from real
                // fields.
                if (t == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    writeRedeemDataModel(t, parcel, flags);
                }

            }
        }
        // Pending purchases next, in the same layout as the redemption codes.
        if (model.pendingCoins == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(model.pendingCoins.size());
            for (PurchaseModel t : model.pendingCoins) {
                if (t == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    writePurchaseModel(t, parcel, flags);
                }

            }
        }
        if (model.confirmedCoins == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(model.confirmedCoins.size());
            for (PurchaseModel t : model.confirmedCoins) {
                if (t == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(1);
                    writePurchaseModel(t, parcel, flags);
                }

            }
        }
    }

    /**
     * Returns 0 because none of the written values needs special handling such as file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads amount as a float, redeemedOn through Java serialization cast to Date, then code as a
     * string, matching writeRedeemDataModel; none of these three has a presence flag of its own.
     */
    private com.renronor.browser.app.models.purchaseHistory.RedeemDataModel readRedeemDataModel(Parcel parcel) {
        com.renronor.browser.app.models.purchaseHistory.RedeemDataModel parcel1 = new RedeemDataModel();
        parcel1.amount = parcel.readFloat();
        parcel1.redeemedOn = (Date)parcel.readSerializable();
        parcel1.code = parcel.readString();
        return parcel1;
    }

    /**
     * Mirrors writePurchaseModel: purchaseAmount, isPending, purchaseDate, earnedAmount, then the
     * partner. Nullable Floats carry a flag first, so a purchaseAmount of 12.5 arrives as flag 1
     * then 12.5, while a null one is just -1 with no float after it.
     */
    private com.renronor.browser.app.models.purchaseHistory.PurchaseModel readPurchaseModel(Parcel parcel) {
        com.renronor.browser.app.models.purchaseHistory.PurchaseModel parcel1 = new PurchaseModel();
        Float purchaseAmount = null;
        int purchaseAmountIsNullFlag = parcel.readInt();
        // For the amounts any flag of 0 or more counts as present; the partner check below tests
        // for exactly -1 instead.
        if (purchaseAmountIsNullFlag > -1) {
            purchaseAmount = parcel.readFloat();
        }
        parcel1.purchaseAmount = purchaseAmount;
        // isPending is stored as 1 or 0; any value other than 1 reads back as false.
        parcel1.isPending = (parcel.readInt() == 1 ? true : false);
        parcel1.purchaseDate = (Date)parcel.readSerializable();
        Float earnedAmount = null;
        int earnedAmountIsNullFlag = parcel.readInt();
        if (earnedAmountIsNullFlag > -1) {
            earnedAmount = parcel.readFloat();
        }
        parcel1.earnedAmount = earnedAmount;
        com.renronor.browser.app.models.PartnerModel partnerModel = null;
        int partnerModelIsNullFlag = parcel.readInt();
        if (partnerModelIsNullFlag != -1) {
            partnerModel = readPartnerModel(parcel);
        }
        parcel1.partnerModel = partnerModel;
        return parcel1;
    }

    /**
     * Sets PartnerModel's fields through PartnerModel$$PackageHelper accessors rather than by
     * direct assignment, in the order writePartnerModel writes them: four strings, flagged
     * partnerId and commissionValue, partnerExtId, partnerType, url and commissionType.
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
        // partnerType and commissionType are plain ints with no presence flag.
        PartnerModel$$PackageHelper.accessPartnerModel$FS$partnerType(parcel1, parcel.readInt());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$url(parcel1, parcel.readString());
        PartnerModel$$PackageHelper.accessPartnerModel$FS$commissionType(parcel1, parcel.readInt());
        return parcel1;
    }

    /**
     * Writes amount, redeemedOn and code in the order readRedeemDataModel reads them back.
     */
    private void writeRedeemDataModel(com.renronor.browser.app.models.purchaseHistory.RedeemDataModel t, Parcel parcel, int flags) {
        parcel.writeFloat(t.amount);
        parcel.writeSerializable(t.redeemedOn);
        parcel.writeString(t.code);
    }

    /**
     * Each nullable field is written as -1 alone when null, or 1 followed by the value; isPending
     * becomes 1 or 0, and the partner's fields follow only after its own flag of 1.
     */
    private void writePurchaseModel(com.renronor.browser.app.models.purchaseHistory.PurchaseModel t, Parcel parcel, int flags) {
        if (t.purchaseAmount == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(t.purchaseAmount);
        }
        parcel.writeInt(t.isPending ? 1 : 0);
        parcel.writeSerializable(t.purchaseDate);
        if (t.earnedAmount == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeFloat(t.earnedAmount);
        }
        if (t.partnerModel == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writePartnerModel(t.partnerModel, parcel, flags);
        }
    }

    /**
     * Each nullable number is fetched twice, once for the null check and once for the value;
     * strings, null ones included, go through writeString as they are.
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

    /**
     * Used by Android to rebuild wrappers one at a time and to allocate arrays of them for
     * parceled arrays.
     */
    private static final class Creator implements android.os.Parcelable.Creator<PurchaseHistoryContainerModel$$Parcelable> {

        @Override
        public PurchaseHistoryContainerModel$$Parcelable createFromParcel(Parcel in) {
            return new PurchaseHistoryContainerModel$$Parcelable(in);
        }

        @Override
        public PurchaseHistoryContainerModel$$Parcelable[] newArray(int size) {
            return new PurchaseHistoryContainerModel$$Parcelable[size];
        }
    }
}

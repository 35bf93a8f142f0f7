/*
 * Lets a RedeemDataModel travel through Android Parcels. The model constructor wraps an existing
 * instance, and the Parcel constructor builds a fresh model by reading its fields back.
 * writeToParcel and the Parcel constructor must handle amount, redeemedOn and code in the same
 * order, because Parcel data carries no field names. Adding a field means changing both methods in
 * step.
 */
package com.renronor.browser.app.models.purchaseHistory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.ParcelWrapper;

public class RedeemDataModel$$Parcelable implements Parcelable, ParcelWrapper<com.renronor.browser.app.models.purchaseHistory.RedeemDataModel> {

  private com.renronor.browser.app.models.purchaseHistory.RedeemDataModel redeemDataModel;

  public RedeemDataModel$$Parcelable(com.renronor.browser.app.models.purchaseHistory.RedeemDataModel redeemDataModel$$2) {
    this.redeemDataModel = redeemDataModel$$2;
  }

  @SuppressWarnings("unchecked")
  public RedeemDataModel$$Parcelable(Parcel parcel$$3) {
    this.redeemDataModel = new com.renronor.browser.app.models.purchaseHistory.RedeemDataModel();
    redeemDataModel.amount = parcel$$3.readFloat();
    // The Date goes through Java serialization, so a null redeemedOn that was written as null
    // comes back as null.
    redeemDataModel.redeemedOn = (Date)parcel$$3.readSerializable();
    redeemDataModel.code = parcel$$3.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    parcel$$0.writeFloat(redeemDataModel.amount);
    parcel$$0.writeSerializable(redeemDataModel.redeemedOn);
    parcel$$0.writeString(redeemDataModel.code);
  }

  @Override
  public com.renronor.browser.app.models.purchaseHistory.RedeemDataModel getParcel() {
    return redeemDataModel;
  }

  /**
   * Android looks up this public static CREATOR field when unparcelling. newArray only allocates
   * the array, and its elements stay null.
   */
  public static final Creator CREATOR = new Creator();
  private static final class Creator implements Parcelable.Creator<RedeemDataModel$$Parcelable> {

    @SuppressWarnings("unchecked")
    @Override
    public RedeemDataModel$$Parcelable createFromParcel(Parcel parcel$$1) {
      return new RedeemDataModel$$Parcelable(parcel$$1);
    }

    @Override
    public RedeemDataModel$$Parcelable[] newArray(int size) {
      return new RedeemDataModel$$Parcelable[size];
    }
  }
}

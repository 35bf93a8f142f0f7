/*
 * Wraps a PartnerModel so Android can pass it through a Parcel. writeToParcel writes the ten
 * fields in one fixed order, and the Parcel constructor reads them back in that same order. A
 * Parcel holds no field names, so the two must stay in step; any mismatch shifts every later
 * value.
 */
package com.renronor.browser.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class PartnerModel$$Parcelable implements Parcelable, ParcelWrapper<PartnerModel> {

	private PartnerModel partnerModel;
	/**
	 * Android finds this static field by the name CREATOR to rebuild the wrapper from a Parcel.
	 */
	public static final PartnerModel$$Parcelable.Creator CREATOR = new PartnerModel$$Parcelable.Creator();

	private static final class Creator implements Parcelable.Creator<PartnerModel$$Parcelable> {
		@Override
		public PartnerModel$$Parcelable createFromParcel(Parcel parcel) {
			return new PartnerModel$$Parcelable(parcel);
		}
		
		@Override
		public PartnerModel$$Parcelable[] newArray(int size) {
			return new PartnerModel$$Parcelable[size];
		}
	}

	public PartnerModel$$Parcelable(Parcel parcel) {
		// Uses PartnerModel's no-argument constructor, then sets its package-private fields
		// directly.
		partnerModel = new PartnerModel();
		partnerModel.partnerLogoUrl = parcel.readString();
		partnerModel.friendlyUrl = parcel.readString();
		partnerModel.shoppingUrl = parcel.readString();
		partnerModel.name = parcel.readString();
		// a negative marker means the boxed value was null
		Integer partnerId;
		// This first int is only a flag; the value itself is read only when the flag is not
		// negative.
		if (parcel.readInt() < 0) {
			partnerId = null;
		} else {
			partnerId = parcel.readInt();
		}
		partnerModel.partnerId = partnerId;
		Float commissionValue;
		if (parcel.readInt() < 0) {
			commissionValue = null;
		} else {
			commissionValue = parcel.readFloat();
		}
		partnerModel.commissionValue = commissionValue;
		partnerModel.partnerExtId = parcel.readString();
		partnerModel.partnerType = parcel.readInt();
		partnerModel.url = parcel.readString();
		partnerModel.commissionType = parcel.readInt();
	}

	/**
	 * Keeps the given instance itself, so later changes to it show up in what is written.
	 */
	public PartnerModel$$Parcelable(PartnerModel model) {
		this.partnerModel = model;
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(partnerModel.partnerLogoUrl);
		parcel.writeString(partnerModel.friendlyUrl);
		parcel.writeString(partnerModel.shoppingUrl);
		parcel.writeString(partnerModel.name);
		// For example, partnerId 42 writes 1 then 42, while null writes only -1, and the reader
		// then skips the value read.
		if (partnerModel.partnerId == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			parcel.writeInt(partnerModel.partnerId);
		}
		if (partnerModel.commissionValue == null) {
			parcel.writeInt(-1);
		} else {
			parcel.writeInt(1);
			parcel.writeFloat(partnerModel.commissionValue);
		}
		parcel.writeString(partnerModel.partnerExtId);
		// partnerType and commissionType are primitive ints, so they need no null marker.
		parcel.writeInt(partnerModel.partnerType);
		parcel.writeString(partnerModel.url);
		parcel.writeInt(partnerModel.commissionType);
	}

	@Override
	public PartnerModel getParcel() {
		return partnerModel;
	}

}

/*
 * Gives static read and write access to all ten PartnerModel fields from this package. Each $FG$
 * method returns one field and each $FS$ method assigns one, going straight to the field and not
 * through PartnerModel's getters or setters. This works only because those fields are
 * package-private and this class is in the same package, so making them private would break every
 * method here.
 */
package com.renronor.browser.app.models;

public class PartnerModel$$PackageHelper {
	/**
	 * Throws NullPointerException on a null partnerModel; every method here dereferences its
	 * argument the same way.
	 */
	public static String accessPartnerModel$FG$partnerExtId(PartnerModel partnerModel) {
		return partnerModel.partnerExtId;
	}

	public static String accessPartnerModel$FG$name(PartnerModel partnerModel) {
		return partnerModel.name;
	}

	public static Float accessPartnerModel$FG$commissionValue(PartnerModel partnerModel) {
		return partnerModel.commissionValue;
	}

	/**
	 * partnerType and commissionType are primitive ints, so these accessors cannot carry null, and
	 * a partner that never had them set reads 0.
	 */
	public static int accessPartnerModel$FG$partnerType(PartnerModel partnerModel) {
		return partnerModel.partnerType;
	}

	public static String accessPartnerModel$FG$url(PartnerModel partnerModel) {
		return partnerModel.url;
	}

	public static String accessPartnerModel$FG$partnerLogoUrl(PartnerModel partnerModel) {
		return partnerModel.partnerLogoUrl;
	}

	/**
	 * partnerId and commissionValue are boxed, so these accessors may return or store null.
	 */
	public static Integer accessPartnerModel$FG$partnerId(PartnerModel partnerModel) {
		return partnerModel.partnerId;
	}

	public static String accessPartnerModel$FG$friendlyUrl(PartnerModel partnerModel) {
		return partnerModel.friendlyUrl;
	}

	public static int accessPartnerModel$FG$commissionType(PartnerModel partnerModel) {
		return partnerModel.commissionType;
	}

	public static String accessPartnerModel$FG$shoppingUrl(PartnerModel partnerModel) {
		return partnerModel.shoppingUrl;
	}

	/**
	 * Setters store the given reference with no checks, so null Strings and null boxed values are
	 * accepted.
	 */
	public static void accessPartnerModel$FS$partnerExtId(PartnerModel partnerModel, String value) {
		partnerModel.partnerExtId = value;
	}

	public static void accessPartnerModel$FS$name(PartnerModel partnerModel, String value) {
		partnerModel.name = value;
	}

	public static void accessPartnerModel$FS$commissionValue(PartnerModel partnerModel, Float value) {
		partnerModel.commissionValue = value;
	}

	public static void accessPartnerModel$FS$partnerType(PartnerModel partnerModel, int value) {
		partnerModel.partnerType = value;
	}

	public static void accessPartnerModel$FS$url(PartnerModel partnerModel, String value) {
		partnerModel.url = value;
	}

	public static void accessPartnerModel$FS$partnerLogoUrl(PartnerModel partnerModel, String value) {
		partnerModel.partnerLogoUrl = value;
	}

	public static void accessPartnerModel$FS$partnerId(PartnerModel partnerModel, Integer value) {
		partnerModel.partnerId = value;
	}

	public static void accessPartnerModel$FS$friendlyUrl(PartnerModel partnerModel, String value) {
		partnerModel.friendlyUrl = value;
	}

	public static void accessPartnerModel$FS$commissionType(PartnerModel partnerModel, int value) {
		partnerModel.commissionType = value;
	}

	public static void accessPartnerModel$FS$shoppingUrl(PartnerModel partnerModel, String value) {
		partnerModel.shoppingUrl = value;
	}
}

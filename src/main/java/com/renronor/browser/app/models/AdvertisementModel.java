package com.renronor.browser.app.models;

import java.util.List;

/**
 * Object to hold an advertisement: its sponsor, partners and image
 */
public class AdvertisementModel {

    /**
     * Package-private fields with no accessors; only code in this package can read them.
     */
    SponsorModel    sponsor;
    List<PartnerModel> partners;
    String          imageUrl;

    public AdvertisementModel(SponsorModel sponsor, List<PartnerModel> partners, String imageUrl) {

        this.sponsor = sponsor;
        this.partners = partners;
        this.imageUrl = imageUrl;
    }
}

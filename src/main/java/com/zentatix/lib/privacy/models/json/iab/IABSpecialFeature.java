package com.zentatix.lib.privacy.models.json.iab;

/** An IAB special feature, from vendor_list.json. */
public class IABSpecialFeature extends TCCategory {
    /**
     * containsCategory checks type 3 against a vendor's special features.
     */
    @Override
    public int getCategoryType() {
        return 3;
    }
}

package com.zentatix.lib.privacy.models.json.iab;

/** An IAB feature, from vendor_list.json. */
public class IABFeature extends TCCategory {
    /**
     * containsCategory checks type 2 against a vendor's features.
     */
    @Override
    public int getCategoryType() {
        return 2;
    }
}

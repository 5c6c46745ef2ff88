package com.zentatix.lib.privacy.models.json.iab;

/** An IAB special purpose, from vendor_list.json. */
public class IABSpecialPurpose extends TCCategory {
    /**
     * containsCategory checks type 1 against a vendor's special purposes.
     */
    @Override
    public int getCategoryType() {
        return 1;
    }
}

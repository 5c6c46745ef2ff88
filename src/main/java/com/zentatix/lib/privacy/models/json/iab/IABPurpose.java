package com.zentatix.lib.privacy.models.json.iab;

/** An IAB purpose, from vendor_list.json. */
public class IABPurpose extends TCCategory {
    /**
     * containsCategory checks type 0 against a vendor's purposes and legitimate-interest purposes.
     */
    @Override
    public int getCategoryType() {
        return 0;
    }
}

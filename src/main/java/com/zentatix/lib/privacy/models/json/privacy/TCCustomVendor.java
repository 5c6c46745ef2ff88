package com.zentatix.lib.privacy.models.json.privacy;

/** A vendor of privacy.json, tied to categories by their related_vendors. */
public class TCCustomVendor extends TCVendor {
    @Override
    public boolean isCustomVendor() {
        return true;
    }

    public boolean containsCategory(TCCustomCategory category) {
        // A category without a related_vendors list matches no vendor rather than throwing.
        return category.getRelated_vendors() != null && category.getRelated_vendors().contains(getId());
    }
}

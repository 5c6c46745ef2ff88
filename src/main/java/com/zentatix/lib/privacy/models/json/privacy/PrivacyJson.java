/*
 * Top of the parsed configuration. The fields use the short names categories and vendors, while
 * the getters call them custom. Any section absent from the JSON reads back as null.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.List;

/** privacy.json: the custom categories and vendors, the texts and the customisation. */
public class PrivacyJson {
    private List<TCCustomCategory> categories;
    private List<TCCustomVendor> vendors;
    private Texts texts;
    private Customisation customisation;

    public List<TCCustomCategory> getCustomCategories() {
        return categories;
    }

    public List<TCCustomVendor> getCustomVendors() {
        return vendors;
    }

    public Texts getTexts() {
        return texts;
    }

    public Customisation getCustomisation() {
        return customisation;
    }
}

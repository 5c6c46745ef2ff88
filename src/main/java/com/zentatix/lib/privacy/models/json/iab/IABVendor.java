/*
 * Gson model of a vendor of vendor_list.json: lists of category ids, plus cookie data.
 * containsCategory matches a TCCategory against the list picked by its type code, the one each IAB
 * subclass returns: 0 purpose, 1 special purpose, 2 feature, 3 special feature.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

import java.util.List;

/** A vendor of vendor_list.json, with the ids of its categories. */
public class IABVendor extends TCVendor {
    private List<Integer> purposes;
    private List<Integer> legIntPurposes;
    private List<Integer> specialPurposes;
    private List<Integer> features;
    private List<Integer> specialFeatures;
    /**
     * Boxed types stay null when the entry has no such field.
     */
    private Long cookieMaxAgeSeconds;
    private String usesNonCookieAccess;

    public List<Integer> getPurposes() {
        return purposes;
    }

    public List<Integer> getLegIntPurposes() {
        return legIntPurposes;
    }

    public List<Integer> getSpecialPurposes() {
        return specialPurposes;
    }

    public List<Integer> getFeatures() {
        return features;
    }

    public List<Integer> getSpecialFeatures() {
        return specialFeatures;
    }

    public Long getCookieMaxAgeSeconds() {
        return cookieMaxAgeSeconds;
    }

    public String getUsesNonCookieAccess() {
        return usesNonCookieAccess;
    }

    /** A purpose counts under consent or legitimate interest. */
    public boolean containsCategory(TCCategory category) {
        // For example, a purpose with id 3 matches when 3 is in purposes or in legIntPurposes; a
        // list missing from the JSON is null here and makes this throw.
        switch (category.getCategoryType()) {
            case 0:
                return purposes.contains(category.getId()) || legIntPurposes.contains(category.getId());
            case 1:
                return specialPurposes.contains(category.getId());
            case 2:
                return features.contains(category.getId());
            case 3:
                return specialFeatures.contains(category.getId());
            default:
                // Any other type code, as from a category that is not an IAB one, matches nothing.
                return false;
        }
    }
}

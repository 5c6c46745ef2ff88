/*
 * Node of a tree of custom categories. getCategoryType always answers 4, so TCCategory counts it
 * as custom and never as IAB. Sub-categories nest the same type, and related_vendors holds vendor
 * ids.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;

import java.util.List;

/** A category of privacy.json, with its sub-categories and the ids of its vendors. */
public class TCCustomCategory extends TCCategory {
    private List<TCCustomCategory> subcategories;
    private List<Integer> related_vendors;
    private boolean mandatory;
    /**
     * Transient, so JSON parsing leaves it unset. It stays null until setParentCategory is called,
     * and isSubCategory depends only on that call.
     */
    private transient TCCustomCategory parentCategory;

    @Override
    public int getCategoryType() {
        return 4;
    }

    public List<TCCustomCategory> getSubcategories() {
        return subcategories;
    }

    public List<Integer> getRelated_vendors() {
        return related_vendors;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public TCCustomCategory getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(TCCustomCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public boolean isSubCategory() {
        return parentCategory != null;
    }
}

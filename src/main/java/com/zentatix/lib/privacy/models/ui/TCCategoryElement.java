package com.zentatix.lib.privacy.models.ui;

/**
 * The heading of a section of IAB categories (purposes, special purposes, features...).
 */
public class TCCategoryElement extends TCSimpleLabelElement {
    public TCCategoryElement(String text) {
        // Style 1 is TCSimpleLabelElement's bold heading style.
        super(1, text);
    }
}

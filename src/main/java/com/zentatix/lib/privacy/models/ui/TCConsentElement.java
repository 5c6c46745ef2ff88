package com.zentatix.lib.privacy.models.ui;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A category row: its consent state, whether the user gets a switch for it, and its sub-categories.
 */
public class TCConsentElement extends TCSettingsViewElement {
    private final TCCategory category;
    private final boolean hasSwitch;
    /**
     * Starts false. Only the two setters change it.
     */
    private boolean explicitlyConsented;
    /**
     * Final and created once, so getSubElements never returns null. It returns the live list, not
     * a copy.
     */
    private final List<TCConsentElement> subElements = new ArrayList<>();

    /**
     * hasSwitch is fixed here, so whether the row offers a switch can't change later.
     */
    public TCConsentElement(TCCategory category, boolean hasSwitch) {
        this.category = category;
        this.hasSwitch = hasSwitch;
    }

    public TCCategory getCategory() {
        return category;
    }

    public boolean hasSwitch() {
        return hasSwitch;
    }

    public boolean isExplicitlyConsented() {
        return explicitlyConsented;
    }

    public void setExplicitlyConsented(boolean explicitlyConsented) {
        this.explicitlyConsented = explicitlyConsented;
    }

    /** A saved "1" is a consent; anything else, "" included, is none. */
    public void setExplicitlyConsented(String savedValue) {
        this.explicitlyConsented = "1".equals(savedValue);
    }

    /** True for a mandatory custom category, which the user can't switch off. */
    public boolean isMandatoryConsented() {
        // Only custom categories can be mandatory, so an IAB category always gives false here.
        return category instanceof TCCustomCategory && ((TCCustomCategory) category).isMandatory();
    }

    public void addSubElement(TCConsentElement subElement) {
        subElements.add(subElement);
    }

    public List<TCConsentElement> getSubElements() {
        return subElements;
    }
}

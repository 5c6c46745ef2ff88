/*
 * Builds and keeps the element lists shown by the privacy consent screens, and turns the user's
 * switches into a consent map that is handed to TCPrivacy. The consent (purposes) list is built
 * lazily from the parsed privacy JSON, either in an IAB layout with per-section offsets or in a
 * custom-category-only layout, and each switch is seeded from shared preferences; the vendors list
 * is rebuilt on every request, optionally filtered by a category. Two nullable lists double as
 * state flags: while a list is null, consent is read from shared preferences and cascades are
 * written there; once it is built, the in-memory switches are used instead. Toggling a category
 * cascades to sub-categories, parent categories and related vendors, and the save, accept-all and
 * refuse-all handlers collect one map of string values keyed by the PRIVACY_CAT_, PRIVACY_FEAT_,
 * PRIVACY_VEN_ and acm_ prefixes. Saving clears both lists, so the next opening reloads them from
 * preferences.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomVendor;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;
import com.zentatix.lib.privacy.models.json.privacy.Texts;
import com.zentatix.lib.privacy.models.ui.TCCategoryElement;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCPrivacyUIManager {
    /**
     * Context used for every shared-preferences read and write in this class; it is the one passed
     * to the constructor.
     */
    Context appContext;

    /**
     * Parser taken from TCPrivacy at construction; its lists are the source of every category and
     * vendor shown here, and vendor switch states are stored on its vendor objects.
     */
    private final TCPrivacyJsonParser jsonParser;
    /**
     * Singleton fetched once; the user-interaction handlers pass the collected consent map to it.
     */
    private TCPrivacy privacy;

    TCPopUpFragment mHomeFragment;
    /**
     * When set, it is refreshed after a sub-category toggle changes a parent category's state.
     */
    TCPurposesFragment mManagePurposesFragment;
    TCVendorsFragment mManageVendorsFragment;

    // Used by the 'consent' (purposes) section of the home view
    private ArrayList<TCSettingsViewElement> consentCategoriesViewsElements;
    /**
     * Start indexes of each section within consentCategoriesViewsElements. The position of an item
     * in its parser list plus its section offset gives its element index, which is how
     * getIabCatViewElement and getCustomCategoryElement find an element without searching. They
     * are only valid after the list was built and are reassigned on each rebuild.
     */
    private int purposesOffset;
    private int specialPurposesOffset;
    private int featuresOffset;
    private int specialFeaturesOffset;
    /**
     * Index of the first custom category element; in the non-IAB layout it ends up counting the
     * two to four labels added by addContent.
     */
    private int customCategoriesOffset;

    // Used by vendors view
    private ArrayList<TCSettingsViewElement> vendorsViewsElements;


    // MARK : - Init
    TCPrivacyUIManager(Context context) {
        this.appContext = context;
        this.privacy = TCPrivacy.getInstance();

        jsonParser = privacy.getJsonParser();

        // IAB data is parsed here, before any view list can be built, and only when IAB mode is
        // on.
        if (privacy.enableIAB) {
            jsonParser.parseIABFiles();
        }
    }

    // MARK : - Privacy views helpers
    public List<TCSettingsViewElement> generateVendorsViewElements(TCCategory category) {
        TCPrivacy privacy = TCPrivacy.getInstance();

        // Both branches replace vendorsViewsElements with a new list, so each call returns a fresh
        // list and the previous one is no longer updated here.
        if (privacy.enableIAB) {
            // we have to create a list of elements for vendors fragment
            generateIABVendorsViewsElements(category);
        } else {
            generateNonIABVendorsViewsElements(category);
        }

        // Can be an empty list, for example when a category matches no vendor in IAB mode, or hold
        // only the two heading labels in non-IAB mode.
        return vendorsViewsElements;
    }

    private void initIabUIViewsElements()
    {
        // A fresh list each time; the offsets below are recomputed from scratch to match it.
        consentCategoriesViewsElements = new ArrayList<>();

        // Check and setup the order of cats and purposes lists
        List<String> order = jsonParser.getPrivacyJson().getCustomisation().getOrder();

        // Only the first entry of the customisation order matters, compared case-insensitively
        // with "custom"; any other value, an empty list or a null list puts IAB categories first.
        if (order != null && order.size() > 0 && order.get(0).toLowerCase().equals("custom")) {
            // Starting at zero, addCustomCategoriesViewsElements bumps it past its section label,
            // so custom categories start at index 1 when they come first.
            customCategoriesOffset = 0;
            // Then we start with custom categories
            addCustomCategoriesViewsElements();
            // IAB sections start right after whatever the custom block added, which is nothing
            // when there are no client custom categories.
            purposesOffset = consentCategoriesViewsElements.size();
            addIABCategoriesViewsElements();
        } else {
            // We can start with IAB categories
            purposesOffset = 0;
            // Worked layout with 3 purposes, 1 special purpose, 2 features and 1 special feature:
            // label at 0, purpose header at 1, purposes at 2 to 4 (purposesOffset 2), header at 5,
            // special purpose at 6 (specialPurposesOffset 6), header at 7, features at 8 and 9
            // (featuresOffset 8), header at 10, special feature at 11 (specialFeaturesOffset 11).
            addIABCategoriesViewsElements();
            // Custom categories follow the last IAB element; their label is then counted by
            // addCustomCategoriesViewsElements.
            customCategoriesOffset = consentCategoriesViewsElements.size();
            addCustomCategoriesViewsElements();
        }
    }

    private void initNonIabUIViewsElements()
    {
        consentCategoriesViewsElements = new ArrayList<>();

        // Reset before addContent, which increments it once per label it adds, so custom
        // categories begin right after the header labels.
        customCategoriesOffset = 0;
        addContent();

        // Only top-level categories become list entries; subcategories are nested as sub-elements,
        // so a category's list index equals its position in the category list plus the offset.
        for (TCCustomCategory category : getPrivacyJson().getCustomCategories() ) {
            TCConsentElement element = new TCConsentElement(category, true);
            // Custom categories use their own id in the key, PRIVACY_CAT_<id>, with no offset,
            // unlike IAB purposes.
            String perUserConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + element.getCategory().getId(), appContext);
            element.setExplicitlyConsented(perUserConsent);

            if (category.getSubcategories() != null && !category.getSubcategories().isEmpty()) {
                for (TCCustomCategory subCategory : category.getSubcategories()) {
                    // Links the subcategory to its parent so getCustomCatViewElement and
                    // recheckRelatedCategories can reach the parent element later.
                    subCategory.setParentCategory(category);
                    TCConsentElement subElement = new TCConsentElement(subCategory, true);
                    String perUserConsentForSub = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + subCategory.getId(), appContext);
                    subElement.setExplicitlyConsented(perUserConsentForSub);
                    element.addSubElement(subElement);
                }
            }

            consentCategoriesViewsElements.add(element);
        }
    }

    private void addIABCategoriesViewsElements() {
        Texts texts = jsonParser.getPrivacyJson().getTexts();

        try {
            // Section label first; every add in this method is matched by an offset increment, so
            // each offset always equals the next free index when its section starts.
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1, texts.getPurposes().getTitle()));
            purposesOffset++;

            // PURPOSES
            if (!jsonParser.getPurposesIAB().isEmpty()) {
                consentCategoriesViewsElements.add(new TCCategoryElement(texts.getGeneric().getPurposeDef()));
                purposesOffset++;
            }

            // Each section's offset starts where the previous one ended and is then pushed past
            // every item, and the next section's header, before that section begins.
            specialPurposesOffset = purposesOffset;
            for (IABPurpose purpose : jsonParser.getPurposesIAB()) {
                TCConsentElement element = new TCConsentElement(purpose, true);
                // IAB purposes are read from key PRIVACY_CAT_(id * 2 + TC_PURPOSE_OFFSET - 1), the
                // lower of the two keys collectIABCatAndVendorsUiConsents writes for a purpose;
                // for purpose 3 that is PRIVACY_CAT_(5 + TC_PURPOSE_OFFSET).
                String perUserConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + (element.getCategory().getId() * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET - 1), appContext);
                element.setExplicitlyConsented(perUserConsent);
                consentCategoriesViewsElements.add(element);
                specialPurposesOffset++;
            }

            // SPECIAL PURPOSES
            if (!jsonParser.getSpecialPurposesIAB().isEmpty()) {
                consentCategoriesViewsElements.add(new TCCategoryElement(texts.getGeneric().getSpecialPurposeDef()));
                specialPurposesOffset++;
            }

            // No consent for Special purposes
            featuresOffset = specialPurposesOffset;
            for (IABSpecialPurpose purpose : jsonParser.getSpecialPurposesIAB()) {
                // Not seeded from preferences, and never read by
                // collectIABCatAndVendorsUiConsents, which gathers only purposes and special
                // features.
                TCConsentElement element = new TCConsentElement(purpose, false);
                consentCategoriesViewsElements.add(element);
                featuresOffset++;
            }

            // FEATURES
            if (!jsonParser.getFeaturesIAB().isEmpty()) {
                consentCategoriesViewsElements.add(new TCCategoryElement(texts.getGeneric().getFeatureDef()));
                featuresOffset++;
            }

            specialFeaturesOffset = featuresOffset;
            for (IABFeature feature : jsonParser.getFeaturesIAB()) {
                // No consent for features
                TCConsentElement element = new TCConsentElement(feature, false);
                consentCategoriesViewsElements.add(element);
                specialFeaturesOffset++;
            }

            // SPECIAL FEATURES
            if (!jsonParser.getSpecialFeaturesIAB().isEmpty()) {
                consentCategoriesViewsElements.add(new TCCategoryElement(texts.getGeneric().getSpecialFeatureDef()));
                specialFeaturesOffset++;
            }

            for (IABSpecialFeature feature : jsonParser.getSpecialFeaturesIAB()) {
                TCConsentElement element = new TCConsentElement(feature, true);
                // Special features use their own PRIVACY_FEAT_ prefix with the id shifted by
                // TC_SPE_FEATURE_OFFSET, the same key that is written at save time.
                String perUserConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_FEAT_" + (element.getCategory().getId() + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET), appContext);
                element.setExplicitlyConsented(perUserConsent);
                consentCategoriesViewsElements.add(element);
            }

        } catch (Exception e) {
            // Any exception, for example from a missing texts section, is printed and swallowed,
            // leaving the list with whatever was added before it and the offsets at the values
            // they had reached.
            e.printStackTrace();
        }
    }

    private void addCustomCategoriesViewsElements() {
        // The label is added only when client custom categories exist. The loop walks the privacy
        // JSON's custom categories, while getCustomCategoryElement maps client category position i
        // to element i + customCategoriesOffset, so both lists are expected in the same order.
        if (jsonParser.getClientCustomCategories() != null && jsonParser.getClientCustomCategories().size() > 0) {
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1, getPrivacyJson().getTexts().getOthers().getTitle_purpose()));
            customCategoriesOffset++;
            for (TCCustomCategory category : getPrivacyJson().getCustomCategories() ) {
                TCConsentElement element = new TCConsentElement(category, true);
                String perUserConsent = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + element.getCategory().getId(), appContext);
                element.setExplicitlyConsented(perUserConsent);

                // Only a null check here; an empty subcategory list simply adds no sub-elements.
                if (category.getSubcategories() != null) {
                    for (TCCustomCategory subCategory : category.getSubcategories()) {
                        subCategory.setParentCategory(category);
                        TCConsentElement subElement = new TCConsentElement(subCategory, true);
                        String perUserConsentForSub = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + subCategory.getId(), appContext);
                        subElement.setExplicitlyConsented(perUserConsentForSub);
                        element.addSubElement(subElement);
                    }
                }
                consentCategoriesViewsElements.add(element);
            }
        }
    }

    private void addContent() {
        // Adds a title label of type 1, then the plain content label, then the optional policy
        // text and URL labels; each add bumps customCategoriesOffset so it ends just past these
        // labels.
        consentCategoriesViewsElements.add(new TCSimpleLabelElement(1, getPrivacyJson().getTexts().getPurposes().getTitle()));
        customCategoriesOffset++;
        consentCategoriesViewsElements.add(new TCSimpleLabelElement(getPrivacyJson().getTexts().getPurposes().getContent()));
        customCategoriesOffset++;

        String privacy_policy_text = getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_text();
        String privacy_policy_url = getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_url();
        // Policy text and URL are added only when non-null and non-empty, so the offset ends
        // between 2 and 4.
        if (privacy_policy_text != null && !privacy_policy_text.isEmpty()) {
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(1, getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_text()));
            customCategoriesOffset++;
        }
        if (privacy_policy_url != null && !privacy_policy_url.isEmpty()) {
            consentCategoriesViewsElements.add(new TCSimpleLabelElement(2, getPrivacyJson().getTexts().getPurposes().getPrivacy_policy_url()));
            customCategoriesOffset++;
        }
    }

    /**
     * Lazy builder: the list is built only when it is null, that is on first use or after
     * onSaveClick cleared it, so switch states changed by the user survive until then. Every
     * getCatViewElement call relies on this having run first.
     */
    List<TCSettingsViewElement> getConsentCategoriesViewsElements() {
        if (consentCategoriesViewsElements == null) {
            if (TCPrivacy.getInstance().enableIAB) {
                initIabUIViewsElements();
            } else {
                initNonIabUIViewsElements();
            }
        }

        return consentCategoriesViewsElements;
    }

    /**
     * Requires consentCategoriesViewsElements to be built; a category that is not IAB is cast to
     * TCCustomCategory, so it must be a custom one.
     */
    private TCConsentElement getCatViewElement(TCCategory category) {
        if (category.isIabCategory()) {
            return getIabCatViewElement(category);
        } else {
            return getCustomCatViewElement((TCCustomCategory) category);
        }
    }

    /**
     * Type codes 0 to 3 select the purpose, special purpose, feature and special feature lookups,
     * matching the sections built in addIABCategoriesViewsElements; any other type returns null.
     * Example: the second purpose in the parser list, with purposesOffset 2, maps to element 3.
     */
    private TCConsentElement getIabCatViewElement(TCCategory category) {
        int index = -1;
        switch (category.getCategoryType()) {
            case 0:
                index = getPurposeIndexById(category.getId()) + purposesOffset;
                break;
            case 1:
                index = getSpecPurposeIndexById(category.getId()) + specialPurposesOffset;
                break;
            case 2:
                index = getFeatureIndexById(category.getId()) + featuresOffset;
                break;
            case 3:
                index = getSpecFeatureIndexById(category.getId()) + specialFeaturesOffset;
                break;
        }

        if (index >= 0) {
            return (TCConsentElement) consentCategoriesViewsElements.get(index);
        } else {
            return null;
        }
    }

    private TCConsentElement getCustomCatViewElement(TCCustomCategory category) {
        // Subcategories are not list entries, so they are found by id among the parent element's
        // sub-elements; null is returned if the parent element or the id is not found.
        if (category.isSubCategory()) {
            TCConsentElement element = getCustomCategoryElement(category.getParentCategory());
            if (element != null) {
                List<TCConsentElement> subElements = element.getSubElements();
                for (int i = 0; i < subElements.size(); i++) {
                    TCConsentElement el = subElements.get(i);
                    if (el.getCategory().getId().equals(category.getId())) {
                        return el;
                    }
                }
            }
            return null;
        } else {
            return getCustomCategoryElement(category);
        }
    }

    private TCConsentElement getCustomCategoryElement(TCCustomCategory category) {
        // Linear search by id over the client custom categories; the match position plus
        // customCategoriesOffset is the element's list index, so the third category with offset 1
        // is element 3.
        for (int i = 0; i < jsonParser.getClientCustomCategories().size(); i++) {
            if (jsonParser.getClientCustomCategories().get(i).getId().equals(category.getId())) {
                return (TCConsentElement) consentCategoriesViewsElements.get(i + customCategoriesOffset);
            }
        }

        return null;
    }

    /**
     * Keeps the parser's order of features and includes only those whose id appears in the
     * vendor's feature ids; the result is empty when none match.
     */
    List<IABFeature> getFeaturesByVendor(IABVendor vendor) {
        List<IABFeature> vendorFeatures = new ArrayList<>();
        for (IABFeature feature : jsonParser.getFeaturesIAB()) {
            if (vendor.getFeatures().contains(feature.getId())) {
                vendorFeatures.add(feature);
            }
        }

        return vendorFeatures;
    }

    List<IABFeature> getFeaturesIAB() {
        return jsonParser.getFeaturesIAB();
    }

    /**
     * Same filtering over purposes, this time by the vendor's legitimate-interest purpose ids.
     */
    public List<IABPurpose> getLegInterestsByVendor(IABVendor vendor) {
        List<IABPurpose> vendorLI = new ArrayList<>();
        for (IABPurpose purpose : jsonParser.getPurposesIAB()) {
            if (vendor.getLegIntPurposes().contains(purpose.getId())) {
                vendorLI.add(purpose);
            }
        }
        return vendorLI;
    }

    PrivacyJson getPrivacyJson() {
        return jsonParser.getPrivacyJson();
    }

    /**
     * Same filtering over purposes by the vendor's consent purpose ids; the order follows the
     * parser list, not the vendor's list.
     */
    List<IABPurpose> getPurposesByVendor(IABVendor vendor) {
        List<IABPurpose> vendorPurposes = new ArrayList<>();
        for (IABPurpose purpose : jsonParser.getPurposesIAB()) {
            if (vendor.getPurposes().contains(purpose.getId())) {
                vendorPurposes.add(purpose);
            }
        }
        return vendorPurposes;
    }

    List<IABPurpose> getPurposesIAB() {
        return jsonParser.getPurposesIAB();
    }

    /**
     * Same filtering over special features by the vendor's special-feature ids.
     */
    List<IABSpecialFeature> getSpecialFeatureByVendor(IABVendor vendor) {
        List<IABSpecialFeature> vendorSpecFeatures = new ArrayList<>();
        for (IABSpecialFeature feature : jsonParser.getSpecialFeaturesIAB()) {
            if (vendor.getSpecialFeatures().contains(feature.getId())) {
                vendorSpecFeatures.add(feature);
            }
        }
        return vendorSpecFeatures;
    }

    List<IABSpecialFeature> getSpecialFeaturesIAB() {
        return jsonParser.getSpecialFeaturesIAB();
    }

    /**
     * Same filtering over special purposes by the vendor's special-purpose ids.
     */
    List<IABSpecialPurpose> getSpecialPurposesByVendor(IABVendor vendor) {
        List<IABSpecialPurpose> vendorSpecPurposes = new ArrayList<>();
        for (IABSpecialPurpose purpose : jsonParser.getSpecialPurposesIAB()) {
            if (vendor.getSpecialPurposes().contains(purpose.getId())) {
                vendorSpecPurposes.add(purpose);
            }
        }
        return vendorSpecPurposes;
    }

    List<IABSpecialPurpose> getSpecialPurposesIAB() {
        return jsonParser.getSpecialPurposesIAB();
    }

    /**
     * A top-level category and each of its subcategories are tested on their own, so a subcategory
     * can be returned without its parent. recheckCustomVendorsConsent uses this list to decide
     * whether a custom vendor still has an enabled category.
     */
    List<TCCustomCategory> getCustomCategoriesByVendor(TCCustomVendor vendor) {
        List<TCCustomCategory> vendorCategories = new ArrayList<>();

        if (jsonParser.getClientCustomCategories() != null && jsonParser.getClientCustomCategories().size() > 0) {
            for (TCCustomCategory category : jsonParser.getClientCustomCategories()) {
                if (category.getRelated_vendors() != null && category.getRelated_vendors().contains(vendor.getId())) {
                    vendorCategories.add(category);
                }
                if (category.getSubcategories() != null && category.getSubcategories().size() > 0) {
                    for (TCCustomCategory subCategory : category.getSubcategories()) {
                        if (subCategory.getRelated_vendors() != null && subCategory.getRelated_vendors().contains(vendor.getId())) {
                            vendorCategories.add(subCategory);
                        }
                    }
                }
            }
        }
        return vendorCategories;
    }

    /**
     * Linear search; returns null when the id is unknown or there are no custom vendors.
     */
    TCCustomVendor getCustomVendorByID(int ID) {
        if (jsonParser.getClientCustomVendors() != null) {
            for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                if (vendor.getId() == ID) {
                    return vendor;
                }
            }
        }
        return null;
    }

    int getSystemColorAccent(Context context) {
        int resid = R.attr.colorAccent;

        TypedValue typedvalueattr = new TypedValue();
        // Reads the single colorAccent attribute through the context; the TypedArray must be
        // recycled once the value is taken, which the following lines do.
        TypedArray arr = context.obtainStyledAttributes(typedvalueattr.data, new int[] { resid });

        // Falls back to 0, a fully transparent color, when the attribute resolves to no color.
        int color = arr.getColor(0, 0);

        arr.recycle();

        return color;
    }


    // MARK : - User Interactions
    void onAcceptAll(ETCConsentSource consentSource) {
        // Sends the map built from the current switches or stored values, together with the
        // AcceptAll action and the given source; unlike onSaveClick, the view lists are kept.
        privacy.saveConsentFromConsentSourceWithPrivacyAction(collectConsent(), consentSource, ETCConsentAction.AcceptAll);
    }

    void onSaveClick() {
        // Collected before the lists are cleared, because collectConsent reads the in-memory
        // switches only while the lists are non-null; clearing first would fall back to stored
        // values and lose unsaved toggles.
        Map<String, String> consentMap = collectConsent();
        // re-init consentCategoriesViewsElements and vendorsViewsElements for the first view at opening to read values from shared preferences
        consentCategoriesViewsElements = null;
        vendorsViewsElements = null;

        // The source is fixed to PrivacyCenter here, while accept-all and refuse-all take it from
        // the caller.
        privacy.saveConsentFromConsentSourceWithPrivacyAction(consentMap, ETCConsentSource.PrivacyCenter, ETCConsentAction.Save);
    }

    void onRefuseAll(ETCConsentSource consentSource) {
        // Same as onAcceptAll but with the RefuseAll action; the lists are also kept.
        privacy.saveConsentFromConsentSourceWithPrivacyAction(collectConsent(), consentSource, ETCConsentAction.RefuseAll);
    }

    /**
     * Builds a consent map from the IAB and custom categories and vendors and returns it
     */
    private Map<String, String> collectConsent() {
        // Custom entries are merged last, so they replace any IAB entry that has the same key.
        Map<String, String> consentMap = new HashMap<>();

        consentMap.putAll(collectIABCatAndVendorsUiConsents());
        consentMap.putAll(collectCustomCatAndVendorsUiConsents());

        return consentMap;
    }

    /**
     * This method returns a consent map for IAB vendors and categories, filled with the views' state when the views
     * were built, otherwise with values stored in shared preferences.
     */
    private Map<String, String> collectIABCatAndVendorsUiConsents() {
        Map<String, String> consentMap = new HashMap<>();

        // In non-IAB mode no IAB keys are written at all, so the map holds only custom entries.
        if (!TCPrivacy.getInstance().enableIAB) {
            return consentMap;
        }

        //PURPOSES
        for (IABPurpose purpose : jsonParser.getPurposesIAB()) {
            String isCurrentPurposeSetAsGranted = "0";
            // if the view was built, use its state
            if (consentCategoriesViewsElements != null) {
                if (getCatViewElement(purpose).isExplicitlyConsented()) {
                    isCurrentPurposeSetAsGranted = "1";
                }
            } else {
                // if there was no view, collect all data from SharedPreferences
                String purposePrefsString = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_CAT_" + (purpose.getId() * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET - 1), appContext);
                // A non-empty stored string is copied as is, so any value saved earlier passes
                // through unchanged.
                if (!purposePrefsString.isEmpty()) {
                    isCurrentPurposeSetAsGranted = purposePrefsString;
                }
            }

            // Each purpose owns two adjacent keys, purposeIndex - 1 and purposeIndex; for id 3
            // these are PRIVACY_CAT_(5 + TC_PURPOSE_OFFSET) and PRIVACY_CAT_(6 +
            // TC_PURPOSE_OFFSET), and both get the same value.
            int purposeIndex = purpose.getId() * 2 + TCPrivacyConstants.TC_PURPOSE_OFFSET;

            // Purpose id 1 gets only the lower key; every other purpose gets both.
            if (purpose.getId() != 1) {
                consentMap.put("PRIVACY_CAT_" + purposeIndex, isCurrentPurposeSetAsGranted);
            }
            consentMap.put("PRIVACY_CAT_" + (purposeIndex - 1), isCurrentPurposeSetAsGranted);
        }

        //FEATURES
        for (IABSpecialFeature feature : jsonParser.getSpecialFeaturesIAB()) {
            String isFeatureConsented = "0";

            if (consentCategoriesViewsElements != null) {
                if (getCatViewElement(feature).isExplicitlyConsented()) {
                    isFeatureConsented = "1";
                }
            } else {
                // Missing or empty stored values become "0"; other stored strings are copied.
                isFeatureConsented = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_FEAT_" + (feature.getId() + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET), appContext);
                if (isFeatureConsented.isEmpty()) {
                    isFeatureConsented = "0";
                }
            }

            consentMap.put("PRIVACY_FEAT_" + ((feature.getId() + TCPrivacyConstants.TC_SPE_FEATURE_OFFSET)), isFeatureConsented);
        }

        for (IABVendor vendor : jsonParser.getIabVendors()) {
            // Vendors use the same two-key scheme as purposes, with TC_VENDOR_OFFSET; the stored
            // value is read from the lower key, id * 2 + TC_VENDOR_OFFSET - 1, and both keys get
            // the same value.
            int vendorId = vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET;
            String isCurrentVendorSetAsGranted = "0";

            // A non-null vendors list means the switches on the parser's vendor objects are
            // current; the consent category list is not checked here.
            if (vendorsViewsElements != null) {
                if (vendor.isConsentSwitchChecked()) {
                    isCurrentVendorSetAsGranted = "1";
                }
            } else {
                String vendorPrefsString = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_VEN_" + (vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1), appContext);
                // Only an exact "1" counts as granted; anything else, including an empty value,
                // gives "0".
                if (!vendorPrefsString.isEmpty() && vendorPrefsString.equals("1")) {
                    isCurrentVendorSetAsGranted = "1";
                }
            }

            consentMap.put("PRIVACY_VEN_" + (vendorId - 1), isCurrentVendorSetAsGranted);
            consentMap.put("PRIVACY_VEN_" + vendorId, isCurrentVendorSetAsGranted);
        }


        //Google vendors consent
        if (TCPrivacy.getInstance().isACStringEnabled()
                && jsonParser.getGoogleVendors() != null
                && !jsonParser.getGoogleVendors().isEmpty()) {

            // Read before the branch but only used when the vendors list was never built; each
            // GoogleVendor gets key acm_<id>, set to "1" when its id is among the stored accepted
            // ids.
            List<String> acceptedAdtechProviders = getAcceptedAtpsFromSharedPrefs();
            if (vendorsViewsElements != null) {
                for (GoogleVendor vendor : jsonParser.getGoogleVendors()) {
                    consentMap.put("acm_" + vendor.getId(), vendor.isConsentSwitchChecked() ? "1" : "0");
                }
            } else {
                for (GoogleVendor vendor : jsonParser.getGoogleVendors()) {
                    consentMap.put("acm_" + vendor.getId(), acceptedAdtechProviders.contains("" + vendor.getId()) ? "1" : "0");
                }
            }
        }

        return consentMap;
    }

    /**
     * This method returns a consent map for custom categories and vendors, filled with the views' state when the views
     * were built, otherwise with values stored in shared preferences.
     */
    private Map<String, String> collectCustomCatAndVendorsUiConsents() {
        Map<String, String> consentMap = new HashMap<>();

        if (jsonParser.getClientCustomCategories() != null ) {
            for (TCCustomCategory category : jsonParser.getClientCustomCategories()) {
                // Custom categories use their own id in the key, with no offset.
                String categoryID = "PRIVACY_CAT_" + category.getId();
                String isCustomCategoryTrue = "";
                if (consentCategoriesViewsElements != null) {
                    // From the view: "1" when explicitly consented, "2" when mandatory, otherwise
                    // "0".
                    isCustomCategoryTrue = getSharedPrefsValueForConsentElement(getCatViewElement(category));
                } else {
                    String prefString = TCSharedPreferences.retrieveInfoFromSharedPreferences(categoryID, appContext);
                    // From storage: mandatory categories always give "2", and others give "1" only
                    // for a stored "1".
                    isCustomCategoryTrue = (category.isMandatory()) ? "2" : getSharedPrefsValue(prefString);
                }
                consentMap.put(categoryID, isCustomCategoryTrue);

                if (category.getSubcategories() != null && category.getSubcategories().size() > 0) {
                    for (TCCustomCategory subCategory : category.getSubcategories()) {
                        String subCatID = "PRIVACY_CAT_" + subCategory.getId();
                        String isSubCustomCategoryTrue = "";
                        if (consentCategoriesViewsElements != null) {
                            isSubCustomCategoryTrue = getSharedPrefsValueForConsentElement(getCatViewElement(subCategory));
                        } else {
                            String prefString = TCSharedPreferences.retrieveInfoFromSharedPreferences(subCatID, appContext);
                            isSubCustomCategoryTrue = (subCategory.isMandatory()) ? "2" : getSharedPrefsValue(prefString);
                        }
                        consentMap.put(subCatID, isSubCustomCategoryTrue);
                    }
                }
            }
        }

        if (jsonParser.getClientCustomVendors() != null) {
            for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                // Custom vendors have a single key, PRIVACY_VEN_<id>, unlike IAB vendors.
                String vendorId = "PRIVACY_VEN_" + vendor.getId();
                boolean isChecked = false;
                if (vendorsViewsElements != null) {
                    isChecked = vendor.isConsentSwitchChecked();
                } else {
                    String vendorPrefsString = TCSharedPreferences.retrieveInfoFromSharedPreferences(vendorId, appContext);
                    isChecked = !vendorPrefsString.isEmpty() && vendorPrefsString.equals("1");
                }
                consentMap.put(vendorId, isChecked ? "1" : "0");
            }
        }

        return consentMap;
    }

    /**
     * Position of the feature in the parser list, or -1 when the id is absent; Integer.equals
     * compares by value rather than by reference.
     */
    private int getFeatureIndexById(Integer id) {
        int index = -1;

        for (int i = 0; i < jsonParser.getFeaturesIAB().size(); i++) {
            if (jsonParser.getFeaturesIAB().get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }


    // MARK : - Vendors View Elements generator
    /**
     * Fills vendorsViewsElements with all vendors for displaying in the vendors fragment
     */
    private void generateAllVendorsViewsElements() {
        // Used when no category is given. Section order follows the same customisation rule as the
        // consent list, and each section gets its label only when it has vendors. GoogleVendor
        // entries are listed only inside the IAB section, so they are left out when there are no
        // IAB vendors.
        Texts texts = jsonParser.getPrivacyJson().getTexts();
        List<String> order = jsonParser.getPrivacyJson().getCustomisation().getOrder();
        if (order != null && order.size() > 0 && order.get(0).toLowerCase().equals("custom")) {
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getOthers().getTitle_vendors()));
                vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
            }
            if (jsonParser.getIabVendors() != null && jsonParser.getIabVendors().size() > 0) {
                vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getTitle()));
                vendorsViewsElements.addAll(jsonParser.getIabVendors());
                if (jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                    vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getGoogleVendorsDef()));
                    vendorsViewsElements.addAll(jsonParser.getGoogleVendors());
                }
            }
        } else {
            if (jsonParser.getIabVendors() != null && jsonParser.getIabVendors().size() > 0) {
                vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getTitle()));
                vendorsViewsElements.addAll(jsonParser.getIabVendors());
                if (jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                    vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getGoogleVendorsDef()));
                    vendorsViewsElements.addAll(jsonParser.getGoogleVendors());
                }
            }
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getOthers().getTitle_vendors()));
                vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
            }
        }
    }

    /**
     * Generate a list of TCSettingsViewElement objects for displaying in the vendors fragment
     */
    private void generateIABVendorsViewsElements(TCCategory category) {
        Texts texts = jsonParser.getPrivacyJson().getTexts();

        // Must run before the list is replaced below, since it seeds switch states only while
        // vendorsViewsElements is still null.
        initVendorViewsFromSharedPreferences();

        vendorsViewsElements = new ArrayList<>();

        // A null category shows every vendor; a non-custom type (anything but 4) filters IAB
        // vendors by that category; type 4 filters client custom vendors.
        if (category == null || category.getCategoryType() != 4) {
            if (category == null) {

                generateAllVendorsViewsElements();
                return;

            } else {

                for (IABVendor vendor : jsonParser.getIabVendors()) {
                    if (vendor.containsCategory(category)) {
                        vendorsViewsElements.add(vendor);
                    }
                }
                // Adding a title to the list

                if (vendorsViewsElements.size() > 0) {
                    // The title goes in front only when something matched; with no match the list
                    // stays empty.
                    vendorsViewsElements.add(0, new TCSimpleLabelElement(1, texts.getVendors().getTitle()));
                } else {
                    return;
                }

            }

        } else if (category.getCategoryType() == 4) {

            // With no custom vendors at all, the list stays empty.
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                    if (vendor.containsCategory((TCCustomCategory) category)) {
                        vendorsViewsElements.add(vendor);
                    }
                }
            } else {
                return;
            }

            // Adding a title to the list
            if (vendorsViewsElements.size() > 0) {
                vendorsViewsElements.add(0, new TCSimpleLabelElement(1, texts.getOthers().getTitle_vendors()));
            } else {
                return;
            }
        }
    }

    /**
     * Initialises the vendors' switch states from shared preferences when the vendors views are not built yet
     */
    private void initVendorViewsFromSharedPreferences() {
        // Seeds switches only on the first build or after onSaveClick cleared the list, so toggles
        // made since then are kept; it also collapses each vendor's details.
        if (vendorsViewsElements == null) {
            if (jsonParser.getIabVendors() != null) {
                for (IABVendor vendor : jsonParser.getIabVendors()) {
                    // Read from the lower of the IAB vendor's two keys; only an exact "1" checks
                    // the switch.
                    String enable = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_VEN_" + (vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1), appContext);
                    vendor.setDetailsShown(false);
                    vendor.setConsentSwitchChecked(enable.equals("1"));
                }
            }

            if (jsonParser.getGoogleVendors() != null && !jsonParser.getGoogleVendors().isEmpty()) {
                List<String> acceptedAdtechProviders = getAcceptedAtpsFromSharedPrefs();
                // When no accepted ids are stored, the GoogleVendor switches and details flags are
                // left as they are.
                if (acceptedAdtechProviders != null && !acceptedAdtechProviders.isEmpty()) {
                    for (GoogleVendor vendor : jsonParser.getGoogleVendors()) {

                        vendor.setDetailsShown(false);
                        vendor.setConsentSwitchChecked(acceptedAdtechProviders.contains("" + vendor.getId()));
                    }
                }
            }

            if (jsonParser.getClientCustomVendors() != null) {
                for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                    String enableCustomVendor = TCSharedPreferences.retrieveInfoFromSharedPreferences("PRIVACY_VEN_" + vendor.getId(), appContext);
                    vendor.setDetailsShown(false);
                    vendor.setConsentSwitchChecked(enableCustomVendor.equals("1"));
                }
            }
        }

    }

    private void generateNonIABVendorsViewsElements(TCCategory category) {
        Texts texts = jsonParser.getPrivacyJson().getTexts();

        // Same seeding step as in IAB mode, run before the list is replaced.
        initVendorViewsFromSharedPreferences();

        vendorsViewsElements = new ArrayList<>();
        // Adding a title to the list
        vendorsViewsElements.add(new TCSimpleLabelElement(1, texts.getVendors().getTitle()));
        vendorsViewsElements.add(new TCSimpleLabelElement(texts.getVendors().getContent()));

        if (category == null || category.getCategoryType() != 4) {
            // With no category or a non-custom one, every custom vendor is listed, if any.
            if (jsonParser.getClientCustomVendors() != null) {
                vendorsViewsElements.addAll(jsonParser.getClientCustomVendors());
            }
        } else {
            // Type 4 lists only custom vendors tied to that category; with none, only the two
            // labels remain.
            if (jsonParser.getClientCustomVendors() != null && jsonParser.getClientCustomVendors().size() > 0) {
                for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                    if (vendor.containsCategory((TCCustomCategory) category)) {
                        vendorsViewsElements.add(vendor);
                    }
                }
            }
        }
    }

    /**
     * Resolves the vendor to the object with the same id in the parser's list and sets the switch
     * there, so the state lands on the instance that collectConsent and the vendor views read,
     * even if the argument is a different object. Unknown ids are ignored.
     */
    void setVendorConsentState(boolean enabled, TCVendor vendor) {
        int vendorIndex = getVendorIndexById(vendor);
        if (vendorIndex != -1) {
            if (vendor.isCustomVendor()) {
                TCCustomVendor customVendor = jsonParser.getClientCustomVendors().get(vendorIndex);
                customVendor.setConsentSwitchChecked(enabled);
            } else {
                if (vendor instanceof IABVendor) {
                    IABVendor iabVendor = jsonParser.getIabVendors().get(vendorIndex);
                    iabVendor.setConsentSwitchChecked(enabled);
                } else {
                    GoogleVendor googleVendor = jsonParser.getGoogleVendors().get(vendorIndex);
                    googleVendor.setConsentSwitchChecked(enabled);
                }

            }
        }
    }

    /**
     * Position in the special-features list, or -1 when absent.
     */
    private int getSpecFeatureIndexById(Integer id) {
        int index = -1;
        for (int i = 0; i < jsonParser.getSpecialFeaturesIAB().size(); i++) {
            if (jsonParser.getSpecialFeaturesIAB().get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Position in the special-purposes list, or -1 when absent.
     */
    private int getSpecPurposeIndexById(Integer id) {
        int index = -1;

        for (int i = 0; i < jsonParser.getSpecialPurposesIAB().size(); i++) {
            if (jsonParser.getSpecialPurposesIAB().get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Position in the purposes list, or -1 when absent.
     */
    private int getPurposeIndexById(Integer id) {
        int index = -1;

        for (int i = 0; i < jsonParser.getPurposesIAB().size(); i++) {
            if (jsonParser.getPurposesIAB().get(i).getId().equals(id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * The list searched is chosen as in setVendorConsentState (custom flag first, then IABVendor,
     * otherwise GoogleVendor), so the index is only valid in that same list.
     */
    private int getVendorIndexById(TCVendor vendor) {
        int index = -1;
        if (vendor.isCustomVendor()) {
            for (int i = 0; i < jsonParser.getClientCustomVendors().size(); i++) {
                if (jsonParser.getClientCustomVendors().get(i).getId().equals(vendor.getId())) {
                    index = i;
                    break;
                }
            }
        } else {
            if (vendor instanceof  IABVendor) {
                for (int i = 0; i < jsonParser.getIabVendors().size(); i++) {
                    if (jsonParser.getIabVendors().get(i).getId().equals(vendor.getId())) {
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < jsonParser.getGoogleVendors().size(); i++) {
                    if (jsonParser.getGoogleVendors().get(i).getId().equals(vendor.getId())) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Only an exact "1" maps to "1"; null, empty, "0" or "2" all give "0".
     */
    private String getSharedPrefsValue(String prefValue) {
        return (prefValue != null && prefValue.equals("1")) ? "1" : "0";
    }

    /**
     * Explicit consent wins over mandatory, so a mandatory element that is also explicitly
     * consented yields "1".
     */
    private String getSharedPrefsValueForConsentElement(TCConsentElement element) {
        if (element.isExplicitlyConsented()) {
            return "1";
        } else if (element.isMandatoryConsented()) {
            return "2";
        }
        return "0";
    }


    // MARK : - Manage categories
    void setConsentAndRecheckRelatedCategoryState(boolean enabled, TCConsentElement element) {
        // Mandatory elements cannot be toggled, which also stops the cascade from
        // recheckRelatedCategories at them.
        if (element.isMandatoryConsented()) {
            return;
        }
        setCategoryConsentState(enabled, element);
        recheckRelatedCategories(enabled, element);
    }

    /**
     * Turning a category on accepts its related vendors directly. Turning it off instead
     * recomputes every vendor of the same family (IAB or custom) from all categories still
     * enabled, since a vendor may still be covered by another category.
     */
    void setCategoryConsentState(boolean enabled, TCConsentElement element) {
        element.setExplicitlyConsented(enabled);

        if (enabled) {
            acceptRelatedVendorsFor(element.getCategory());
        } else {
            // Deny also vendors related to current category
            recheckVendorsConsent(element.getCategory().isIabCategory());
        }
    }

    /**
     * Vendors are switched on in memory when the vendors list exists, otherwise written straight
     * to shared preferences as "1", which matches where collectConsent reads them. Types other
     * than 0, 3 and 4 change nothing.
     */
    private void acceptRelatedVendorsFor(TCCategory category) {
        if (category.getCategoryType() == 0) {
            for (IABVendor vendor : jsonParser.getIabVendors()) {

                // A copy of the purposes, so the legitimate-interest ids are not appended to the
                // vendor's own list.
                List<Integer> purposes = new ArrayList<>(vendor.getPurposes());
                purposes.addAll(vendor.getLegIntPurposes());

                // A match on either a consent purpose or a legitimate-interest purpose turns the
                // vendor on; the break avoids repeating the same update.
                for (Integer purposeId : purposes) {
                    if (category.getId() != null && category.getId().equals(purposeId)) {
                        if (vendorsViewsElements != null) {
                            vendor.setConsentSwitchChecked(true);
                        } else {
                            TCSharedPreferences.saveInfoToSharedPreferences("PRIVACY_VEN_" +
                                            (vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1),
                                    "1",
                                    appContext);
                        }
                        break;
                    }
                }
            }
        } else if (category.getCategoryType() == 3) {
            for (IABVendor vendor : jsonParser.getIabVendors()) {
                // The vendor's special-feature ids are compared with the category id.
                for (Integer purposeId : vendor.getSpecialFeatures()) {
                    if (category.getId() != null && category.getId().equals(purposeId)) {
                        if (vendorsViewsElements != null) {
                            vendor.setConsentSwitchChecked(true);
                        } else {
                            TCSharedPreferences.saveInfoToSharedPreferences("PRIVACY_VEN_" +
                                            (vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1),
                                    "1",
                                    appContext);
                        }
                        break;
                    }
                }
            }
        } else if (category.getCategoryType() == 4) {

            TCCustomCategory customCat = (TCCustomCategory) category;
            List<Integer> related_vendors = customCat.getRelated_vendors();

            // Mandatory custom categories do not switch their vendors on, and unknown vendor ids
            // are skipped.
            if (related_vendors != null && !customCat.isMandatory()) {
                for (Integer id : related_vendors) {
                    TCCustomVendor vendor = getCustomVendorByID(id);
                    if (vendor != null) {
                        if (vendorsViewsElements != null) {
                            vendor.setConsentSwitchChecked(true);
                        } else {
                            TCSharedPreferences.saveInfoToSharedPreferences("PRIVACY_VEN_" + vendor.getId(), "1", appContext);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the two caller-supplied lists from the consent list. The exact-class test skips labels
     * and any other element type, and only purposes (type 0) and special features (type 3) are
     * gathered.
     */
    private void getCurrentlyEnabledIABCategories(List<Integer> enabledPurposes, List<Integer> enabledSpecFeatures) {
        for (TCSettingsViewElement element : consentCategoriesViewsElements) {
            if (element.getClass() == TCConsentElement.class && ((TCConsentElement) element).isExplicitlyConsented()) {
                TCCategory category = ((TCConsentElement) element).getCategory();
                if (category.getCategoryType() == 0) {
                    enabledPurposes.add(category.getId());
                } else if (category.getCategoryType() == 3) {
                    enabledSpecFeatures.add(category.getId());
                }
            }
        }
    }

    /**
     * Mandatory categories and mandatory sub-elements are not counted, so they never keep a custom
     * vendor switched on during the recheck; subcategories come from the nested sub-elements,
     * since they are not list entries.
     */
    private void getCurrentlyEnabledCustomCategories(List<Integer> enabledCustomCategories) {
        for (TCSettingsViewElement element : consentCategoriesViewsElements) {
            if (element.getClass() == TCConsentElement.class && ((TCConsentElement) element).getCategory().getCategoryType() == 4) {
                TCCustomCategory cat = (TCCustomCategory) ((TCConsentElement) element).getCategory();
                if (((TCConsentElement) element).isExplicitlyConsented() && !cat.isMandatory()) {
                    enabledCustomCategories.add(cat.getId());
                }
                if (((TCConsentElement) element).getSubElements() != null && ((TCConsentElement) element).getSubElements().size() > 0) {
                    for (TCConsentElement subElement : ((TCConsentElement) element).getSubElements() ) {
                        if (subElement.isExplicitlyConsented() && !subElement.isMandatoryConsented()) {
                            enabledCustomCategories.add(subElement.getCategory().getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on non-mandatory custom categories; IAB categories have no hierarchy here.
     */
    private void recheckRelatedCategories(boolean enabled, TCConsentElement element) {

        TCCategory category = element.getCategory();
        if (category.isCustomCategory() && !element.isMandatoryConsented()) {
            TCCustomCategory customCat = (TCCustomCategory) category;
            List<TCConsentElement> subElements = element.getSubElements();

            if (subElements != null) {
                for (TCConsentElement subElement : subElements) {
                    // Each sub-element goes through the full toggle path, which skips mandatory
                    // ones and recurses further down.
                    setConsentAndRecheckRelatedCategoryState(enabled, subElement);
                }
            }

            // For a subcategory, the parent follows it: enabling any sub enables the parent, and
            // disabling one turns the parent off only when no other sub is explicitly consented.
            // setCategoryConsentState is used on the parent, so the parent's other subs are not
            // cascaded.
            if (customCat.getParentCategory() != null) {
                TCConsentElement parentElement = getCatViewElement(customCat.getParentCategory());
                if (!enabled) {
                    // Stays true while no other consented sub-element is found, and turns false at
                    // the first consented sibling.
                    boolean subOtherThanCurrentConsented = true;
                    for (TCConsentElement subElement : parentElement.getSubElements()) {
                        // If there is an active sub-category other than the current one, the parent stays consented
                        if (subElement.isExplicitlyConsented() && !subElement.getCategory().getId().equals(customCat.getId())) {
                            subOtherThanCurrentConsented = false;
                            break;
                        }
                    }
                    if (subOtherThanCurrentConsented) {
                        setCategoryConsentState(enabled, parentElement);
                    }
                } else {
                    setCategoryConsentState(enabled, parentElement);
                }
                // The parent changed without the user touching it, so the fragment is asked to
                // redraw its switches.
                if (mManagePurposesFragment != null) {
                    mManagePurposesFragment.refreshConsentViews();
                }
            }
        }
    }

    /**
     * IAB and custom vendors are rechecked separately; only the family of the toggled category is
     * affected.
     */
    private void recheckVendorsConsent(boolean iabCategory) {
        if (iabCategory) {
            List<Integer> purposes = new ArrayList<>();
            List<Integer> features = new ArrayList<>();

            getCurrentlyEnabledIABCategories(purposes, features);
            recheckIabVendorsConsent(purposes, features);
        } else {
            List<Integer> customCategories = new ArrayList<>();
            getCurrentlyEnabledCustomCategories(customCategories);
            recheckCustomVendorsConsent(customCategories);
        }
    }

    /**
     * A vendor is left as it is while at least one of its consent purposes or special features is
     * still enabled; otherwise it is switched off, in memory or in preferences as in
     * acceptRelatedVendorsFor. Legitimate-interest purposes are not checked here, and this method
     * never switches a vendor on.
     */
    private void recheckIabVendorsConsent(List<Integer> purposes, List<Integer> specialFeatures) {
        for (IABVendor vendor : jsonParser.getIabVendors()) {
            boolean isVendorActive = false;
            //first we check if at least one purpose enabled
            for (Integer purposeId : vendor.getPurposes()) {
                if (purposes.contains(purposeId)) {
                    isVendorActive = true;
                    break;
                }
            }

            //if no purposes enabled we check if at least one special feature enabled
            if (!isVendorActive) {
                for (Integer specialFeatureId : vendor.getSpecialFeatures()) {
                    if (specialFeatures.contains(specialFeatureId)) {
                        isVendorActive = true;
                        break;
                    }
                }
            }
            if (!isVendorActive) {
                if (vendorsViewsElements != null) {
                    vendor.setConsentSwitchChecked(false);
                } else {
                    TCSharedPreferences.saveInfoToSharedPreferences("PRIVACY_VEN_" +
                                    (vendor.getId() * 2 + TCPrivacyConstants.TC_VENDOR_OFFSET - 1),
                            "0",
                            appContext);
                }
            }
        }
    }

    /**
     * A custom vendor is left as it is while any related category or subcategory is in the enabled
     * list; otherwise it is turned off in memory or stored as "0".
     */
    private void recheckCustomVendorsConsent(List<Integer> categories) {
        if (jsonParser.getClientCustomVendors() != null) {
            for (TCCustomVendor vendor : jsonParser.getClientCustomVendors()) {
                boolean isVendorActive = false;
                for (TCCustomCategory vendorCategory : getCustomCategoriesByVendor(vendor)) {
                    if (categories.contains(vendorCategory.getId())) {
                        isVendorActive = true;
                        break;
                    }
                }
                //if no categories enabled
                if (!isVendorActive) {
                    if (vendorsViewsElements != null) {
                        vendor.setConsentSwitchChecked(false);
                    } else {
                        //Set new value
                        TCSharedPreferences.saveInfoToSharedPreferences("PRIVACY_VEN_" + vendor.getId(), "0", appContext);
                    }
                }
            }
        }
    }

    /**
     * Splits the stored string on "~", takes the second part and splits it on dots, so "2~7.12"
     * gives ["7", "12"]. Returns an empty list when nothing is stored, when there is no "~", or
     * when the second part is empty, since split also drops a trailing empty piece. The
     * Arrays.asList result is fixed-size and is only read.
     */
    private List<String> getAcceptedAtpsFromSharedPrefs() {
        String ac = TCCMPStorage.getACString(appContext);
        List<String> acceptedAdtechProviders = new ArrayList<>();
        if (ac != null && !ac.isEmpty()) {
            List<String> atps = Arrays.asList(ac.split("~"));
            if (atps.size() > 1 && !atps.get(1).isEmpty()) {
                acceptedAdtechProviders = Arrays.asList(atps.get(1).split("\\."));
            }
        }
        return acceptedAdtechProviders;
    }
}

/*
 * Gson reads privacy.json from the text that TCPrivacy.init hands over, and reads the IAB vendor
 * list and the Google vendors from raw resources. parsePrivacyJson must come before parseIABFiles,
 * since it stores the context that openRaw uses. The getters then serve the parsed models to the
 * privacy center's screens.
 */
package com.zentatix.lib.privacy;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomVendor;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads privacy.json, and in IAB mode the IAB vendor list and the Google vendors, into the models.
 */
public class TCPrivacyJsonParser {
    /** vendor_list.json: each section is keyed by id, in the file's order. */
    private static class VendorList {
        /**
         * The field names match the top-level keys of vendor_list.json, and LinkedHashMap keeps
         * the file's order, so each derived list follows the file.
         */
        LinkedHashMap<String, IABPurpose> purposes;
        LinkedHashMap<String, IABSpecialPurpose> specialPurposes;
        LinkedHashMap<String, IABFeature> features;
        LinkedHashMap<String, IABSpecialFeature> specialFeatures;
        LinkedHashMap<String, IABVendor> vendors;
    }

    private final Gson gson = new Gson();
    private Context appContext;
    private PrivacyJson privacyJson;
    /**
     * The IAB lists start empty, so their getters return empty lists, not null, before
     * parseIABFiles runs.
     */
    private List<IABPurpose> purposesIAB = new ArrayList<>();
    private List<IABSpecialPurpose> specialPurposesIAB = new ArrayList<>();
    private List<IABFeature> featuresIAB = new ArrayList<>();
    private List<IABSpecialFeature> specialFeaturesIAB = new ArrayList<>();
    private List<IABVendor> iabVendors = new ArrayList<>();
    private List<GoogleVendor> googleVendors = new ArrayList<>();

    void parsePrivacyJson(Context context, String json) {
        appContext = context;
        // Each call replaces the previous PrivacyJson.
        privacyJson = gson.fromJson(json, PrivacyJson.class);
    }

    void parseIABFiles() {
        VendorList vendorList = gson.fromJson(openRaw(R.raw.vendor_list), VendorList.class);
        // A section absent from the file leaves its map null, and values() then throws.
        purposesIAB = new ArrayList<>(vendorList.purposes.values());
        specialPurposesIAB = new ArrayList<>(vendorList.specialPurposes.values());
        featuresIAB = new ArrayList<>(vendorList.features.values());
        specialFeaturesIAB = new ArrayList<>(vendorList.specialFeatures.values());
        iabVendors = new ArrayList<>(vendorList.vendors.values());
        // The TypeToken carries the element type, so Gson builds GoogleVendor objects rather than
        // plain maps.
        googleVendors = gson.fromJson(openRaw(R.raw.google_vendors), new TypeToken<List<GoogleVendor>>() {}.getType());
    }

    private Reader openRaw(int resource) {
        // Needs appContext from parsePrivacyJson; otherwise this throws NullPointerException.
        return new InputStreamReader(appContext.getResources().openRawResource(resource), StandardCharsets.UTF_8);
    }

    /** Null until TCPrivacy.init has read the configuration. */
    public PrivacyJson getPrivacyJson() {
        return privacyJson;
    }

    /** The very list of getPrivacyJson(): the UI keeps its state on these objects. */
    List<TCCustomCategory> getClientCustomCategories() {
        // Throws NullPointerException while privacyJson is still null.
        return privacyJson.getCustomCategories();
    }

    List<TCCustomVendor> getClientCustomVendors() {
        return privacyJson.getCustomVendors();
    }

    List<IABPurpose> getPurposesIAB() {
        return purposesIAB;
    }

    List<IABSpecialPurpose> getSpecialPurposesIAB() {
        return specialPurposesIAB;
    }

    List<IABFeature> getFeaturesIAB() {
        return featuresIAB;
    }

    List<IABSpecialFeature> getSpecialFeaturesIAB() {
        return specialFeaturesIAB;
    }

    List<IABVendor> getIabVendors() {
        return iabVendors;
    }

    List<GoogleVendor> getGoogleVendors() {
        return googleVendors;
    }
}

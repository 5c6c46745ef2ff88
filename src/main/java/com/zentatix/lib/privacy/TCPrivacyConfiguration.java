/*
 * Decides whether a newly fetched privacy configuration differs from the stored one in a way that
 * matters. specificUpdate compares the category and subcategory IDs of the two JSON strings and
 * reads the "resetSave" and "significantChanges" flags from the new data's "information" object.
 * If any of the three indicates a change, it notifies the event manager with the offline name and
 * both flags, and returns true.
 */
package com.zentatix.lib.privacy;

import android.content.Context;

import com.zentatix.lib.core.TCConfigurationFile;
import com.zentatix.lib.core.TCEventManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPrivacyConfiguration extends TCConfigurationFile {

    TCPrivacyConfiguration(int resourceName, int resourceType, String offlineName, Context appContext) {
        // Defaults the version path to "information/version" and the extension to null.
        this(resourceName, resourceType, offlineName, "information/version", null, appContext);
    }
    TCPrivacyConfiguration(int resourceName, int resourceType, String offlineName, String versionPath, String extension, Context appContext) {
        super(resourceName, resourceType, offlineName, versionPath, extension, appContext);
    }

    public static boolean testIfTrue(String theString) {
        // Locale.ROOT keeps the lowercasing independent of the device language; only "true", "yes"
        // and "1" match in any letter case, and a null argument throws NullPointerException.
        String lString = theString.toLowerCase(Locale.ROOT);
        if(lString.equals("true") || lString.equals("yes") ||
                lString.equals("1"))
            return true;
        return false;
    }

    /** Collects the IDs of the categories and subcategories contained into the JSON file */
    ArrayList<Integer> categoryList(JSONObject jsonObject )throws JSONException{
        // Flattens the IDs in document order, each category followed by its subcategories; a
        // missing "categories" key gives an empty list, and an entry without "ID" throws.
        ArrayList<Integer> purposeList =new ArrayList<>();
        if(jsonObject.has("categories")){
            JSONArray categories = jsonObject.getJSONArray("categories");
            for(int i=0; i<categories.length();i++){
                JSONObject catObject = categories.getJSONObject(i);
                purposeList.add(catObject.getInt("ID"));
                if(catObject.has("subcategories")){
                    JSONArray subcategories = catObject.getJSONArray("subcategories");
                    for(int j = 0; j < subcategories.length(); j++){
                        JSONObject subCatObject = subcategories.getJSONObject(j);
                        purposeList.add(subCatObject.getInt("ID"));
                    }
                }
            }
        }
        return purposeList;
    }
    Boolean compareCategories(String oldJSON, String newJson){
        Boolean hasChanged = false;
        try{
            JSONObject oldJSONObject = new JSONObject(oldJSON);
            ArrayList<Integer> oldCategories = categoryList(oldJSONObject);

            JSONObject newJSONObject = new JSONObject(newJson);
            ArrayList<Integer> newCategories = categoryList(newJSONObject);

            // A different count means a change even when every old ID still appears in the new
            // list.
            if(oldCategories.size() != newCategories.size()) {
                hasChanged = true;
            }
            // For example, old [1,2,3] and new [1,2,4] have equal sizes, but removeAll leaves [3],
            // so the result is true.
            oldCategories.removeAll(newCategories);
            if(oldCategories.size() > 0){
                hasChanged = true;
            }
        } catch(JSONException jSONE){
            // Unparsable JSON on either side, or a category without an ID, is treated as a change.
            hasChanged = true;
        }

        return hasChanged;
    }


    boolean resetSave(String theJSONString) {
        try {
            JSONObject jsonObject = new JSONObject(theJSONString);
            String resetSave = jsonObject.getJSONObject("information").getString("resetSave");
            if(resetSave != null)
                return testIfTrue(resetSave);
            else
                return false;
        } catch (JSONException e) {
            // A missing "information" object or missing "resetSave" key gives false rather than an
            // error.
            return false;
        }
    }

    boolean significantUpdate(String theJSONString) {
        try {
            JSONObject jsonObject = new JSONObject(theJSONString);
            return testIfTrue(jsonObject.getJSONObject("information").getString("significantChanges"));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean specificUpdate(String oldData, String newData) {
        // Both flags are taken only from the new data, and both are computed before the category
        // comparison.
        boolean saveReset = resetSave(newData);
        boolean forceConsent = significantUpdate(newData);

        if(compareCategories(oldData,newData) || saveReset || forceConsent) {
            TCEventManager.getInstance().callOnConfigurationChanged(offlineName, saveReset, forceConsent);
            return true;
        } else
            return false;
    }
}

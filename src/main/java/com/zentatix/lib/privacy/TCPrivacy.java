/*
 * Holds one shared instance with the library's flags, the parser of the configuration and the app
 * context. init must run first: it stores the context and parses privacy.json, and saving consent
 * writes through that context.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The consent library's entry point: its settings, its configuration, and the saving of consent.
 */
public class TCPrivacy {
    private static final TCPrivacy instance = new TCPrivacy();

    public boolean enableIAB;
    public boolean deactivateBackButton;

    private final TCPrivacyJsonParser jsonParser = new TCPrivacyJsonParser();
    private boolean acStringEnabled;
    /**
     * Null until init, so saving consent before init hands a null context to TCSharedPreferences.
     */
    private Context appContext;

    public static TCPrivacy getInstance() {
        return instance;
    }

    /** Loads privacy.json, after checking the bundled copy against the saved one. */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        TCPrivacyConfiguration configuration = new TCPrivacyConfiguration(R.raw.privacy, 0, "privacy", appContext);
        jsonParser.parsePrivacyJson(appContext, configuration.getJson());
    }

    public TCPrivacyJsonParser getJsonParser() {
        return jsonParser;
    }

    public void setACStringEnabled(boolean enabled) {
        acStringEnabled = enabled;
    }

    public boolean isACStringEnabled() {
        return acStringEnabled;
    }

    public void statViewBanner() {
        TCLogger.getInstance().logMessage("stat: view banner", Log.INFO);
    }

    public void statViewPrivacyCenter() {
        TCLogger.getInstance().logMessage("stat: view privacy center", Log.INFO);
    }

    public void statShowVendorScreen() {
        TCLogger.getInstance().logMessage("stat: show vendor screen", Log.INFO);
    }

    /**
     * Accept all turns every value but a mandatory "2" into "1", refuse all into "0"; save keeps
     * them. Each entry is saved, and the listeners get the saved map.
     */
    public void saveConsentFromConsentSourceWithPrivacyAction(Map<String, String> consent, ETCConsentSource source,
                                                               ETCConsentAction action) {
        Map<String, String> saved = new HashMap<>();
        List<Integer> acceptedProviders = new ArrayList<>();
        for (Map.Entry<String, String> entry : consent.entrySet()) {
            String value = entry.getValue();
            // A mandatory "2" is never overwritten; for example {"a":"0","b":"2"} becomes
            // {"a":"1","b":"2"} under AcceptAll and {"a":"0","b":"2"} under RefuseAll, and Save
            // keeps both values.
            if (action != ETCConsentAction.Save && !"2".equals(value)) {
                value = action == ETCConsentAction.AcceptAll ? "1" : "0";
            }
            saved.put(entry.getKey(), value);
            TCSharedPreferences.saveInfoToSharedPreferences(entry.getKey(), value, appContext);
            // substring(4) drops "acm_"; a suffix that is not a number throws
            // NumberFormatException after the earlier entries are already saved.
            if (entry.getKey().startsWith("acm_") && value.equals("1")) {
                acceptedProviders.add(Integer.valueOf(entry.getKey().substring(4)));
            }
        }

        if (acStringEnabled) {
            // Ids sort numerically, so accepted acm_10 and acm_3 give "2~3.10~dv."; with none
            // accepted the string is "2~~dv.".
            Collections.sort(acceptedProviders);
            TCCMPStorage.setACString(appContext, "2~" + TextUtils.join(".", acceptedProviders) + "~dv.");
        }

        TCLogger.getInstance().logMessage("Consent saved from " + source + " (" + action + "): " + saved, Log.INFO);
        // Listeners get the values after the action was applied, not the map that was passed in.
        TCEventManager.getInstance().callOnConsentUpdated(saved);
    }
}

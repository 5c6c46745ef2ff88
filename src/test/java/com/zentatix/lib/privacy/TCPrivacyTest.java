/*
 * Robolectric tests of the privacy module. They cover start-up against a saved configuration file,
 * accept-all and refuse-all, the configuration comparison rules, and the Google vendor switches.
 * The listener turns each event from the event manager singleton into a string in the events list,
 * and the tests compare that list as text. The setup steps run before every test, and the listener
 * is removed after it. TCPrivacy stays a singleton, so its flags persist from one test to the
 * next.
 */
package com.zentatix.lib.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.tciab.consent.TCCMPStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TCPrivacyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final TCEventManager.TCEventListener listener = new TCEventManager.TCEventListener() {
        @Override
        public void onConfigurationChanged(String name, boolean saveReset, boolean forceConsent) {
            // Records text such as "privacy false false": the configuration name, then the reset
            // flag, then the force flag.
            events.add(name + " " + saveReset + " " + forceConsent);
        }

        @Override
        public void onConsentUpdated(Map<String, String> consent) {
            // Only the PRIVACY_CAT_1 entry is kept, so accept-all records "consent 1" and
            // refuse-all records "consent 0".
            events.add("consent " + consent.get("PRIVACY_CAT_1"));
        }
    };

    @Before
    public void setUp() {
        // Both flags are set before any test calls init, which puts the IAB and AC string paths
        // into play.
        TCPrivacy.getInstance().enableIAB = true;
        TCPrivacy.getInstance().setACStringEnabled(true);
        TCEventManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The singleton outlives this test instance, so without this call the listener would stay
        // registered and keep getting later events.
        TCEventManager.getInstance().removeListener(listener);
    }

    public static void writeSavedConfiguration(Context context, String json) throws Exception {
        // Each call overwrites the whole file, so the second write in a test replaces the first.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "privacy.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void initFiresConfigurationChangedOnlyWhenTheSavedVersionDiffers() throws Exception {
        // Version 2 differs from the bundled copy. Its information block has no reset or
        // significance flag, so one event carrying false, false is expected.
        writeSavedConfiguration(context, "{\"information\":{\"version\":\"2\"},\"categories\":[{\"ID\":1},{\"ID\":2}]}");
        TCPrivacy.getInstance().init(context);
        assertEquals("[privacy false false]", events.toString());
        // The title is read after the update, from the configuration that init loaded.
        assertEquals("Your choices", TCPrivacy.getInstance().getJsonParser().getPrivacyJson().getTexts().getPurposes().getTitle());

        // The same version as the bundled copy: no update, whatever the saved categories.
        writeSavedConfiguration(context, "{\"information\":{\"version\":\"3\"},\"categories\":[{\"ID\":1}]}");
        TCPrivacy.getInstance().init(context);
        // The count stays at 1, so a matching version suppresses the event even though the
        // categories differ.
        assertEquals(1, events.size());
    }

    @Test
    public void acceptAllSavesEveryConsentButTheMandatoryAsGranted() {
        TCPrivacy.getInstance().init(context);
        new TCPrivacyUIManager(context).onAcceptAll(ETCConsentSource.PopUp);

        // The value "1" marks a granted consent, and the mandatory PRIVACY_CAT_2 is stored as "2"
        // under both actions.
        assertSaved("1", "PRIVACY_CAT_1", "PRIVACY_CAT_11", "PRIVACY_CAT_3", "PRIVACY_VEN_3", "PRIVACY_CAT_10003",
                "PRIVACY_CAT_10004", "PRIVACY_FEAT_10001", "PRIVACY_VEN_10009", "PRIVACY_VEN_10010");
        assertSaved("2", "PRIVACY_CAT_2");
        assertEquals("2~89.144~dv.", TCCMPStorage.getACString(context));
        assertEquals("[consent 1]", events.toString());
    }

    @Test
    public void refuseAllSavesEveryConsentButTheMandatoryAsRefused() {
        TCPrivacy.getInstance().init(context);
        new TCPrivacyUIManager(context).onRefuseAll(ETCConsentSource.PopUp);

        assertSaved("0", "PRIVACY_CAT_1", "PRIVACY_CAT_11", "PRIVACY_VEN_1", "PRIVACY_CAT_10001", "PRIVACY_FEAT_10001",
                "PRIVACY_VEN_10015", "PRIVACY_VEN_10016");
        assertSaved("2", "PRIVACY_CAT_2");
        assertEquals("2~~dv.", TCCMPStorage.getACString(context));
        assertEquals("[consent 0]", events.toString());
    }

    /**
     * The key is used as the failure message, so a failure names the entry that differs.
     */
    private void assertSaved(String value, String... keys) {
        for (String key : keys) {
            assertEquals(key, value, TCSharedPreferences.retrieveInfoFromSharedPreferences(key, context));
        }
    }

    @Test
    public void configurationRules() {
        // The checks show case does not matter: "TRUE" and "Yes" pass, and "1" passes too. "no"
        // and the empty string fail.
        assertTrue(TCPrivacyConfiguration.testIfTrue("TRUE"));
        assertTrue(TCPrivacyConfiguration.testIfTrue("Yes"));
        assertTrue(TCPrivacyConfiguration.testIfTrue("1"));
        assertFalse(TCPrivacyConfiguration.testIfTrue("no"));
        assertFalse(TCPrivacyConfiguration.testIfTrue(""));

        TCPrivacyConfiguration configuration = new TCPrivacyConfiguration(R.raw.privacy, 0, "privacy", context);
        String oneTwo = "{\"categories\":[{\"ID\":1,\"subcategories\":[{\"ID\":2}]}]}";
        // Neither order nor nesting counts, since both sides hold IDs 1 and 2. A false result
        // means the categories have not changed.
        assertFalse(configuration.compareCategories(oneTwo, "{\"categories\":[{\"ID\":2},{\"ID\":1}]}"));
        // An added ID counts as a change, and so does a replaced one on the next line.
        assertTrue(configuration.compareCategories(oneTwo, "{\"categories\":[{\"ID\":1},{\"ID\":2},{\"ID\":3}]}"));
        assertTrue(configuration.compareCategories(oneTwo, "{\"categories\":[{\"ID\":1},{\"ID\":3}]}"));
        // Text that does not parse counts as a change.
        assertTrue(configuration.compareCategories(oneTwo, "not json"));

        // When a flag is absent, both methods return false.
        assertFalse(configuration.resetSave("{\"information\":{}}"));
        assertFalse(configuration.significantUpdate("{}"));
        assertTrue(configuration.resetSave("{\"information\":{\"resetSave\":\"yes\"}}"));
        assertTrue(configuration.significantUpdate("{\"information\":{\"significantChanges\":\"true\"}}"));
    }

    @Test
    public void configurationChangedCarriesTheNewFlags() throws Exception {
        TCPrivacyConfiguration configuration = new TCPrivacyConfiguration(R.raw.privacy, 0, "privacy", context);
        String same = "{\"information\":{\"resetSave\":\"1\",\"significantChanges\":\"yes\"},\"categories\":[{\"ID\":1}]}";
        // The flags come from the second argument. Here it sets both flags, so the call returns
        // true and fires the one event the test expects.
        assertTrue(configuration.specificUpdate("{\"categories\":[{\"ID\":1}]}", same));
        // With the arguments swapped, the second has no flags, so the call returns false and no
        // further event is added.
        assertFalse(configuration.specificUpdate(same, "{\"categories\":[{\"ID\":1}]}"));
        assertEquals("[privacy true true]", events.toString());
    }

    @Test
    public void googleVendorSwitchesFollowTheSavedACString() {
        TCPrivacy.getInstance().init(context);
        // The saved string lists provider 144 only. The switches below show the second Google
        // vendor as checked and the first as unchecked.
        TCCMPStorage.setACString(context, "2~144~dv.");
        TCPrivacyUIManager uiManager = new TCPrivacyUIManager(context);
        uiManager.generateVendorsViewElements(null);

        List<GoogleVendor> googleVendors = TCPrivacy.getInstance().getJsonParser().getGoogleVendors();
        assertFalse(googleVendors.get(0).isConsentSwitchChecked());
        assertTrue(googleVendors.get(1).isConsentSwitchChecked());

        // Saved without a change, the accepted providers stay as they were read.
        uiManager.onSaveClick();
        // The string is left exactly as it was read.
        assertEquals("2~144~dv.", TCCMPStorage.getACString(context));
    }
}

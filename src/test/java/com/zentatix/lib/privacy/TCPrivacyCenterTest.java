/*
 * Drives the privacy center activity under Robolectric against the bundled configuration. It
 * checks what each screen shows and what ends up in shared preferences. setUp restores the
 * TCPrivacy flags that tests change (IAB on, back button active, AC string off) and then calls
 * init. Each test then opens the activity from an intent, optionally carrying a start-screen
 * extra. Helpers return the shown fragment, collect visible texts depth first and find list rows
 * by header text. Some tests skip the activity and call TCPrivacyUIManager directly to check what
 * a save stores.
 */
package com.zentatix.lib.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.lib.core.TCSharedPreferences;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The 4000dp height lets the RecyclerView lay out every row at once. row() only searches attached
 * children and would fail on a row scrolled out of view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class TCPrivacyCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setUp puts this object's public flags back before every test, because several tests change
     * them.
     */
    private final TCPrivacy privacy = TCPrivacy.getInstance();

    @Before
    public void setUp() {
        privacy.enableIAB = true;
        privacy.deactivateBackButton = false;
        privacy.setACStringEnabled(false);
        privacy.init(context);
    }

    /**
     * A null start screen adds no extra, so the activity opens on its default first screen.
     */
    private TCPrivacyCenter start(String startScreen) {
        Intent intent = new Intent(context, TCPrivacyCenter.class);
        if (startScreen != null) intent.putExtra("kTCPC_START_SCREEN", startScreen);
        return open(intent);
    }

    private String bundledPrivacyJson() {
        // The \A delimiter makes next() return the whole raw resource as one string. Tests edit
        // this JSON by text replacement, which only works while its formatting matches the
        // searched strings exactly.
        return new Scanner(context.getResources().openRawResource(R.raw.privacy), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * setup() runs create, start and resume. Idling then lets the fragment transaction finish
     * before shown() is read.
     */
    private static TCPrivacyCenter open(Intent intent) {
        TCPrivacyCenter center = Robolectric.buildActivity(TCPrivacyCenter.class, intent).setup().get();
        idle();
        return center;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no fragment sits in the container, as after an unrecognised start screen
     * or a failed configuration load.
     */
    private static Fragment shown(TCPrivacyCenter center) {
        return center.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles after the click, so any fragment change or switch update it triggers is complete
     * before the test looks.
     */
    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    /** The texts of the screen's shown text views, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty texts are kept as empty strings. Only views that are not shown are left out.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The row of the screen's list whose header is the given name. */
    private static View row(TCPrivacyCenter center, String header) {
        // Only attached rows are searched. The first row whose header_tv text equals the name
        // wins, and rows without header_tv are passed over.
        RecyclerView list = shown(center).getView().findViewById(R.id.tc_pc_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView headerTv = list.getChildAt(i).findViewById(R.id.header_tv);
            if (headerTv != null && headerTv.getText().toString().equals(header)) return list.getChildAt(i);
        }
        // Throwing instead of returning null makes a missing row fail with its name in the
        // message.
        throw new AssertionError("No row " + header);
    }

    private static SwitchCompat switchOf(View row) {
        return row.findViewById(R.id.consent_interests_switch);
    }

    /**
     * An untouched key reads as an empty string, as the PRIVACY_VEN_10015 check below shows.
     */
    private String saved(String key) {
        return TCSharedPreferences.retrieveInfoFromSharedPreferences(key, context);
    }

    @Test
    public void iabHomeOffersAcceptRefusePurposesAndVendors() {
        TCPrivacyCenter center = start(null);
        assertTrue(shown(center) instanceof TCPopUpFragment);
        // With IAB on, the home screen shows exactly these four texts, in this order.
        assertEquals(Arrays.asList("Accept all", "Refuse all", "Purposes", "Vendors"), texts(shown(center).getView()));

        click(shown(center).getView(), R.id.purposes_button);
        assertTrue(shown(center) instanceof TCPurposesFragment);
        // A fresh activity is opened because the first one has already left home for the purposes
        // list.
        center = start(null);
        click(shown(center).getView(), R.id.vendors_button);
        assertTrue(shown(center) instanceof TCVendorsFragment);
    }

    @Test
    public void startScreenExtraOpensThatScreenAndAnUnknownOneNothing() {
        assertTrue(shown(start("startWithPurposeScreen")) instanceof TCPurposesFragment);
        assertTrue(shown(start("startWithVendorScreen")) instanceof TCVendorsFragment);
        // startWithHomeScreen is not a recognised value, so no fragment is shown at all.
        assertNull(shown(start("startWithHomeScreen")));
    }

    @Test
    public void nonIabStartsOnCustomPurposesOrVendorsAndNeedsAConfiguration() {
        // With IAB off, home is skipped and the custom purposes list comes first, without IAB
        // purposes such as Select basic ads.
        privacy.enableIAB = false;
        TCPrivacyCenter center = start(null);
        assertTrue(shown(center) instanceof TCPurposesFragment);
        List<String> purposes = texts(shown(center).getView());
        assertTrue(purposes.contains("Personalised offers"));
        assertFalse(purposes.contains("Select basic ads"));
        center = start("startWithVendorScreen");
        assertTrue(shown(center) instanceof TCVendorsFragment);
        assertTrue(texts(shown(center).getView()).contains("Core Hosting"));
        // With the vendors key renamed, the list built for the vendors screen shrinks to 2
        // elements.
        privacy.getJsonParser().parsePrivacyJson(context, bundledPrivacyJson().replace("\"vendors\": [", "\"unused\": ["));
        assertEquals(2, new TCPrivacyUIManager(context).generateVendorsViewElements(null).size());

        // Parsing null leaves no configuration, so opening the activity shows no fragment and logs
        // an error under TCLogger.
        privacy.getJsonParser().parsePrivacyJson(context, null);
        // Earlier log entries are cleared, so only those from this opening are searched.
        ShadowLog.clear();
        assertNull(shown(start(null)));
        assertTrue(ShadowLog.getLogsForTag("TCLogger").contains(
                new ShadowLog.LogItem(Log.ERROR, "TCLogger", "Error loading PCM configuration", null)));
    }

    @Test
    public void customTitleGoesToTheActionBar() {
        Intent intent = new Intent(context, TCPrivacyCenter.class).putExtra("TC_Custom_Title", "Your privacy");
        // TC_Custom_Title replaces the action bar title.
        assertEquals("Your privacy", open(intent).getSupportActionBar().getTitle());
    }

    @Test
    public void backReturnsHomeUnlessDeactivatedOrHomeWasNeverBuilt() {
        TCPrivacyCenter center = start(null);
        click(shown(center).getView(), R.id.purposes_button);
        // With back deactivated, onBackPressed neither navigates nor finishes the activity.
        privacy.deactivateBackButton = true;
        center.onBackPressed();
        idle();
        assertTrue(shown(center) instanceof TCPurposesFragment);
        assertFalse(center.isFinishing());

        privacy.deactivateBackButton = false;
        // Once re-enabled, back returns to the home fragment that was built when the activity
        // opened on home.
        center.onBackPressed();
        idle();
        assertTrue(shown(center) instanceof TCPopUpFragment);

        // Opening directly on purposes never builds home, so back finishes the activity instead.
        center = start("startWithPurposeScreen");
        center.onBackPressed();
        assertTrue(center.isFinishing());
    }

    @Test
    public void purposeSwitchTurnsItsVendorsOnAndSubCategoryDrivesItsParent() {
        TCPrivacyCenter center = start("startWithPurposeScreen");
        // After this switch, vendor 10009 reads 1 while vendor 10015 stays empty.
        click(row(center, "Select basic ads"), R.id.consent_interests_switch);
        assertEquals("1", saved("PRIVACY_VEN_10009"));
        assertEquals("", saved("PRIVACY_VEN_10015"));

        // Turning Crash reports on also checks Audience measurement, and turning it off unchecks
        // it again.
        click(row(center, "Crash reports"), R.id.consent_interests_switch);
        assertTrue(switchOf(row(center, "Audience measurement")).isChecked());
        click(row(center, "Crash reports"), R.id.consent_interests_switch);
        assertFalse(switchOf(row(center, "Audience measurement")).isChecked());

        // Essential's switch is both checked and disabled, so the user cannot turn it off.
        SwitchCompat mandatory = switchOf(row(center, "Essential"));
        assertTrue(mandatory.isChecked());
        assertFalse(mandatory.isEnabled());
    }

    @Test
    public void detailsShowOneElementAndLeadToItsVendors() {
        TCPrivacyCenter center = start("startWithPurposeScreen");
        // A row's legales_button opens the details fragment for that single category.
        click(row(center, "Audience measurement"), R.id.legales_button);
        assertTrue(shown(center) instanceof TCPurposesDetailsFragment);
        List<String> details = texts(shown(center).getView());
        assertTrue(details.contains("Audience measurement"));
        assertTrue(details.contains("Counting visits to improve the app."));

        // The same id on the details screen leads to a vendors list limited to this category: Stat
        // Counter Co is listed and Report Desk is not.
        click(shown(center).getView(), R.id.legales_button);
        assertTrue(shown(center) instanceof TCVendorsFragment);
        List<String> vendors = texts(shown(center).getView());
        assertTrue(vendors.contains("Stat Counter Co"));
        assertFalse(vendors.contains("Report Desk"));
    }

    /**
     * Finds the row before clicking its legales_button, so the drop-down checked for visibility
     * and the text returned both come from that same row view.
     */
    private static String dropDownText(TCPrivacyCenter center, String vendor) {
        View row = row(center, vendor);
        click(row, R.id.legales_button);
        assertEquals(View.VISIBLE, row.findViewById(R.id.consent_view_drop_down).getVisibility());
        return ((TextView) row.findViewById(R.id.vendor_purposes_tv)).getText().toString();
    }

    @Test
    public void vendorRowsShowTheirCategoriesInTheDropDown() {
        TCPrivacyCenter center = start("startWithVendorScreen");
        // Categories are grouped under headings, followed by device storage and cookie lifetime.
        // 2592000 seconds is 30 days, shown as 1 month.
        assertEquals("Purposes : \n• Store information on a device.\n• Select basic ads.\n"
                + "Special purposes : \n• Ensure security.\nFeatures : \n• Match offline data.\n"
                + "Legitimate interests : \n• Measure ad performance.\n"
                + "Device storage: cookies, other means\nCookie lifetime: 1 month (2592000 seconds).\n",
                dropDownText(center, "Ad Works"));
        // Tag Partner's drop-down holds only its domains list.
        assertEquals("Domains :\n• tagpartner.example.com\n• cdn.tagpartner.example.com\n",
                dropDownText(center, "Tag Partner"));
        // Report Desk's drop-down lists two categories under Our own purposes.
        assertEquals("Our own purposes : \n• Crash reports.\n• Personalised offers.\n", dropDownText(center, "Report Desk"));
    }

    @Test
    public void saveKeepsTheChoicesForTheNextOpening() {
        // IAB is off so that the custom list containing Personalised offers is shown.
        privacy.enableIAB = false;
        TCPrivacyCenter center = start(null);
        click(row(center, "Personalised offers"), R.id.consent_interests_switch);
        // kTCSAVE_BUTTON_ID is the save button's id. The click saves and closes the activity.
        center.findViewById(TCPrivacyCenter.kTCSAVE_BUTTON_ID).performClick();
        assertTrue(center.isFinishing());
        // Category 3 is stored as 1, and vendor 2 is stored as 1 along with it.
        assertEquals("1", saved("PRIVACY_CAT_3"));
        assertEquals("1", saved("PRIVACY_VEN_2"));

        // A new activity reads the saved values back: Personalised offers is checked again and
        // Audience measurement stays off.
        center = start(null);
        assertTrue(switchOf(row(center, "Personalised offers")).isChecked());
        assertFalse(switchOf(row(center, "Audience measurement")).isChecked());
    }

    @Test
    public void acceptAllAndRefuseAllFromHomeSaveAndClose() {
        TCPrivacyCenter center = start(null);
        // Accept all stores 1 and closes the activity. Refuse all, in a new activity, overwrites
        // the same key with 0.
        click(shown(center).getView(), R.id.accept_all_button);
        assertTrue(center.isFinishing());
        assertEquals("1", saved("PRIVACY_CAT_10001"));

        center = start(null);
        click(shown(center).getView(), R.id.refuse_all_button);
        assertTrue(center.isFinishing());
        assertEquals("0", saved("PRIVACY_CAT_10001"));
    }

    @Test
    public void ageStringSplitsSecondsIntoMonthsDaysAndHours() {
        TCPrivacyCenter center = start("startWithVendorScreen");
        RecyclerView list = shown(center).getView().findViewById(R.id.tc_pc_list);
        // The holder of a bound row exposes getAgeString, which is called directly with chosen
        // second counts.
        TCVendorsViewsListAdapter.VendorConsentViewHolder holder =
                (TCVendorsViewsListAdapter.VendorConsentViewHolder) list.getChildViewHolder(row(center, "Ad Works"));
        // 3000000 s is 1 month (2592000) plus 408000 s. That remainder is 4 days (345600) plus
        // 62400 s, which is 17 hours (61200) with 1200 s dropped.
        assertEquals("1 month 4 days 17 hours (3000000 seconds).", holder.getAgeString(3000000));
        // 172800 is exactly 2 days. Zero months and zero hours are left out.
        assertEquals("2 days (172800 seconds).", holder.getAgeString(172800));
        // Under one hour, only the bracketed seconds remain.
        assertEquals("(3599 seconds).", holder.getAgeString(3599));
    }

    /**
     * Matches on both class and id, because an IAB purpose and a custom category can share an id;
     * purpose 1 and custom category 1 both occur below.
     */
    private static TCConsentElement element(TCPrivacyUIManager uiManager, Class<?> type, int id) {
        for (TCSettingsViewElement element : uiManager.getConsentCategoriesViewsElements()) {
            // getId() returns an Integer, and comparing it with the int unboxes it, which throws
            // if the id is null.
            if (element instanceof TCConsentElement && type.isInstance(((TCConsentElement) element).getCategory())
                    && ((TCConsentElement) element).getCategory().getId() == id) {
                return (TCConsentElement) element;
            }
        }
        // Fails with the id in the message instead of returning null.
        throw new AssertionError("No element " + id);
    }

    @Test
    public void iabConsentsAreFoundWhenCustomCategoriesComeFirst() {
        // Swapping the order array puts custom categories before IAB ones in the element list.
        // Purpose 2 and custom category 3 are then consented, and the save is made directly
        // through the UI manager.
        privacy.getJsonParser().parsePrivacyJson(context, bundledPrivacyJson().replace("[\"iab\", \"custom\"]", "[\"custom\", \"iab\"]"));
        TCPrivacyUIManager uiManager = new TCPrivacyUIManager(context);
        uiManager.setConsentAndRecheckRelatedCategoryState(true, element(uiManager, IABPurpose.class, 2));
        uiManager.setConsentAndRecheckRelatedCategoryState(true, element(uiManager, TCCustomCategory.class, 3));
        uiManager.onSaveClick();

        // IAB and custom categories are stored under separate PRIVACY_CAT_ keys. Each consented
        // category must read 1 and each untouched one 0, whichever kind comes first.
        assertEquals("1", saved("PRIVACY_CAT_10003"));
        assertEquals("0", saved("PRIVACY_CAT_10005"));
        assertEquals("1", saved("PRIVACY_CAT_3"));
        assertEquals("0", saved("PRIVACY_CAT_1"));
    }

    @Test
    public void switchingAPurposeLeavesTheVendorsPurposesAsTheyAre() {
        TCPrivacyUIManager uiManager = new TCPrivacyUIManager(context);
        TCConsentElement storage = element(uiManager, IABPurpose.class, 1);
        uiManager.setConsentAndRecheckRelatedCategoryState(true, storage);
        uiManager.setConsentAndRecheckRelatedCategoryState(false, storage);
        uiManager.setConsentAndRecheckRelatedCategoryState(true, storage);
        // Toggling purpose 1 on, off and on again must leave the first IAB vendor's parsed
        // purposes list as [1, 2], with nothing added or removed.
        assertEquals(Arrays.asList(1, 2), privacy.getJsonParser().getIabVendors().get(0).getPurposes());
    }
}

/*
 * Hosts the privacy center screens and chooses the first one when created. onCreate reads the
 * TCPrivacy singleton and builds a fresh TCPrivacyUIManager, and every screen helper goes through
 * that manager. With enableIAB set, the start screen comes from the "kTCPC_START_SCREEN" extra, or
 * the home popup is shown when that extra is absent. Otherwise the privacy JSON is loaded first,
 * and then the purposes or vendors screen is shown. The purposes and vendors fragments are cached
 * on the UI manager, and each screen change replaces the content of fragment_container.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;

/**
 * Activity hosting the privacy center screens
 */
public class TCPrivacyCenter extends AppCompatActivity {

    /**
     * Set by getSaveAndJSONs from the UI manager; a null value means the configuration could not
     * be loaded, and the non-IAB start path stops there.
     */
    PrivacyJson privacyJSON;
    /**
     * Assigned only on the non-IAB start path.
     */
    Context appContext;
    final static int kTCSAVE_BUTTON_ID = 1918237421;

    /**
     * Builds a new details fragment on every call and gives it the consent element before any
     * transaction attaches it.
     */
    private TCPurposesDetailsFragment generatePurposeDetailsFragment(TCConsentElement theConcentElement) {
        TCPurposesDetailsFragment selectedFragment = new TCPurposesDetailsFragment();
        selectedFragment.setConsentItem(theConcentElement);
        return selectedFragment;
    }

    /**
     * Creates the fragment lazily and caches it on the UI manager, so repeated calls return the
     * same instance; a new uiManager is built in each onCreate, so the cache lasts only as long as
     * this activity instance.
     */
    private TCPurposesFragment getManagePurposesFragment() {
        TCPrivacyUIManager localUiManager = this.getUiManager();
        if(localUiManager.mManagePurposesFragment == null)
            localUiManager.mManagePurposesFragment = new TCPurposesFragment();
        return localUiManager.mManagePurposesFragment;
    }

    private TCVendorsFragment getManageVendorsFragment() {
        TCPrivacyUIManager localUiManager = this.getUiManager();
        if(localUiManager.mManageVendorsFragment == null)
            localUiManager.mManageVendorsFragment = new TCVendorsFragment();
        return localUiManager.mManageVendorsFragment;
    }

    /**
     * The JSON must be fetched before privacyJSON is read; if it is null, the error is logged, no
     * fragment is placed in the container and no view statistic is recorded.
     */
    private void initAndPopNonIabPrivacyFragment() {
        appContext = getApplicationContext();

        getSaveAndJSONs();
        if (privacyJSON == null) {
            TCLogger.getInstance().logMessage("Error loading PCM configuration", Log.ERROR);
            return;
        }

        Bundle extras = getIntent().getExtras();
        mTCPrivacy.statViewPrivacyCenter();

        // The vendor screen is chosen only when the extra equals "startWithVendorScreen" and the
        // configuration has a non-null custom vendor list; no extras, any other value or no custom
        // vendors all lead to the purposes screen.
        if(extras != null && extras.getString("kTCPC_START_SCREEN") != null &&
                extras.getString("kTCPC_START_SCREEN").equals("startWithVendorScreen") &&
                privacyJSON.getCustomVendors() != null) {
            popVendorsFragment();
        } else {
            popPurposesFragment();
        }
    }

    /**
     * Returns to home with the backward slide only when a category screen is visible and home has
     * been built; otherwise the default back handling runs, which pops the back stack or finishes
     * the activity.
     */
    private void onIabBackPressed() {
        /** If we're on one of the two categories fragment,
        and if the home page has been constructed (TCPopupFragment) we come back to it
         */
        if((getManagePurposesFragment().isVisible() || getManageVendorsFragment().isVisible()) &&
             getUiManager().mHomeFragment != null)
             popHomeFragment(true);
        else
            super.onBackPressed();
    }

    /**
     * With the extra present, the view statistic is recorded before the switch, and a value
     * matching neither case places no fragment; with no extra, a new home fragment is created and
     * shown without animation.
     */
    private void popChosenPrivacyFragment() {
        Bundle extras = getIntent().getExtras();

        if(extras != null && extras.getString("kTCPC_START_SCREEN") != null) {
            String target = extras.getString("kTCPC_START_SCREEN");
            mTCPrivacy.statViewPrivacyCenter();

            switch(target) {
                case "startWithPurposeScreen":
                    popPurposesFragment();
                    break;

                case "startWithVendorScreen":
                    popVendorsFragment();
                    break;
            }
        } else {
            getUiManager().mHomeFragment = new TCPopUpFragment();
            popHomeFragment(false);
        }
    }

    /**
     * The TCPopupFragment is the entry point of the UI
     *
     * @param isForDestroyingForthComing an animation flag to indicate if the move is back or fore
     */
    private void popHomeFragment(boolean isForDestroyingForthComing) {
        // The true branch uses left-entering and right-exiting animations to look like backward
        // motion; neither branch adds to the back stack.
        if(isForDestroyingForthComing)
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.fragment_container, getUiManager().mHomeFragment).commit();
        else
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, getUiManager().mHomeFragment).commit();
    }

    // ALWAYS call this method before any action on the PC
    void getSaveAndJSONs() {
        privacyJSON = this.getUiManager().getPrivacyJson();
    }

    /**
     * Returns null until onCreate has assigned uiManager.
     */
    public TCPrivacyUIManager getUiManager() {
        return uiManager;
    }

    private TCPrivacyUIManager uiManager;

    private TCPrivacy mTCPrivacy;

    /**
     * The flag is read from the singleton on every press, so a change made while the screen is
     * open takes effect on the next press.
     */
    @Override
    public void onBackPressed() {
        // NEVER go further if you deactivate the back button
        if(TCPrivacy.getInstance().deactivateBackButton)
            return;

        if(mTCPrivacy.enableIAB)
            onIabBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTCPrivacy = TCPrivacy.getInstance();
        // Must be built before any pop method runs, since they all reach their fragments through
        // getUiManager.
        uiManager = new TCPrivacyUIManager(getApplicationContext());

        String customTitle = getIntent().getStringExtra("TC_Custom_Title");
        if(customTitle != null)
            getSupportActionBar().setTitle(customTitle);

        setContentView(R.layout.tc_pc_privacy_center_layout);

        // Recorded on each creation of the activity, before the first screen is chosen.
        mTCPrivacy.statViewBanner();

        if(mTCPrivacy.enableIAB)
            popChosenPrivacyFragment();
        else
            initAndPopNonIabPrivacyFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This is the only transaction here that uses addToBackStack; in IAB mode neither category
     * screen is visible while details are shown, so back falls through to the default handling and
     * pops back to the previous screen.
     */
    public void popPurposeDetailsFragment(TCConsentElement theConsentElement) {
        Fragment fragmentToPop = generatePurposeDetailsFragment(theConsentElement);

        // If already added, stop here
        if(fragmentToPop.isAdded()) return;

         getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, fragmentToPop).addToBackStack(null).commit();
    }

    /**
     * Returns early when the cached purposes fragment is already attached; the forward slide is
     * used only when the home screen is visible, and otherwise the swap is immediate.
     */
    public void popPurposesFragment() {
        FragmentManager lFragmentManager = getSupportFragmentManager();
        Fragment fragmentToPop = getManagePurposesFragment();

        // If already added, stop here
        if(fragmentToPop.isAdded()) return;
        FragmentTransaction fragmentTransaction;

        Fragment home = getUiManager().mHomeFragment;
        if(home != null && home.isVisible())
            fragmentTransaction = lFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, fragmentToPop);
        else
            fragmentTransaction = lFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragmentToPop);

        fragmentTransaction.commit();
    }

    /**
     * The filter is set before the isAdded check, so a vendors screen that is already showing
     * still receives the new category; the vendor-screen statistic is recorded only when a
     * transaction is actually committed.
     */
    public void popRelatedVendorFragmentTo(TCCategory theCategory) {
        FragmentManager lFragmentManager = getSupportFragmentManager();
        TCVendorsFragment mVendorsFragment = getManageVendorsFragment();
        mVendorsFragment.setFilterCategory(theCategory);

        // If already added, stop here
        if(mVendorsFragment.isAdded()) return;

        mTCPrivacy.statShowVendorScreen();
        FragmentTransaction fragmentTransaction;

        Fragment home = this.getUiManager().mHomeFragment;

        if(home != null && home.isVisible())
            fragmentTransaction = lFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, mVendorsFragment);
        else
            fragmentTransaction = lFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, mVendorsFragment);

        fragmentTransaction.commit();
    }

    public void popVendorsFragment() {
        FragmentManager lFragmentManager = getSupportFragmentManager();
        TCVendorsFragment mVendorsFragment = getManageVendorsFragment();
        // Passing null clears any category filter left by popRelatedVendorFragmentTo, so the
        // vendors screen is unfiltered.
        mVendorsFragment.setFilterCategory(null);

        // If already added, stop here
        if(mVendorsFragment.isAdded()) return;

        mTCPrivacy.statShowVendorScreen();
        FragmentTransaction fragmentTransaction;

        Fragment home = this.getUiManager().mHomeFragment;
        if(home != null && home.isVisible())
            fragmentTransaction = lFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, mVendorsFragment);
        else
            fragmentTransaction = lFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, mVendorsFragment);

        fragmentTransaction.commit();
    }
}

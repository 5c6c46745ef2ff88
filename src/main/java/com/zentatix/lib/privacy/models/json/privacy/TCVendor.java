/*
 * Combines a vendor's parsed identity (id, name, policy URL) with its on-screen state. The two
 * transient booleans start false on every new object and live only in memory, so a re-parse or a
 * new instance loses the switch and drop-down state. isCustomVendor answers false here and is
 * overridden by TCCustomVendor.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;

/**
 * A vendor row: its identity from the JSON files, and the switch and drop-down state of the screen.
 */
public class TCVendor extends TCSettingsViewElement {
    private Integer id;
    private String name;
    private String policyUrl;
    private transient boolean consentSwitchChecked;
    private transient boolean detailsShown;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public boolean isCustomVendor() {
        return false;
    }

    public boolean isConsentSwitchChecked() {
        return consentSwitchChecked;
    }

    public void setConsentSwitchChecked(boolean consentSwitchChecked) {
        this.consentSwitchChecked = consentSwitchChecked;
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    public void setDetailsShown(boolean detailsShown) {
        this.detailsShown = detailsShown;
    }
}

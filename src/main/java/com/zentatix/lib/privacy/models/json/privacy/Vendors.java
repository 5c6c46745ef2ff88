/*
 * Holds the vendor-screen strings: a title and content, a definition named googleVendorsDef, a
 * device-storage heading with its cookie, other-means and cookie-lifetime labels, a domains
 * definition, the drop-down button caption and the privacy policy link text. Each getter returns
 * its field as stored, and returns null when the JSON omits that key. There is no fallback text.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/** The "vendors" texts of privacy.json. */
public class Vendors {
    private String title;
    private String content;
    private String googleVendorsDef;
    private String deviceStorageTitle;
    private String deviceStorageCookies;
    private String deviceStorageOther;
    private String deviceStorageCookieLifetime;
    private String domainsDef;
    private String dropDownButton;
    private String privacyPolicyText;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getGoogleVendorsDef() {
        return googleVendorsDef;
    }

    public String getDeviceStorageTitle() {
        return deviceStorageTitle;
    }

    public String getDeviceStorageCookies() {
        return deviceStorageCookies;
    }

    public String getDeviceStorageOther() {
        return deviceStorageOther;
    }

    public String getDeviceStorageCookieLifetime() {
        return deviceStorageCookieLifetime;
    }

    public String getDomainsDef() {
        return domainsDef;
    }

    public String getDropDownButton() {
        return dropDownButton;
    }

    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }
}

/*
 * Holds the shared label strings: the definitions for each kind of category, for legitimate
 * interest and for consent, the detail button caption, and the words for month, day, hours and
 * seconds. Every getter returns its field as stored, with no default, so a caller must expect null
 * for any text the JSON leaves out. Nothing here formats or checks the strings.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/** The "generic" texts of privacy.json. */
public class Generic {
    private String purposeDef;
    private String specialPurposeDef;
    private String featureDef;
    private String specialFeatureDef;
    private String legIntPurposeDef;
    private String consentDef;
    private String detailButton;
    private String month;
    private String day;
    private String hours;
    private String seconds;

    public String getPurposeDef() {
        return purposeDef;
    }

    public String getSpecialPurposeDef() {
        return specialPurposeDef;
    }

    public String getFeatureDef() {
        return featureDef;
    }

    public String getSpecialFeatureDef() {
        return specialFeatureDef;
    }

    public String getLegIntPurposeDef() {
        return legIntPurposeDef;
    }

    public String getConsentDef() {
        return consentDef;
    }

    public String getDetailButton() {
        return detailButton;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getHours() {
        return hours;
    }

    public String getSeconds() {
        return seconds;
    }
}

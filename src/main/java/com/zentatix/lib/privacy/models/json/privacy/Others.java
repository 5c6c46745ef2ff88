package com.zentatix.lib.privacy.models.json.privacy;

/** The "others" texts of privacy.json: the headings of the custom categories and vendors. */
public class Others {
    /**
     * The underscores are kept so that Gson maps these fields to the JSON keys without
     * annotations.
     */
    private String title_purpose;
    private String title_vendors;

    public String getTitle_purpose() {
        return title_purpose;
    }

    public String getTitle_vendors() {
        return title_vendors;
    }
}

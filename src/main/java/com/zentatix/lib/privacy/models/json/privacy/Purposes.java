/*
 * Holds four strings of the purposes texts: a title, a content, and a privacy policy link's text
 * and URL. Each is returned as stored, or null when absent.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/** The "purposes" texts of privacy.json. */
public class Purposes {
    private String title;
    private String content;
    private String privacy_policy_text;
    private String privacy_policy_url;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPrivacy_policy_text() {
        return privacy_policy_text;
    }

    public String getPrivacy_policy_url() {
        return privacy_policy_url;
    }
}

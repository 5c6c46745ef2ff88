/*
 * A TCVendor with a list of domains, which stays null when Gson finds none in the entry.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

import java.util.List;

/** An ad tech provider of google_vendors.json. */
public class GoogleVendor extends TCVendor {
    private List<String> domains;

    public List<String> getDomains() {
        return domains;
    }
}

/*
 * Groups the four text sections. A getter returns null when its section is missing, so a chained
 * read such as getGeneric().getMonth() must check each level.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/** The "texts" of privacy.json. */
public class Texts {
    private Generic generic;
    private Purposes purposes;
    private Vendors vendors;
    private Others others;

    public Generic getGeneric() {
        return generic;
    }

    public Purposes getPurposes() {
        return purposes;
    }

    public Vendors getVendors() {
        return vendors;
    }

    public Others getOthers() {
        return others;
    }
}

package com.zentatix.lib.privacy.models.json.privacy;

/** The "button" colours of the customisation, as #RRGGBB. */
public class Button {
    /**
     * Gson fills this from the key "linkcolor" as written, and it stays null when the key is
     * absent.
     */
    private String linkcolor;

    public String getLinkcolor() {
        return linkcolor;
    }
}

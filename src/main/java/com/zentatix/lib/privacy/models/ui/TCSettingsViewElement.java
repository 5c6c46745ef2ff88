package com.zentatix.lib.privacy.models.ui;

/**
 * Base of every row the privacy center lists: labels, headings, consent elements and vendors.
 */
public abstract class TCSettingsViewElement {
}

package com.zentatix.lib.privacy;

/** How a consent was given. */
public enum ETCConsentAction {
    /**
     * Only AcceptAll and RefuseAll overwrite values; Save keeps them as given.
     */
    AcceptAll,
    RefuseAll,
    Save
}

package com.zentatix.lib.privacy;

/** Where a consent was given: the privacy center's screens or its home pop-up. */
public enum ETCConsentSource {
    /**
     * TCPrivacy only uses the source in its log line.
     */
    PrivacyCenter,
    PopUp
}

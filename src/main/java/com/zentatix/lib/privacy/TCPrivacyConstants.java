package com.zentatix.lib.privacy;

/**
 * Offsets of the IAB ids in the saved keys (PRIVACY_CAT_, PRIVACY_FEAT_, PRIVACY_VEN_), far above
 * the ids of privacy.json so that the two never meet.
 */
public class TCPrivacyConstants {
    /**
     * All three offsets are 10000, so the ids in privacy.json have to stay below 10000.
     */
    public static final int TC_PURPOSE_OFFSET = 10000;
    public static final int TC_SPE_FEATURE_OFFSET = 10000;
    public static final int TC_VENDOR_OFFSET = 10000;
}

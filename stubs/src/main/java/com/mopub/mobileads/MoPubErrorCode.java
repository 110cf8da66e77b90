// Stand-in for the MoPub SDK (not served): the error codes a test makes the stand-ins fail with.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR
}

// Stand-in for the MoPub SDK (not served): only the members this project calls.
package com.mopub.common;

/**
 * Settings handed to the rewarded video networks, found again by their class.
 */
public interface MediationSettings {
}

// Stand-in for the Facebook Audience Network SDK's AdSettings (not served): only the members this
// project calls. sTestDevices holds the device id hashes added as test devices, for a test to read.
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {

    public static final Set<String> sTestDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        sTestDevices.add(deviceIdHash);
    }

    public static void clearTestDevices() {
        sTestDevices.clear();
    }
}

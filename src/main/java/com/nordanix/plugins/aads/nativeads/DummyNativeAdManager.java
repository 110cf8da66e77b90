package com.nordanix.plugins.aads.nativeads;

/**
 * Native ads when none are configured or they are killed: there are none.
 */
public class DummyNativeAdManager implements INativeAdManager {
}

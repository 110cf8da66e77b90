package com.nordanix.plugins.aads.nativeads;

/**
 * Native ads, laid out by the game itself.
 */
public interface INativeAdManager {
}

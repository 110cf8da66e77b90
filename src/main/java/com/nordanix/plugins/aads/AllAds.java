/*
 * Bundles the ad components the factory builds, so the game receives them as one value. Each field
 * is set once in the constructor and read directly, and the class has no behaviour of its own.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.nativeads.INativeAdManager;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.aads.video.VideoAdsManager;

/**
 * Every ad component the factory builds, for the game to use.
 */
public class AllAds {
    public final Advertising advertising;
    public final INativeAdManager nativeAdManager;
    public final IOfferWall offerWall;
    public final IPlayhaven playhaven;
    public final VideoAdsManager videoAdsManager;

    /**
     * Takes the components in the same order as the fields, and none of them is checked for null.
     */
    public AllAds(Advertising advertising,
                  INativeAdManager nativeAdManager,
                  IOfferWall offerWall,
                  IPlayhaven playhaven,
                  VideoAdsManager videoAdsManager) {
        this.advertising = advertising;
        this.nativeAdManager = nativeAdManager;
        this.offerWall = offerWall;
        this.playhaven = playhaven;
        this.videoAdsManager = videoAdsManager;
    }
}

package com.nordanix.plugins.aads.facebook;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.nativeads.INativeAdManager;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;

import java.util.Map;

/**
 * Facebook Audience Network native ads: holds the placement ids by the game's placement names, and
 * the id for placements without one of their own.
 */
public class FacebookNativeAdManager implements INativeAdManager {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Map<String, String> mPlacementMapping;
    private final String mDefaultPlacementId;

    public FacebookNativeAdManager(AAdsPlatformEnvironment platformEnvironment,
                                   Map<String, String> placementMapping,
                                   String defaultPlacementId) {
        YLoggers.ctor(mLog, platformEnvironment, placementMapping, defaultPlacementId);
        mPlatformEnvironment = platformEnvironment;
        mPlacementMapping = placementMapping;
        mDefaultPlacementId = defaultPlacementId;
    }
}

/*
 * Keeps only the advertisement placement manager and the game's placement names. initialize asks
 * that manager to preload every name once, using the mapper to turn each name into the manager's
 * id. Success needs no action, and only failures are logged.
 */
package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;

import java.util.List;

/**
 * Interstitials of two kinds, advertisements and non-advertisements, each through its own placement
 * manager.
 */
public class Advertising {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final PlacementManagerData mAdvertisement;
    private final List<String> mPlacements;

    public Advertising(Context context,
                       SharedPreferences sharedPreferences,
                       PlacementManagerData nonAdvertisement,
                       PlacementManagerData advertisement,
                       List<String> placements,
                       ISuppressionRules suppressionRules) {
        YLoggers.ctor(mLog, context, sharedPreferences, nonAdvertisement, advertisement, placements, suppressionRules);
        mAdvertisement = advertisement;
        mPlacements = placements;
    }

    /**
     * Preloads each advertisement placement, under the id that the advertisement mapper gives it; a
     * failed preload is logged.
     */
    public void initialize() {
        YLoggers.method(mLog, mPlacements);
        for (final String placement : mPlacements) {
            // The mapper runs once per placement, and the id is kept so that a failed preload can
            // be logged with both the game's name and the id.
            final String id = mAdvertisement.mapper.call(placement);
            // No load parameters are passed, and the result is ignored, so only the error matters
            // to the callback.
            mAdvertisement.manager.load(id, null, new ResultCallback<Object>() {
                @Override
                public void onResult(Throwable error, Object result) {
                    if (error != null) {
                        YLoggers.error(mLog, error, "PRELOAD", "p", placement, "id", id);
                    }
                }
            });
        }
    }
}

package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Spaces out the shows of each placement: once shown, a placement may show again only after the
 * interval.
 */
public class AdTimer {

    private final long mIntervalMillis;
    private final Map<String, Long> mShownAt = new ConcurrentHashMap<>();

    public AdTimer(long intervalMillis) {
        mIntervalMillis = intervalMillis;
    }

    public boolean canShow(String placement) {
        final Long shownAt = mShownAt.get(placement);
        return shownAt == null || SystemClock.elapsedRealtime() - shownAt >= mIntervalMillis;
    }

    public void onShown(String placement) {
        mShownAt.put(placement, SystemClock.elapsedRealtime());
    }
}

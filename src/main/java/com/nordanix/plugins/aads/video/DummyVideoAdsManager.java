/*
 * Stands in for rewarded video by answering within the call itself: every load and show at once
 * calls each added callback with a null source, the placement and a fresh IllegalStateException.
 * isLoaded always answers false, and the lifecycle and user-id methods do nothing.
 */
package com.nordanix.plugins.aads.video;

import java.util.Collection;
import java.util.HashSet;

/**
 * Rewarded video when it is off: nothing loads, and each load and show finishes with an
 * IllegalStateException "disabled".
 */
public class DummyVideoAdsManager extends VideoAdsManager {

    /**
     * Being a HashSet, the same callbacks added twice get one notification. destroy empties it, so
     * later loads and shows reach no one.
     */
    private final Collection<Callbacks> mCallbacks = new HashSet<>();

    @Override
    public void addCallbacks(Callbacks callbacks) {
        // Null is dropped here, so the notification loops never meet a null entry.
        if (callbacks != null) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    public void destroy() {
        mCallbacks.clear();
    }

    @Override
    public boolean isLoaded(String placement) {
        return false;
    }

    @Override
    public void load(String placement) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoLoadFinished(null, placement, new IllegalStateException("disabled"));
        }
    }

    @Override
    public void onPause() {
        // Empty
    }

    @Override
    public void onResume() {
        // Empty
    }

    @Override
    public void removeCallbacks(Callbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        // Empty
    }

    @Override
    public void show(String placement) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoShowFinished(null, placement, new IllegalStateException("disabled"));
        }
    }
}

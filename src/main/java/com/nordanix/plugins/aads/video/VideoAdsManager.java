/*
 * Sets out rewarded video by placement: callers add Callbacks, load a placement, check isLoaded,
 * then show it. Every outcome arrives through the callbacks rather than as a return value.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.Reward;

/**
 * Rewarded video ads by placement; results reach the added {@link Callbacks}.
 */
public abstract class VideoAdsManager implements IDestroyable {

    /**
     * Each notification names the placement together with a source; in DummyVideoAdsManager the
     * source is null and the error is an IllegalStateException.
     */
    public interface Callbacks {
        void onVideoLoadFinished(String source, String placement, Throwable error);

        void onVideoRewardReceived(Reward reward);

        void onVideoShowFinished(String source, String placement, Throwable error);

        void onVideoStarted(String source, String placement);
    }

    public abstract void addCallbacks(Callbacks callbacks);

    public abstract boolean isLoaded(String placement);

    public abstract void load(String placement);

    /**
     * Implementations receive the host's pause and resume here; the dummy ignores both.
     */
    public abstract void onPause();

    public abstract void onResume();

    /**
     * Pairs with addCallbacks; removing callbacks that were never added has no effect in the
     * dummy.
     */
    public abstract void removeCallbacks(Callbacks callbacks);

    public abstract void setUserIdentifier(String userIdentifier);

    public abstract void show(String placement);
}

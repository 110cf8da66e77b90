/*
 * Adapts MoPub's static rewarded-video API to VideoAdsManager. Placement names are turned into ad
 * unit ids through the mapping before calling the SDK. SDK events are reported by ad unit id and
 * mapped back to placements by a reverse scan before they reach every registered Callbacks.
 * initialize must run before load or show produce SDK events, because it registers the SDK
 * listener. The user id is kept in an AtomicReference and read at each load request.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.KillSwitch;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link com.nordanix.plugins.aads.video.VideoAdsManager} for
 * MoPub rewarded video.
 */
public class MoPubRewardedVideoAdManager extends VideoAdsManager {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Collection<Callbacks> mCallbacks;
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final AtomicReference<String> mUserId;
    private final Map<String, String> mPlacementMapping;
    private final String mDebugKeywords;

    private static final String SOURCE_NAME = "mopub";

    /**
     * Scans the mapping values linearly and returns the key of the first match; with
     * {"bonus"->"unitA"}, "unitA" gives "bonus" and "unitB" gives null. If several placements
     * share one ad unit id, the one returned depends on the map's iteration order.
     */
    private String adUnitIdToPlacement(String adUnitId) {
        String result = null;

        for (Map.Entry<String, String> entry : mPlacementMapping.entrySet()) {
            if (entry.getValue().equals(adUnitId)) {
                result = entry.getKey();
                break;
            }
        }

        return result;
    }

    /**
     * The four dispatch helpers forward one event to each registered Callbacks, in the HashSet's
     * iteration order.
     */
    private void onVideoLoadFinished(String source, String placement, Throwable error) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoLoadFinished(source, placement, error);
        }
    }

    private void onVideoRewardReceived(Reward reward) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoRewardReceived(reward);
        }
    }

    private void onVideoShowFinished(String source, String placement, Throwable error) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoShowFinished(source, placement, error);
        }
    }

    private void onVideoStarted(String source, String placement) {
        for (Callbacks callbacks : mCallbacks) {
            callbacks.onVideoStarted(source, placement);
        }
    }

    public MoPubRewardedVideoAdManager(AAdsPlatformEnvironment platformEnvironment, Map<String, String> placementMapping, String userId, String debugKeywords) {
        mPlatformEnvironment = platformEnvironment;
        mPlacementMapping = placementMapping;
        // As a HashSet, adding the same Callbacks twice keeps one entry, so it gets each event
        // once.
        mCallbacks = new HashSet<>();
        mUserId = new AtomicReference<>(userId);
        mDebugKeywords = debugKeywords;
    }

    @Override
    public void addCallbacks(Callbacks callbacks) {
        if (callbacks != null) {
            mCallbacks.add(callbacks);
        }
    }

    @Override
    public void destroy() {
        // Callbacks are cleared first, so SDK events arriving during teardown are not forwarded;
        // the listener is then detached before the SDK is paused, stopped and destroyed for the
        // current activity.
        mCallbacks.clear();

        MoPub.setRewardedVideoListener(null);

        Activity activity = mPlatformEnvironment.getCurrentActivity();
        MoPub.onPause(activity);
        MoPub.onStop(activity);
        MoPub.onDestroy(activity);
    }

    public void initialize(final KillSwitch killSwitch) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = mPlatformEnvironment.getCurrentActivity();

                // The SDK is initialized before the listener is set, and the lifecycle calls
                // follow the activity order create, start, resume.
                MoPub.initializeRewardedVideo(activity, killSwitch);
                MoPub.setRewardedVideoListener(new MoPubRewardedVideoListenerImpl());

                MoPub.onCreate(activity);
                MoPub.onStart(activity);
                MoPub.onResume(activity);
            }
        });
    }

    @Override
    public boolean isLoaded(String placement) {
        boolean result = false;

        String adUnitId = Common.get(mPlacementMapping, placement);
        if (adUnitId != null) {
            result = MoPub.hasRewardedVideo(adUnitId);
        }

        return result;
    }

    @Override
    public void load(String placement) {
        YLoggers.method(mLog, placement);

        // A null result means the placement has no mapping, and the error is reported through
        // onVideoLoadFinished rather than thrown.
        String adUnitId = Common.get(mPlacementMapping, placement);
        if (adUnitId == null) {
            onVideoLoadFinished(SOURCE_NAME, placement, new IllegalArgumentException("No mapping for " + placement));
        } else if (MoPub.hasRewardedVideo(adUnitId)) {
            onVideoLoadFinished(SOURCE_NAME, placement, null);
        } else {
            // The result arrives later through onRewardedVideoLoadSuccess or
            // onRewardedVideoLoadFailure; the user id used is whatever setUserIdentifier last
            // stored.
            MoPub.loadRewardedVideo(adUnitId, new MoPubRewardedVideoManager.RequestParameters(mDebugKeywords, null, mUserId.get()));
        }
    }

    @Override
    public void onPause() {
        MoPub.onPause(mPlatformEnvironment.getCurrentActivity());
    }

    @Override
    public void onResume() {
        MoPub.onResume(mPlatformEnvironment.getCurrentActivity());
    }

    @Override
    public void removeCallbacks(Callbacks callbacks) {
        if (callbacks != null) {
            mCallbacks.remove(callbacks);
        }
    }

    @Override
    public void setUserIdentifier(final String userIdentifier) {
        YLoggers.method(mLog, userIdentifier);

        // Affects only load requests made after this call.
        mUserId.set(userIdentifier);
    }

    @Override
    public void show(String placement) {
        YLoggers.method(mLog, placement);

        String adUnitId = Common.get(mPlacementMapping, placement);
        if (adUnitId == null) {
            onVideoShowFinished(SOURCE_NAME, placement, new IllegalArgumentException("No mapping for " + placement));
        } else if (MoPub.hasRewardedVideo(adUnitId)) {
            // The outcome arrives through the listener: onRewardedVideoStarted, then
            // onRewardedVideoClosed or onRewardedVideoPlaybackError.
            MoPub.showRewardedVideo(adUnitId);
        } else {
            onVideoShowFinished(SOURCE_NAME, placement, new IllegalStateException(placement + " is not loaded"));
        }
    }

    /**
     * Set as MoPub's rewarded-video listener in initialize and removed in destroy; each event's ad
     * unit id goes through adUnitIdToPlacement, so an unmapped id yields a null placement.
     */
    private class MoPubRewardedVideoListenerImpl implements MoPubRewardedVideoListener {

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            onVideoLoadFinished(SOURCE_NAME, adUnitIdToPlacement(adUnitId), null);
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            onVideoLoadFinished(SOURCE_NAME, adUnitIdToPlacement(adUnitId), new Exception("Error code=" + errorCode));
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            onVideoStarted(SOURCE_NAME, adUnitIdToPlacement(adUnitId));
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            onVideoShowFinished(SOURCE_NAME, adUnitIdToPlacement(adUnitId), new Exception("Error code=" + errorCode));
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            // Closing counts as a successful show finish, independent of whether a reward was
            // granted.
            onVideoShowFinished(SOURCE_NAME, adUnitIdToPlacement(adUnitId), null);
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            // An unsuccessful reward produces no callback; the set of ad unit ids is not used, so
            // the reward carries no placement, only the source name, amount and label.
            if (reward.isSuccessful()) {
                onVideoRewardReceived(new SimpleReward(SOURCE_NAME, reward.getAmount(), reward.getLabel()));
            }
        }
    }
}

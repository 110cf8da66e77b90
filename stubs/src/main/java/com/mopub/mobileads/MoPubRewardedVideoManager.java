// Stand-in for the MoPub SDK (not served): only the members this project calls. No ad network is
// asked: a load succeeds at once and a show plays at once, both told to the listener. A test may
// set sNextError to make the next load or show fail, and sReward for the reward a show grants
// (none when unset). Each init starts with no video loaded.
package com.mopub.mobileads;

import android.app.Activity;
import android.location.Location;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideoManager {

    public static MoPubErrorCode sNextError;
    public static MoPubReward sReward;
    /**
     * The parameters of the last load request.
     */
    public static RequestParameters sLastRequest;

    private static MediationSettings[] sMediationSettings = new MediationSettings[0];
    private static MoPubRewardedVideoListener sListener;
    private static final Set<String> sLoaded = new HashSet<>();

    public static class RequestParameters {
        public final String mKeywords;
        public final Location mLocation;
        public final String mCustomerId;

        public RequestParameters(String keywords, Location location, String customerId) {
            mKeywords = keywords;
            mLocation = location;
            mCustomerId = customerId;
        }
    }

    private static MoPubErrorCode takeError() {
        final MoPubErrorCode result = sNextError;
        sNextError = null;
        return result;
    }

    /**
     * The settings of the given class passed to the last init, or null.
     */
    public static <T extends MediationSettings> T getGlobalMediationSettings(Class<T> clazz) {
        for (MediationSettings settings : sMediationSettings) {
            if (clazz.isInstance(settings)) {
                return clazz.cast(settings);
            }
        }
        return null;
    }

    public static boolean hasVideo(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    public static void init(Activity activity, MediationSettings... mediationSettings) {
        sMediationSettings = mediationSettings;
        sLoaded.clear();
    }

    public static void loadVideo(String adUnitId, RequestParameters requestParameters) {
        sLastRequest = requestParameters;
        final MoPubErrorCode error = takeError();
        if (error != null) {
            sListener.onRewardedVideoLoadFailure(adUnitId, error);
        } else {
            sLoaded.add(adUnitId);
            sListener.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    public static void setVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void showVideo(String adUnitId) {
        final MoPubErrorCode error = sLoaded.remove(adUnitId) ? takeError() : MoPubErrorCode.NO_FILL;
        if (error != null) {
            sListener.onRewardedVideoPlaybackError(adUnitId, error);
        } else {
            sListener.onRewardedVideoStarted(adUnitId);
            sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId),
                    sReward != null ? sReward : MoPubReward.failure());
            sListener.onRewardedVideoClosed(adUnitId);
        }
    }
}

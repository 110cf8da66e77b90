/*
 * Manages MoPub interstitials keyed by placement string, which is also passed to MoPubInterstitial
 * as its ad unit id. load, show and destroy post their work to a main-looper Handler, so their
 * bodies run in the order they were posted. isLoaded reads the map directly on the caller's
 * thread. Each interstitial holds one listener at a time: load installs a load listener that
 * reports success or failure once, and show replaces it with a show listener that reports progress
 * codes to its callback.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubGlu implements IPlacementManager, IDestroyable {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Called only in load, and only when a placement's interstitial is first created.
     */
    private final Callable<Activity> mActivityGetter;
    /**
     * Filled from the constructor argument with putAll; this one map instance is handed to every
     * interstitial this class creates.
     */
    private final Map<String, Object> mLocalExtras;
    /**
     * Entries are added only by load and removed only by destroy; isLoaded reads it from other
     * threads while the posted tasks modify it, and it is a ConcurrentHashMap.
     */
    private final Map<String, MoPubInterstitial> mInterstitials;
    private final Handler mHandler;
    private final String mDebugKeywords;

    public MoPubGlu(Callable<Activity> activityGetter, Map<String, Object> localExtras, String debugKeywords) {
        YLoggers.ctor(mLog, activityGetter, localExtras, debugKeywords);

        mActivityGetter = activityGetter;
        mLocalExtras = Common.mutmap();
        mLocalExtras.putAll(localExtras);
        mInterstitials = new ConcurrentHashMap<>();
        // Bound to the main looper, so every posted Runnable in load, show and destroy runs on the
        // main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDebugKeywords = debugKeywords;
    }

    @Override
    public void destroy() {
        YLoggers.method(mLog);

        // Posting puts cleanup behind any load or show tasks already queued; those tasks run first
        // against the old map entries.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MoPubInterstitial moPubInterstitial : mInterstitials.values()) {
                    moPubInterstitial.destroy();
                }
                mInterstitials.clear();
            }
        });
    }

    /**
     * No setup happens here; interstitials are created lazily in load.
     */
    public void initialize() {
        // Empty
    }

    @Override
    public boolean isLoaded(@Nullable String placement) {
        // Returns false for a null placement, for a placement never passed to load, or after
        // destroy has cleared the map.
        boolean result = false;

        if (placement != null) {
            MoPubInterstitial interstitial = mInterstitials.get(placement);
            result = interstitial != null && interstitial.isReady();
        }

        return result;
    }

    @Override
    public void load(@Nullable final String placement, @Nullable Map<String, Object> params, @NonNull final ResultCallback<?> callback) {
        YLoggers.method(mLog, placement, params, callback);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (placement != null) {
                    MoPubInterstitial interstitial = mInterstitials.get(placement);
                    // The first load for a placement creates and caches the interstitial; later
                    // loads reuse it.
                    if (interstitial == null) {
                        interstitial = new MoPubInterstitial(Common.call(mActivityGetter), placement);
                        interstitial.setLocalExtras(mLocalExtras);
                        mInterstitials.put(placement, interstitial);
                    }

                    // A ready interstitial reports success at once without replacing its listener
                    // or loading again.
                    if (interstitial.isReady()) {
                        // Already loaded, nothing to do
                        callback.onResult(null, null);
                    } else {
                        // A new listener is set on each load, replacing any earlier load or show
                        // listener, so events from the earlier show no longer reach its callback.
                        interstitial.setInterstitialAdListener(new LoadInterstitialAdListener(placement, callback));
                        interstitial.setKeywords(mDebugKeywords);
                        interstitial.load();
                    }
                } else {
                    callback.onResult(new IllegalArgumentException("placement can't be null"), null);
                }
            }
        });
    }

    @Override
    public void show(@Nullable final String placement, @NonNull final ResultCallback<Integer> callback) {
        YLoggers.method(mLog, placement, callback);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (placement != null) {
                    MoPubInterstitial interstitial = mInterstitials.get(placement);
                    // show needs an interstitial that an earlier load made ready; an unknown
                    // placement or one still loading fails with IllegalStateException.
                    if (interstitial != null && interstitial.isReady()) {
                        // Replaces the load listener, so a later load failure event for this
                        // interstitial reaches the show callback.
                        interstitial.setInterstitialAdListener(new ShowInterstitialAdListener(placement, callback));
                        interstitial.show();
                    } else {
                        callback.onResult(new IllegalStateException("Not ready"), null);
                    }
                } else {
                    callback.onResult(new IllegalArgumentException("placement can't be null"), null);
                }
            }
        });
    }

    /**
     * One callback may be invoked several times for a single show: 10 when shown, 30 on each
     * click, 50 when dismissed. Failures carry the MoPub error code in the exception message and a
     * null value.
     */
    private class ShowInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {

        public final String adUnitId;
        public final ResultCallback<Integer> callback;

        public ShowInterstitialAdListener(String adUnitId, ResultCallback<Integer> callback) {
            this.adUnitId = adUnitId;
            this.callback = callback;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Empty
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            callback.onResult(new Exception("code=" + errorCode), null);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            callback.onResult(null, 10);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            callback.onResult(null, 30);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            callback.onResult(null, 50);
        }
    }

    /**
     * Only load completion matters here: a success gives (null, null) and a failure gives an
     * exception with the error code. Show-related events are ignored.
     */
    private class LoadInterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {

        public final String adUnitId;
        public final ResultCallback<?> callback;

        public LoadInterstitialAdListener(String adUnitId, ResultCallback<?> callback) {
            this.adUnitId = adUnitId;
            this.callback = callback;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            callback.onResult(null, null);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            callback.onResult(new Exception("code=" + errorCode), null);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // Empty
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            // Empty
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // Empty
        }
    }
}

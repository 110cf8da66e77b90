package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves IPlacementManager calls through a PlayHaven2x: a load answers when the placement's content
 * is preloaded (or fails), a show reports 10 when started, 30 on a click and 50 when finished.
 * Only the latest load and show callback of a placement is answered.
 */
public class PlayhavenImpl implements IPlayhaven, PlacementManager.ActivityListener {

    /**
     * Milliseconds after a placement's show before an asynchronous show of it is allowed again.
     */
    private static final long AD_INTERVAL_MILLIS = 30000;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Called each time PlayHaven2x asks for the current activity, so the activity is looked up
     * when it is used, not when this object is built.
     */
    private final Callable<Activity> mActivityGetter;
    private final Callbacks mCallbacks;
    /**
     * Placements whose content has been preloaded and has not yet been started, clicked, finished
     * or failed. load and isLoaded read it, and onPlacementStatusChanged keeps it current.
     */
    private final Set<String> mLoaded = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, ResultCallback<?>> mLoadCallbacks = new ConcurrentHashMap<>();
    /**
     * A show callback stays stored through STARTED and CLICKED, so it can be answered several
     * times, and is removed only on FINISHED or an error.
     */
    private final Map<String, ResultCallback<Integer>> mShowCallbacks = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs, so load, show and the forwarding methods need initialize first
     * whenever they reach PlayHaven2x.
     */
    private PlayHaven2x mPlayHaven;

    public PlayhavenImpl(Callable<Activity> activityGetter, Callbacks callbacks) {
        YLoggers.ctor(mLog, activityGetter, callbacks);
        mActivityGetter = activityGetter;
        mCallbacks = callbacks;
    }

    /**
     * Builds and initializes PlayHaven; the Play Games app id serves as its project number.
     */
    public void initialize(String token, String secret, String playGamesAppId) {
        YLoggers.method(mLog, token, "***", playGamesAppId);
        final AAdsPlatformEnvironment platformEnvironment = new AAdsPlatformEnvironment() {
            @Override
            public Activity getCurrentActivity() {
                return Common.call(mActivityGetter);
            }
        };
        // The AdTimer gets the 30000 ms interval; the token, secret and app id are passed through
        // unchanged.
        mPlayHaven = new PlayHaven2x(platformEnvironment, mCallbacks, token, secret, playGamesAppId, new AdTimer(AD_INTERVAL_MILLIS));
        // The listener is registered before init so that any status change init reports already
        // reaches this object.
        mPlayHaven.addActivityListener(this);
        mPlayHaven.init();
    }

    @Override
    public boolean isLoaded(@Nullable String placement) {
        // A null placement never counts as loaded.
        return placement != null && mLoaded.contains(placement);
    }

    @Override
    public void load(@Nullable String placement, @Nullable Map<String, Object> params, @NonNull ResultCallback<?> callback) {
        YLoggers.method(mLog, placement, params, callback);
        if (placement == null) {
            // Answered at once, with nothing stored and PlayHaven2x not called.
            callback.onResult(new IllegalArgumentException("placement can't be null"), null);
        } else if (mLoaded.contains(placement)) {
            // Preloaded content is not told again.
            callback.onResult(null, null);
        } else {
            // The callback is stored before preload starts, so a status change delivered during
            // preload finds it.
            mLoadCallbacks.put(placement, callback);
            mPlayHaven.preload(placement);
        }
    }

    @Override
    public void show(@Nullable String placement, @NonNull ResultCallback<Integer> callback) {
        YLoggers.method(mLog, placement, callback);
        if (placement == null) {
            callback.onResult(new IllegalArgumentException("placement can't be null"), null);
        } else {
            mShowCallbacks.put(placement, callback);
            // The show goes ahead even when the placement is not in mLoaded; PlayHaven2x decides
            // what happens, and its status changes answer the callback.
            mPlayHaven.show(placement);
        }
    }

    @Override
    public void onPlacementStatusChanged(PlacementManager.StatusChange change) {
        final String placement = change.placement;
        // An error ends both a pending load and a pending show of the placement, and each gets the
        // same error.
        if (change.error != null) {
            mLoaded.remove(placement);
            answer(mLoadCallbacks.remove(placement), change.error);
            answer(mShowCallbacks.remove(placement), change.error);
        } else if (change.status == PlacementManager.Status.PRELOADED) {
            mLoaded.add(placement);
            answer(mLoadCallbacks.remove(placement), null);
        } else {
            // Any status past PRELOADED means the content was used, so a later load preloads it
            // again.
            mLoaded.remove(placement);
            // For example, a show sequence of STARTED, CLICKED, FINISHED answers the same callback
            // with 10, then 30, then 50, and only FINISHED removes it.
            final ResultCallback<Integer> callback = change.status == PlacementManager.Status.FINISHED
                    ? mShowCallbacks.remove(placement) : mShowCallbacks.get(placement);
            if (callback != null) {
                callback.onResult(null, change.status == PlacementManager.Status.STARTED ? 10
                        : change.status == PlacementManager.Status.CLICKED ? 30 : 50);
            }
        }
    }

    /**
     * Does nothing when no callback was stored for the placement, and the result passed is always
     * null.
     */
    private static void answer(ResultCallback<?> callback, Throwable error) {
        if (callback != null) {
            callback.onResult(error, null);
        }
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Forwarded unchanged, so PlayHaven2x can match its own request codes and report clicks,
        // purchases and rewards.
        mPlayHaven.onActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void reportResolution(String sku, int quantity, String resolution) {
        mPlayHaven.reportResolution(sku, quantity, resolution);
    }

    @Override
    public void registerWithGCM() {
        mPlayHaven.registerWithGCM();
    }

    @Override
    public void deregisterWithGCM() {
        mPlayHaven.deregisterWithGCM();
    }
}

/*
 * Adapts an IPlacementManager to MoPub's custom interstitial contract. loadInterstitial finds the
 * manager in the local extras under the key given at construction and the placement name in the
 * server extras. It then subscribes to preload and keeps the emitted ad object. showInterstitial
 * hands that object back to show and translates its codes, completion and errors into MoPub
 * listener calls. onInvalidate unsubscribes whichever subscription was stored last.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.exceptions.InternalErrorException;
import com.nordanix.plugins.aads.exceptions.NetworkErrorException;
import com.nordanix.plugins.aads.exceptions.NoFillException;
import com.nordanix.plugins.aads.exceptions.NotReadyException;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import org.slf4j.Logger;

import rx.Subscriber;
import rx.Subscription;

class BasePlacementAdapter extends CustomEventInterstitial {
    private final Logger mLog;
    private final String mPlacementManagerKey;
    private IPlacementManager mPlacementManager;
    private CustomEventInterstitialListener mInterstitialListener;
    /**
     * Opaque ad object from the last preload; only the same placement manager's show can use it.
     */
    private Object mAd;
    /**
     * Holds the preload subscription until showInterstitial overwrites it with the show
     * subscription.
     */
    private Subscription mSub;

    private static final String PLACEMENT_KEY = "placement";

    public BasePlacementAdapter(final String placementManagerKey, final Logger log) {
        mLog = log;
        mPlacementManagerKey = placementManagerKey;
    }

    @Override
    protected void loadInterstitial(final Context context,
                                    final CustomEventInterstitialListener customEventInterstitialListener,
                                    final Map<String, Object> localExtras,
                                    final Map<String, String> serverExtras) {

        mInterstitialListener = customEventInterstitialListener;
        // A missing entry is reported below as a disabled manager.
        mPlacementManager = (IPlacementManager) localExtras.get(mPlacementManagerKey);

        final String placement = serverExtras.get(PLACEMENT_KEY);

        if (mPlacementManager == null) {
            mLog.error("Placement manager {} is disabled", mPlacementManagerKey);
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else if (TextUtils.isEmpty(placement)) {
            mLog.error("{} is empty", PLACEMENT_KEY);
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else if (!(context instanceof Activity)) {
            mLog.error("Context is not an Activity, but {}", context != null ? context.getClass() : "<null>");
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else {
            mSub = mPlacementManager.preload(placement).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    // Loaded is reported on completion, after onNext has stored the ad. Preload
                    // failures always map to INTERNAL_ERROR rather than going through
                    // toMoPubErrorCode.
                    mInterstitialListener.onInterstitialLoaded();
                }

                @Override
                public void onError(final Throwable e) {
                    mLog.warn("Failed to preload ad", e);
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                }

                @Override
                public void onNext(final Object rawAd) {
                    mAd = rawAd;
                }
            });
        }
    }

    @Override
    protected void showInterstitial() {
        mLog.trace("showInterstitial()");

        mSub = mPlacementManager.show(mAd).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                mInterstitialListener.onInterstitialDismissed();
            }

            @Override
            public void onError(final Throwable e) {
                mLog.warn("Failed to show ad", e);
                mInterstitialListener.onInterstitialFailed(toMoPubErrorCode(e));
            }

            @Override
            public void onNext(final Integer code) {
                // 10 and 30 are the display and click codes the placement managers emit; other
                // codes are ignored.
                if (code == 10) {
                    mInterstitialListener.onInterstitialShown();
                } else if (code == 30) {
                    mInterstitialListener.onInterstitialClicked();
                }
            }
        });
    }

    @Override
    protected void onInvalidate() {
        if (mSub != null && !mSub.isUnsubscribed()) {
            mSub.unsubscribe();
        }
    }

    /**
     * Example: FacebookAds reports "Not ready" as a plain Exception, which matches none of these
     * types and so becomes UNSPECIFIED.
     */
    private static MoPubErrorCode toMoPubErrorCode(final Throwable e) {
        return e instanceof NoFillException
                ? MoPubErrorCode.NO_FILL
                : e instanceof NetworkErrorException
                    ? MoPubErrorCode.NETWORK_INVALID_STATE
                    : e instanceof NotReadyException || e instanceof InternalErrorException
                        ? MoPubErrorCode.INTERNAL_ERROR
                        : MoPubErrorCode.UNSPECIFIED;
    }
}

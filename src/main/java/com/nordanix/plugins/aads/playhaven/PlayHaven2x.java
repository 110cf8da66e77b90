/*
 * Drives PlayHaven content placements. Each tag gets a lazily created AdPlacement in mPlacements,
 * which is dropped after a load failure, dismissal or activity result so the next request starts
 * fresh. show sends tags listed in mSyncPlacements to an immediate display, as showSync does for
 * any tag; other tags are gated by the AdTimer and displayed only if content loads within
 * MAX_SHOW_TIMEOUT of the request. Content opens as a FullScreen activity for SHOW_REQUEST_CODE,
 * and results forwarded to onActivityResult are routed by tag to report clicks, rewards and
 * purchases. Status changes reach listeners through mActivitySubject, and purchases wait in
 * mPendingsVgps by SKU until reportResolution tracks them.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.ActivitySubject;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.Common;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PlayHaven network.
 */
public class PlayHaven2x implements PlacementManager {
    /**
     * Request code that marks this class's FullScreen activity results in onActivityResult.
     */
    private final int SHOW_REQUEST_CODE = 89092;
    /**
     * Milliseconds allowed between a non-sync show request and the moment its content is ready to
     * display.
     */
    private final int MAX_SHOW_TIMEOUT = 3000;

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;

    private final Callbacks mCallbacks;
    private final String mToken;
    private final String mSecret;
    private final String mProjectNumber;

    private final Map<String, AdPlacement> mPlacements;
    /**
     * Tags that show always displays synchronously; only "more_games" is added here.
     */
    private final Collection<String> mSyncPlacements;
    private final ActivitySubject mActivitySubject;
    /**
     * Purchases from dismissed content keyed by SKU, waiting for reportResolution; a later
     * purchase with the same SKU replaces an earlier one.
     */
    private final Map<String, Purchase> mPendingsVgps;
    private final AdTimer mAdTimer;

    public PlayHaven2x(final AAdsPlatformEnvironment platformEnvironment, final Callbacks callbacks,
                       final String token, final String secret, final String projectNumber, final AdTimer adTimer) {
        // The secret is masked in the trace log; projectNumber is the only argument not checked
        // for null.
        mLog.trace("ctor({}, {}, {}, {}, {}, {})", platformEnvironment, callbacks, token, "***", projectNumber, adTimer);
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(callbacks != null, "callbacks == null");
        Common.require(token != null, "token == null");
        Common.require(secret != null, "secret == null");
        Common.require(adTimer != null, "adTimer == null");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mToken = token;
        mSecret = secret;
        mProjectNumber = projectNumber;

        mPlacements = new ArrayMap<>();
        mSyncPlacements = new HashSet<>();
        mSyncPlacements.add("more_games");
        mActivitySubject = new ActivitySubject();
        mPendingsVgps = new ConcurrentHashMap<>();
        mAdTimer = adTimer;
    }

    public void init() {
        mLog.trace("init()");
        // PlayHaven logs everything when this class's logger has debug enabled, and nothing
        // otherwise.
        PlayHaven.setLogLevel((mLog.isDebugEnabled() ? Level.ALL : Level.OFF).intValue());

        try {
            PlayHaven.configure(mPlatformEnvironment.getCurrentActivity(), mToken, mSecret, mProjectNumber);
        } catch (PlayHavenException e) {
            mLog.error("Failed to initialize PlayHaven");
            // A configuration failure is rethrown unchecked, so init stops and the OpenRequest is
            // not sent.
            throw new RuntimeException("Failed to initialize PlayHaven", e);
        }

        new OpenRequest().send(mPlatformEnvironment.getCurrentActivity());
    }

    public void registerWithGCM() {
        mLog.trace("registerWithGCM()");
        new GCMRegistrationRequest().register(mPlatformEnvironment.getCurrentActivity());
    }

    public void deregisterWithGCM() {
        mLog.trace("deregisterWithGCM()");
        new GCMRegistrationRequest().deregister(mPlatformEnvironment.getCurrentActivity());
    }

    public synchronized void destroy() {
        mLog.trace("destroy()");
    }

    @Override
    public void preload(final String placement) {
        mLog.trace("preload({})", placement);
        Common.require(placement != null, "placement == null");

        final AdPlacement pl = getAdPlacement(placement);
        pl.preload();
    }

    @Override
    public synchronized void show(final String placement) {
        mLog.trace("show({})", placement);
        Common.require(placement != null, "placement == null");

        if (mSyncPlacements.contains(placement)) {
            doShowSync(placement);
        } else {
            doShow(placement);
        }
    }

    /**
     * Displays at once, ignoring both mSyncPlacements and the AdTimer's canShow check.
     */
    public synchronized void showSync(final String placement) {
        mLog.trace("showSync({})", placement);
        Common.require(placement != null, "placement == null");
        doShowSync(placement);
    }

    @Override
    public void addActivityListener(final ActivityListener listener) {
        mActivitySubject.addListener(listener);
    }

    @Override
    public void removeActivityListener(final ActivityListener listener) {
        mActivitySubject.removeListener(listener);
    }

    /**
     * A null SKU is ignored. The pending purchase is removed so it is reported once; without one,
     * a new Purchase holding only the SKU is built. Example: ("gold", 2, "cancel") sends quantity
     * 2 with result Cancelled, while an unknown or null resolution sends Unset.
     */
    public void reportResolution(final String sku, final int quantity, final String resolution) {
        mLog.trace("reportResolution({}, {}, {})", sku, quantity, resolution);

        if (sku != null) {
            Purchase purchase = mPendingsVgps.remove(sku);
            if (purchase == null) {
                purchase = new Purchase();
                purchase.setSKU(sku);
            }

            purchase.setQuantity(quantity);

            Purchase.Result res = Purchase.Result.Unset;
            if (resolution != null) {
                if (TextUtils.equals(resolution, "buy")) {
                    res = Purchase.Result.Bought;
                } else if (TextUtils.equals(resolution, "cancel")) {
                    res = Purchase.Result.Cancelled;
                } else if (TextUtils.equals(resolution, "error")) {
                    res = Purchase.Result.Error;
                }
            }
            purchase.setResult(res);

            new PurchaseTrackingRequest(purchase).send(mPlatformEnvironment.getCurrentActivity());
        }
    }

    /**
     * Results with other request codes are ignored, as are results without data or without a
     * placementTag extra.
     */
    public synchronized void onActivityResult(final Context context, final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == SHOW_REQUEST_CODE) {
            mLog.trace("onActivityResult({}, {}, {}, {})", context, requestCode, resultCode, data);
            if (data != null) {
                final String tag = data.getStringExtra("placementTag");
                if (tag != null) {
                    final AdPlacement placement = mPlacements.get(tag);
                    if (placement == null) {
                        mLog.warn("Unknown placement {} in onActivityResult()", tag);
                    } else {
                        placement.onActivityResult(context, requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * Skipped entirely when the AdTimer refuses the tag; otherwise the async show preloads first.
     */
    private void doShow(final String placement) {
        if (!mAdTimer.canShow(placement)) {
            mLog.debug("Interstitial timeout - ignore");
        } else {
            getAdPlacement(placement).show(false);
        }
    }

    /**
     * The timer is told of the show before display, and canShow is not consulted.
     */
    private void doShowSync(final String placement) {
        mAdTimer.onShown(placement);
        getAdPlacement(placement).show(true);
    }

    /**
     * Nested bundles are logged recursively, each with its own key as prefix.
     */
    private void logBundle(final String prefix, final Bundle b) {
        mLog.debug("{} = Bundle {", prefix);
        for (final String key : b.keySet()) {
            final Object val = b.get(key);
            if (val instanceof Bundle) {
                logBundle(key, (Bundle) val);
            } else {
                mLog.debug("{} = {}", key, val);
            }
        }
        mLog.debug("}");
    }

    /**
     * Get-or-create, so every call for a tag returns the same AdPlacement until resetAdPlacement
     * removes it.
     */
    private AdPlacement getAdPlacement(final String placement) {
        AdPlacement pl = mPlacements.get(placement);
        if (pl == null) {
            pl = new AdPlacement(placement);
            mPlacements.put(placement, pl);
        }

        return pl;
    }

    /**
     * Removing the entry discards its flags; the next request builds a new Placement with a new
     * listener.
     */
    private void resetAdPlacement(final String placement) {
        mPlacements.remove(placement);
    }

    /**
     * onCustomAction receives each purchased SKU; onRewardReceived receives rewards whose rounded
     * amount is positive.
     */
    public interface Callbacks {
        void onCustomAction(String sku);

        void onRewardReceived(com.nordanix.plugins.aads.Reward reward);
    }

    /**
     * Listener and show state for one tag's Placement; its synchronized methods lock this
     * instance, not the outer PlayHaven2x.
     */
    private class AdPlacement implements PlacementListener {
        private final Placement mPlacement;

        /**
         * Set when a show is requested so onPreloaded displays once content is ready.
         */
        private boolean mToShow;
        /**
         * Stays true from display until the instance is reset, so show calls in between are
         * ignored.
         */
        private boolean mShowing;
        /**
         * Set by a sync show; it also exempts doShow from the timeout.
         */
        private boolean mShowSync;
        /**
         * Time of the latest show request, measured against MAX_SHOW_TIMEOUT in doShow.
         */
        private long mShowTimestamp;

        public AdPlacement(final String placement) {
            mPlacement = new Placement(placement);
            mPlacement.setListener(this);
        }

        public synchronized void preload() {
            // Loaded content skips the network load and goes straight to the pending-show check.
            if (mPlacement.isLoaded()) {
                onPreloaded();
            } else {
                mLog.debug("Preloading placement {}", mPlacement.getPlacementTag());

                mPlacement.preload(mPlatformEnvironment.getCurrentActivity());
            }
        }

        public synchronized void show(final boolean sync) {
            if (mShowing) {
                mLog.debug("Already showing {} - ignore", mPlacement.getPlacementTag());
            } else {
                mShowTimestamp = System.currentTimeMillis();
                mToShow = true;

                // A sync show displays without waiting for content; an async show preloads and
                // relies on onPreloaded, either immediately or from contentLoaded.
                if (mShowSync) {
                    mLog.debug("showSync({}) was called - ignore", mPlacement.getPlacementTag());
                } else if (sync) {
                    mShowSync = true;
                    mLog.debug("Showing {} synchronously", mPlacement.getPlacementTag());
                    doShow();
                } else {
                    preload();
                }
            }
        }

        @Override
        public synchronized void contentLoaded(Placement placement) {
            mLog.trace("contentLoaded({})", placement);
            // Listeners get PRELOADED before any display and its STARTED status.
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, placement.getPlacementTag(), Status.PRELOADED));
            onPreloaded();
        }

        @Override
        public synchronized void contentFailed(Placement placement, PlayHavenException e) {
            mLog.trace("contentFailed({}, {})", placement, e);
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, placement.getPlacementTag(), e));
            // Dropping the instance discards mShowing and mToShow, so a later request retries with
            // a fresh Placement.
            reset();
        }

        @Override
        public synchronized void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle bundle) {
            mLog.trace("contentDismissed({}, {}, {})", placement, dismissType, bundle);
            reset();
        }

        public synchronized void onActivityResult(final Context context, final int requestCode, final int resultCode, final Intent data) {
            // Reset comes first so the tag is free for new requests whatever the result holds.
            reset();
            mLog.debug("Action: {}", data.getAction());
            logBundle("Extras", data.getExtras());

            final PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType) data.getSerializableExtra("dismissType");
            final Bundle phData = data.getBundleExtra("data");

            // These four dismiss types count as a click; FINISHED is reported for every result.
            if (dismissType == PlayHavenView.DismissType.Launch
                    || dismissType == PlayHavenView.DismissType.OptIn
                    || dismissType == PlayHavenView.DismissType.Purchase
                    || dismissType == PlayHavenView.DismissType.Reward) {
                mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(), Status.CLICKED));
            }
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(), Status.FINISHED));

            if (dismissType == PlayHavenView.DismissType.Purchase && phData != null) {
                final List<Purchase> purchaseList = phData.getParcelableArrayList("data.purchase");
                // Each purchase with a SKU is parked for reportResolution and announced through
                // onCustomAction.
                for (final Purchase purchase : purchaseList) {
                    if (purchase != null) {
                        final String sku = purchase.getSKU();
                        if (sku != null) {
                            mPendingsVgps.put(sku, purchase);
                            mCallbacks.onCustomAction(sku);
                        } else {
                            mLog.warn("Purchase SKU is null");
                        }
                    } else {
                        mLog.warn("Dismiss type={}, but no Purchase object is found", dismissType);
                    }
                }
            } else if (dismissType == PlayHavenView.DismissType.Reward && phData != null) {
                final List<Reward> rewardList = phData.getParcelableArrayList("data.reward");
                for (final Reward reward : rewardList) {
                    if (reward != null) {
                        final String sku = reward.getTag();
                        if (sku != null) {
                            // Quantities round to the nearest int, e.g. 2.6 gives 3 and 0.4 gives
                            // 0, and only positive amounts are passed on.
                            final int amount = (int) Math.round(reward.getQuantity());

                            if (amount > 0) {
                                final com.nordanix.plugins.aads.Reward r = new SimpleReward("playhaven", amount, sku);
                                mCallbacks.onRewardReceived(r);
                            }

                        } else {
                            mLog.warn("Reward SKU is null");
                        }
                    } else {
                        mLog.warn("Dismiss type={}, but no Reward object is found", dismissType);
                    }
                }
            }
        }

        private void onPreloaded() {
            if (mToShow) {
                doShow();
            }
        }

        private void doShow() {
            // Only async shows time out. Example: a show at time T whose content loads at T + 3500
            // ms is dropped, and both flags are cleared so a later show can try again on the same
            // instance.
            if (!mShowSync && System.currentTimeMillis() - mShowTimestamp > MAX_SHOW_TIMEOUT) {
                mLog.debug("Too late to show ad - ignore");
                mShowing = false;
                mToShow = false;
            } else {
                // Marked showing before launch so show calls made during display are ignored.
                mShowing = true;
                mAdTimer.onShown(mPlacement.getPlacementTag());
                final Activity activity = mPlatformEnvironment.getCurrentActivity();
                final Intent contentIntent = FullScreen.createIntent(activity, mPlacement);
                activity.startActivityForResult(contentIntent, SHOW_REQUEST_CODE);

                // STARTED is reported once the FullScreen activity has been requested.
                mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(), Status.STARTED));
            }
        }

        private void reset() {
            resetAdPlacement(mPlacement.getPlacementTag());
        }
    }
}

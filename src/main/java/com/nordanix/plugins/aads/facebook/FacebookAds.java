/*
 * Loads and shows Facebook interstitial ads as Rx streams keyed by placement names. A placement
 * name becomes an ad id through the injected mapper. preload creates and loads an InterstitialAd
 * on the UI thread and emits one InterstitialData holding the ad and its event subject; show takes
 * that object, displays the ad and destroys it when the stream ends. A listener per ad turns SDK
 * callbacks into load results and into display (10) and click (30) codes. init registers the
 * local-bus receiver that chains preload and show for broadcastShow requests, and destroy removes
 * it.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class FacebookAds implements IPlacementManager,
        IPlacementMapper, IDestroyable {
    private final Logger mLog = LoggerFactory.getLogger(FacebookAds.class);
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    /**
     * Application context of the activity current at construction; it keys the local event bus,
     * while ads are built against whichever activity is current when they load.
     */
    private final Context mContext;
    private final IPlacementMapper mMapper;
    private final String mTestDeviceId;

    public FacebookAds(final AAdsPlatformEnvironment platformEnvironment,
                       final String testDeviceId,
                       final IPlacementMapper placementMapper) {
        mLog.trace("ctor({}, {}, {})", platformEnvironment, testDeviceId, placementMapper);
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(placementMapper != null, "placementMapper == null");

        mPlatformEnvironment = platformEnvironment;
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
        mMapper = placementMapper;
        mTestDeviceId = testDeviceId;
    }

    /**
     * Publishes a show request on the local bus, so it only has an effect on an instance whose
     * init has subscribed and whose destroy has not yet run.
     */
    public static void broadcastShow(final Context context, final String placement) {
        FacebookAdsBroadcastReceiver.sendShow(context, placement);
    }

    public synchronized void init() {
        mLog.trace("init()");

        // The instance itself is the subscription key that destroy later passes to unsubscribe.
        LocalBroadcastManagerEventBus.getInstance(mContext).subscribe(this, new FacebookAdsBroadcastReceiver(this),
                new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));

        // Clearing first means each init call replaces earlier test devices rather than adding to
        // them; an empty or null id leaves the list cleared.
        AdSettings.clearTestDevices();
        if (!TextUtils.isEmpty(mTestDeviceId)) {
            AdSettings.addTestDevice(mTestDeviceId);
        }
    }

    @Override
    public synchronized void destroy() {
        mLog.trace("destroy()");
        LocalBroadcastManagerEventBus.getInstance(mContext).unsubscribe(this);
    }

    @Override
    public Observable<Object> preload(final String id) {
        // The mapping is resolved when preload is called, not on subscription, and a missing
        // mapping yields an error stream instead of a throw. The cast requires the mapper to
        // return String ids.
        final String adId = (String) mapPlacement(id);

        return adId != null
                ? Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(final Subscriber<? super Object> subscriber) {
                        // Each subscription creates and loads a new ad on the UI thread; its
                        // listener later emits one InterstitialData and completes, or errors.
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                final InterstitialAd ad = new InterstitialAd(mPlatformEnvironment.getCurrentActivity(), adId);
                                ad.setAdListener(new InterstitialAdListenerImpl(subscriber));
                                ad.loadAd();
                            }
                        });
                    }
                })
                : Observable.error(new IllegalArgumentException("No mapping for " + id));
    }

    @Override
    public Observable<Integer> show(final Object placement) {

        return Observable.using(new Func0<InterstitialData>() {
                    @Override
                    public InterstitialData call() {
                        return (InterstitialData) placement;
                    }
                },
                new Func1<InterstitialData, Observable<? extends Integer>>() {
                    @Override
                    public Observable<? extends Integer> call(final InterstitialData data) {
                        final Observable<Integer> events;

                        // An unloaded ad gives a "Not ready" error; otherwise the stream ends with
                        // the SDK's dismissal (completion) or an error.
                        if (data.ad.isAdLoaded()) {
                            data.ad.show();
                            events = data.events;
                        } else {
                            events = Observable.error(new Exception("Not ready"));
                        }

                        return events;
                    }
                },
                new Action1<InterstitialData>() {
                    @Override
                    public void call(InterstitialData data) {
                        data.ad.destroy();
                    }
                });
    }

    @Override
    public Object mapPlacement(final String placement) {
        return mMapper.mapPlacement(placement);
    }

    /**
     * One instance per ad load; it bridges the loading subscriber and the events subject that show
     * later returns.
     */
    private static class InterstitialAdListenerImpl implements InterstitialAdListener {
        private final Subscriber<? super Object> loadedSubscriber;
        private final Subject<Integer, Integer> events;
        /**
         * Becomes true in onAdLoaded and is read by onError.
         */
        private boolean loaded;

        private InterstitialAdListenerImpl(final Subscriber<? super Object> loadedSubscriber) {
            this.loadedSubscriber = loadedSubscriber;
            events = PublishSubject.create();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Code 10 means displayed and 30 means clicked; BasePlacementAdapter maps them to
            // shown and clicked.
            events.onNext(10);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Completing the subject ends the show stream, which makes Observable.using destroy
            // the ad.
            events.onCompleted();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            final Throwable e = new Exception("Message: " + error.getErrorMessage() + ", code: " + error.getErrorCode());
            // An ad that failed to load never reaches show, which destroys loaded ads.
            if (!loaded) {
                ((InterstitialAd) ad).destroy();
            }
            events.onError(e);
            loadedSubscriber.onError(e);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loaded = true;
            // The same subject is handed over so show can return events that arrive after loading.
            loadedSubscriber.onNext(new InterstitialData((InterstitialAd) ad, events));
            loadedSubscriber.onCompleted();
        }

        @Override
        public void onAdClicked(Ad ad) {
            events.onNext(30);
        }
    }

    /**
     * Pairs a loaded ad with its event stream; it is the opaque object preload emits and show
     * expects back.
     */
    private static class InterstitialData {
        public final InterstitialAd ad;
        public final Observable<Integer> events;

        private InterstitialData(InterstitialAd ad, Observable<Integer> events) {
            this.ad = ad;
            this.events = events;
        }
    }

    /**
     * Local-bus subscriber that turns SHOW intents, with the placement name under KEY_PLACEMENT,
     * into a preload followed by a show on the owning instance.
     */
    private static class FacebookAdsBroadcastReceiver implements com.nordanix.plugins.aads.util.Subscriber {
        public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";

        private static final String KEY_PLACEMENT = "placement";

        private final FacebookAds mAds;

        private FacebookAdsBroadcastReceiver(FacebookAds ads) {
            mAds = ads;
        }

        public static void sendShow(final Context context, final String placement) {
            LocalBroadcastManagerEventBus.getInstance(context).publish(
                    new Intent(ACTION).putExtra(KEY_PLACEMENT, placement));

        }

        /**
         * The placement is loaded first, and the loaded ad is then shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Emitted codes are ignored; any failure from mapping, loading or showing is only
            // logged.
            mAds.preload(intent.getStringExtra(KEY_PLACEMENT)).flatMap(new Func1<Object, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(final Object data) {
                    return mAds.show(data);
                }
            }).subscribe(Actions.empty(), new Action1<Throwable>() {
                @Override
                public void call(final Throwable e) {
                    mAds.mLog.warn("Failed to show ad", e);
                }
            });
        }
    }
}

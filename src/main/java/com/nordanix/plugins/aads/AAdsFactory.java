/*
 * Builds and wires together the app's advertising plugins from a flat map of string properties.
 * Each `create…` method reads its keys through `getProperty`, which trims values and treats blank
 * values as missing. It checks `isKilled`, which honours a `kill-switch.` key for the full dotted
 * name or any of its dotted prefixes. It then returns either a working component or a dummy or
 * disabled one. `createAllAds` is the main entry point: it first starts the SDK initializers,
 * collecting one `Future` per SDK in a map. It then passes that map to the MoPub interstitial and
 * rewarded-video setup, and finally assembles `Advertising`, native ads, offer wall, Playhaven and
 * video managers into one `AllAds`.
 */
package com.nordanix.plugins.aads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdSettings;
import com.nordanix.plugins.aads.facebook.FacebookNativeAdManager;
import com.nordanix.plugins.aads.fyber.DummyOfferWall;
import com.nordanix.plugins.aads.fyber.Fyber;
import com.nordanix.plugins.aads.mopub.MoPubGlu;
import com.nordanix.plugins.aads.mopub.MoPubRewardedVideoAdManager;
import com.nordanix.plugins.aads.nativeads.DummyNativeAdManager;
import com.nordanix.plugins.aads.nativeads.INativeAdManager;
import com.nordanix.plugins.aads.playhaven.DummyPlayhaven;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.aads.playhaven.PlayhavenImpl;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.Func1;
import com.nordanix.plugins.aads.util.Functions;
import com.nordanix.plugins.aads.util.Futures;
import com.nordanix.plugins.aads.util.StringUtils;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.nordanix.plugins.aads.video.DummyVideoAdsManager;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.jirbo.adcolony.AdColony;
import com.millennialmedia.MMSDK;
import com.mopub.mobileads.KillSwitch;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Holds only the platform environment and its application context. Each `create…` call builds
 * fresh objects from the properties passed in, so the same factory can be reused with different
 * property maps.
 */
public class AAdsFactory {
    /**
     * Name of the private `SharedPreferences` file that `createAdvertising` hands to every
     * `Advertising` it builds.
     */
    private static final String GLU_SHARED_PREFS = "glushared";
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * The application context rather than an activity, so objects built here can keep it without
     * holding on to a single activity.
     */
    private final Context mContext;
    private final AAdsPlatformEnvironment mPlatformEnvironment;

    /**
     * Requires a current activity at construction time. If `getCurrentActivity()` returns null,
     * reading its application context throws a `NullPointerException` before the factory is
     * usable.
     */
    public AAdsFactory(AAdsPlatformEnvironment platformEnvironment) {
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        YLoggers.pluginVersion(mLog, "AAds", "3.0.5-SNAPSHOT+r6ecaf70.b701");
        mPlatformEnvironment = platformEnvironment;
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
    }

    /**
     * Returns a `Callable` that reads the current activity when it is called, not when it is
     * created. MoPub and Playhaven therefore always see whichever activity is current at the
     * moment they need one.
     */
    private Callable<Activity> activityGetter() {
        return new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return mPlatformEnvironment.getCurrentActivity();
            }
        };
    }

    /**
     * Builds the AdColony client options as `key:value` pairs joined by commas. For example,
     * version name `1.4` and a recognised store build type `B` give the pieces `version:1.4` and
     * `store:B`, joined with `,`. Their order follows the map's iteration order.
     */
    private static String buildAdColonyClientOptions(Context context, Map<String, String> properties) {
        final String buildType = getProperty(properties, "BUILD_TYPE");
        final Map<String, String> options;
        options = Common.mutmap();
        options.put("version", getPackageVersionName(context));
        // The `store` entry is added only for the two exact `BUILD_TYPE` values listed. Any other
        // or missing build type yields just the version entry.
        if (TextUtils.equals(buildType, "google") || TextUtils.equals(buildType, "amazon")) {
            options.put("store", buildType);
        }
        final List<String> pieces = new ArrayList<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            pieces.add(Common.stringJoin(':', new String[]{entry.getKey(), entry.getValue()}));
        }
        return Common.stringJoin(',', pieces);
    }

    /**
     * Copies each SDK's `Future` from the map built in `createAllAds` into the matching
     * `KillSwitch` field. A key absent from the map leaves that field null. A value that is not a
     * `Future` fails with a `ClassCastException` at the cast.
     */
    private static KillSwitch createKillSwitch(Map<String, Object> futures) {
        final KillSwitch result;
        result = new KillSwitch();
        result.adColonyEnabled = (Future) futures.get("adcolony");
        result.adMobEnabled = (Future) futures.get("admob");
        result.appLovinEnabled = (Future) futures.get("applovin");
        result.facebookAudienceNetworkEnabled = (Future) futures.get("facebook-audience-network");
        result.millennialMediaEnabled = (Future) futures.get("millennial-media");
        result.unityAdsEnabled = (Future) futures.get("unity-ads");
        return result;
    }

    /**
     * Create an ISuppressionRules implementation from the given properties.
     *
     * @param properties Map<String, String> containing Glu AAds properties.
     * @return An ISuppressionRules instance.
     */
    @NonNull
    public static ISuppressionRules createSuppressionRules(@NonNull final Map<String, String> properties,
                                                           final boolean developmentBuild) {
        final ISuppressionRules result;
        // A kill switch on `interstitial.suppression-rules` (or on `interstitial` alone, through
        // the prefix walk in `isKilled`) disables suppression, and so does any development build.
        if (isKilled(properties, "interstitial.suppression-rules") || developmentBuild) {
            result = new DisabledSuppressionRules();
        } else {
            final int minSessions;
            final long minCumulativeDurationMillis;
            final long minCurrentSessionDurationMillis;
            final long minLTV;
            final boolean useTutorialCheck;
            final long refreshAllowanceMillis;
            final long frequencyMillis;

            // Each numeric setting falls back to its default string when blank. A present but
            // non-numeric value makes `parseInt` or `parseLong` throw a `NumberFormatException`.
            // The tutorial flag, by contrast, becomes false for anything other than `true`,
            // ignoring case.
            minSessions = Integer.parseInt(getProperty(properties, "interstitial.suppression-rules.required-session-count", "2"));

            minCurrentSessionDurationMillis = Long.parseLong(getProperty(properties,
                    "interstitial.suppression-rules.required-current-launch-duration",
                    "60"));

            minCumulativeDurationMillis = Long.parseLong(getProperty(properties,
                    "interstitial.suppression-rules.required-cumulative-session-duration",
                    "600"));

            minLTV = Long.parseLong(getProperty(properties, "interstitial.suppression-rules.lifetime-value-threshold", "0"));

            useTutorialCheck = Boolean.parseBoolean(getProperty(properties, "interstitial.suppression-rules.tutorial-check-enabled", "true"));

            refreshAllowanceMillis = Long.parseLong(getProperty(properties, "interstitial.suppression-rules.refresh-allowance", "120"));

            frequencyMillis = Long.parseLong(getProperty(properties, "interstitial.suppression-rules.frequency", "300"));

            // The constructor's parameter order differs from the order the values are read above:
            // LTV comes second and the two durations are swapped. Keep this order when changing
            // either side.
            result = new DefaultSuppressionRules(minSessions,
                    minLTV,
                    minCurrentSessionDurationMillis,
                    minCumulativeDurationMillis,
                    useTutorialCheck,
                    refreshAllowanceMillis,
                    frequencyMillis);
        }
        return result;
    }

    /**
     * Shared result for every SDK that is killed, unconfigured or unsupported: a `Future` built by
     * `Futures.failed` around an `IllegalStateException` with the message `disabled`.
     */
    private static Future<?> disabledFuture() {
        return Futures.failed(new IllegalStateException("disabled"));
    }

    /**
     * Initializes Unity Ads on the calling thread against the current activity and returns an
     * already successful future at once. Callers must check the API level first, as
     * `createUnityAds` does.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @NonNull
    private Future<?> doCreateUnityAds(String gameID, boolean debugMode) {
        final Activity activity = mPlatformEnvironment.getCurrentActivity();

        // The listener ignores every event; it is passed only because `UnityAds.init` takes one.
        UnityAds.init(activity, gameID, new IUnityAdsListener() {
            @Override
            public void onFetchCompleted() {
            }

            @Override
            public void onFetchFailed() {
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onVideoCompleted(String s, boolean b) {
            }

            @Override
            public void onVideoStarted() {
            }
        });

        // Keep UnityAds pointed at the currently resumed activity.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                UnityAds.changeActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        });

        // Debug mode is applied after `init` and after the lifecycle hook is registered. Each call
        // to this method registers one more lifecycle callback on the application.
        UnityAds.setDebugMode(debugMode);
        return Futures.successful("unity-ads");
    }

    /**
     * Reads the device hash that the Facebook Audience Network SDK stores in its own preferences
     * file. Returns null if nothing has been stored under that key yet.
     */
    @Nullable
    private static String getFacebookAdsDeviceIdHash(Context context) {
        final SharedPreferences prefs;
        prefs = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
        return prefs.getString("deviceIdHash", null);
    }

    /**
     * Parses the trimmed property with `StringUtils.parseList`. If the key is blank or missing,
     * the value passed in is null.
     */
    private static List<String> getListProperty(Map<String, String> properties, String key) {
        return StringUtils.parseList(getProperty(properties, key));
    }

    /**
     * Parses a mapping property with `StringUtils.parseMap`, using `\\|` and `;` as the
     * separators. Callers treat a `*` key in the result as the default entry.
     */
    private static Map<String, String> getMapProperty(Map<String, String> properties, String key) {
        return StringUtils.parseMap(getProperty(properties, key), "\\|", ";");
    }

    /**
     * Returns the app's own `versionName` from the package manager.
     */
    private static String getPackageVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked `NameNotFoundException` is rethrown through `Common.propagate`, so
            // callers do not have to declare it.
            throw Common.propagate(e);
        }
    }

    private static String getProperty(Map<String, String> properties, String key) {
        return getProperty(properties, key, null);
    }

    /**
     * Lookup used by every property read in this class. It trims the stored value, and if the
     * result is empty per `TextUtils.isEmpty`, it returns `defaultValue`. So a value of only
     * spaces behaves like a missing key. A null `properties` map throws a `NullPointerException`
     * at `get`.
     */
    private static String getProperty(Map<String, String> properties, String key, String defaultValue) {
        final String val;
        val = Common.str(properties.get(key)).trim();
        return !TextUtils.isEmpty(val) ? val : defaultValue;
    }

    /**
     * True only when `DEVELOPMENT_BUILD` equals `true`, ignoring case. A missing, blank or other
     * value means false.
     */
    private static boolean isDevelopmentBuild(Map<String, String> properties) {
        return Boolean.parseBoolean(getProperty(properties, "DEVELOPMENT_BUILD", "false"));
    }

    /**
     * Walks from the full key up through its dotted prefixes and stops at the first one whose
     * `kill-switch.` entry is `true`. For `facebook-audience-network.interstitial`, it checks
     * `kill-switch.facebook-audience-network.interstitial`, then
     * `kill-switch.facebook-audience-network`, then stops, because hyphens are not split on.
     */
    private static boolean isKilled(Map<String, String> properties, String key) {
        boolean result;
        result = false;
        while (true) {
            final String value;
            value = getProperty(properties, "kill-switch." + key);
            // Only a value that parses as `true` kills. A `false` entry on a long key does not
            // override a `true` entry on one of its prefixes; the loop simply moves on to the
            // prefix.
            if (value != null && Boolean.parseBoolean(value)) {
                result = true;
                break;
            }
            final int lastDotPosition;
            lastDotPosition = key.lastIndexOf('.');
            if (lastDotPosition < 0) {
                break;
            }
            // Drops the last dotted segment, so `a.b.c` is followed by `a.b` and then `a`. The
            // loop ends after the segment with no dot.
            key = key.substring(0, lastDotPosition);
        }
        return result;
    }

    /**
     * Returns a new list of exactly `targetSize` elements. It truncates `src` or pads it with
     * `defaultElement`, and a null `src` gives all defaults. For example, `[x, y, z]` with size 2
     * gives `[x, y]`, and `[x]` with size 3 and default `d` gives `[x, d, d]`.
     */
    private static <T> List<T> setListSize(List<T> src, int targetSize, T defaultElement) {
        final List<T> result;
        result = new ArrayList<T>(targetSize);

        // result.size() == 0
        if (src != null) {
            final int upperBound;

            upperBound = Math.min(src.size(), targetSize);
            for (int i = 0; i < upperBound; i++) {
                result.add(src.get(i));
            }
        }

        // Padding starts from however many elements were copied, so the list is filled only up to
        // `targetSize`.
        for (int i = result.size(); i < targetSize; i++) {
            result.add(defaultElement);
        }

        // result.size() == targetSize
        return result;
    }

    /**
     * Initializes AdColony.
     *
     * @param properties A {@link Map Map<String, String>} containing the {@code "adcolony"} properties.
     * @param userId     The custom user identifier.
     * @return A Future indicating the availability of the {@code adcolony} plugin.
     * @throws NullPointerException     If {@code properties} is {@code null}.
     * @throws IllegalArgumentException If {@code adcolony.app-id} is set and {@code adcolony.ad-zones} is empty.
     */
    @NonNull
    public Future<?> createAdColony(@NonNull Map<String, String> properties, @Nullable final String userId) {
        final Future<?> result;
        final String appId;
        appId = getProperty(properties, "adcolony.app-id");
        // AdColony stays disabled unless it is not killed and `adcolony.app-id` is non-blank. The
        // zone check below only runs once an app id is present.
        if (!isKilled(properties, "adcolony") && !TextUtils.isEmpty(appId)) {
            final List<String> zoneIds;
            final String clientOptions;
            zoneIds = getListProperty(properties, "adcolony.ad-zones");
            // An app id with no zones is a configuration error. Setup fails here, through
            // `Common.require`, rather than returning a disabled future.
            Common.require(!zoneIds.isEmpty(), "adcolony.ad-zones can't be empty.");

            clientOptions = buildAdColonyClientOptions(mContext, properties);
            final String[] zoneIdsArray;

            zoneIdsArray = new String[zoneIds.size()];
            zoneIds.toArray(zoneIdsArray);

            // A `FutureTask` over a `Runnable` with the fixed result `adcolony`. After it runs,
            // `get()` returns `adcolony`, or throws an `ExecutionException` if `configure` threw.
            // Until it runs, `get()` blocks.
            result = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    // The custom id is set before `configure` and only for a non-empty user id.
                    if (!TextUtils.isEmpty(userId)) {
                        AdColony.setCustomID(userId);
                    }
                    AdColony.configure(mPlatformEnvironment.getCurrentActivity(), clientOptions, appId, zoneIdsArray);
                }
            }, "adcolony");
            // The task is handed to `Common.runOnUIThread`, so `configure` runs there and sees the
            // activity that is current at that moment, not at factory time.
            Common.runOnUIThread((Runnable) result);
        } else {
            result = disabledFuture();
        }

        return result;
    }

    /**
     * Create a Future capable of indicating the availability and initialization state of AdMob.
     *
     * @param properties The Glu AAds supplied properties.
     * @return A Future indicating the availability of the {@code admob} plugin.
     * @throws NullPointerException If {@code properties} is {@code null}.
     */
    @NonNull
    public Future<?> createAdMob(Map<String, String> properties) {
        final Future<?> result;
        final boolean enabled;
        // AdMob needs no setup here. Its future only records that `admob.enabled` is `true` and
        // that it is not killed.
        enabled = Boolean.parseBoolean(getProperty(properties, "admob.enabled", "false"));
        if (!isKilled(properties, "admob") && enabled) {
            result = Futures.successful("admob");
        } else {
            result = disabledFuture();
        }
        return result;
    }

    /**
     * Creates and initializes the {@code Advertising} interface.
     *
     * @param properties        The Glu AAds supplied properties.
     * @param placementManagers A {@link Map Map<String, PlacementManagerData>} instance containing all placement managers.
     * @return An instance of the {@code Advertising} interface.
     * @throws NullPointerException If {@code properties} is {@code null}.
     */
    @NonNull
    public Advertising createAdvertising(final @NonNull Map<String, String> properties,
                                         final @NonNull ISuppressionRules suppressionRules,
                                         final @NonNull Map<String, PlacementManagerData> placementManagers) {
        Advertising result;

        final String nonAdvertTypeKey;
        final String advertTypeKey;
        PlacementManagerData nonAdvertType;
        PlacementManagerData advertType;
        final List<String> placements;

        nonAdvertTypeKey = getProperty(properties, "interstitial.non-advertisement.type");
        advertTypeKey = getProperty(properties, "interstitial.advertisement.type");

        // Assume dummy placement managers.
        nonAdvertType = new PlacementManagerData(new DummyPlacementManager(), Functions.<String>identity());
        // Both interstitial slots start as the same dummy manager with an identity placement
        // mapping. A slot whose type key is blank keeps the dummy.
        advertType = nonAdvertType;

        placements = getListProperty(properties, "interstitial.advertisement.placements");
        // A type key that is set but absent from `placementManagers` makes `get` return null,
        // which the checks below reject with the unknown-type message.
        if (nonAdvertTypeKey != null) {
            nonAdvertType = placementManagers.get(nonAdvertTypeKey);
        }
        if (advertTypeKey != null) {
            advertType = placementManagers.get(advertTypeKey);
        }
        Common.require(nonAdvertType != null, String.format("Unknown non-advertisement type %s", nonAdvertTypeKey));
        Common.require(advertType != null, String.format("Unknown advertisement type %s", advertTypeKey));

        final SharedPreferences sharedPreferences;
        sharedPreferences = mContext.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);

        // `initialize()` runs before the object is returned, so callers always receive an
        // initialized `Advertising`.
        result = new Advertising(mContext, sharedPreferences, nonAdvertType, advertType, placements, suppressionRules);

        // Do initialization.
        result.initialize();

        return result;
    }

    @NonNull
    public AllAds createAllAds(@NonNull Map<String, String> properties,
                               @Nullable String userId,
                               @NonNull ISuppressionRules suppressionRules,
                               @NonNull IPlayhaven.Callbacks phCallbacks,
                               @NonNull ResultCallback<Reward> rewardCallback) {
        final AllAds result;
        // These checks come first because the kill-switch path below would otherwise ignore
        // `properties` and the callbacks entirely.
        Common.require(suppressionRules != null, "suppressionRules can't be null.");
        Common.require(properties != null, "properties can't be null.");
        Common.require(phCallbacks != null, "phCallbacks can't be null.");
        Common.require(rewardCallback != null, "rewardCallback can't be null.");

        // A kill on `aads` returns only dummy components. The `Advertising` is built from an empty
        // map, so both interstitial types resolve to the dummy placement manager and no SDK is
        // started.
        if (isKilled(properties, "aads")) {
            final Advertising advertising;
            advertising = createAdvertising(Collections.<String, String>emptyMap(),
                    new DisabledSuppressionRules(),
                    Collections.<String, PlacementManagerData>emptyMap());
            result = new AllAds(advertising,
                    new DummyNativeAdManager(),
                    new DummyOfferWall(),
                    new DummyPlayhaven(),
                    new DummyVideoAdsManager());
        } else {
            final boolean developmentBuild;
            final IPlayhaven playhaven;
            final Map<String, Object> futures;
            final VideoAdsManager videoAdsManager;
            final PlacementManagerData mopub;
            final IOfferWall offerWall;
            final Advertising advertising;
            final INativeAdManager manager;

            // The development flag is read once and passed on to Facebook Audience Network.
            // Playhaven and native ads are given a literal `false` instead.
            developmentBuild = isDevelopmentBuild(properties);

            playhaven = createPlayhaven(properties, false, phCallbacks);

            // Every SDK initializer runs and stores its future under a fixed key. This must finish
            // before `createVideoAds` and `createMoPub`, which read these futures by the same key
            // names.
            futures = Common.mutmap();
            futures.put("adcolony", createAdColony(properties, userId));
            futures.put("admob", createAdMob(properties));
            futures.put("applovin", createAppLovin(properties));
            futures.put("facebook-audience-network", createFacebookAudienceNetwork(properties, developmentBuild));
            futures.put("millennial-media", createMillennialMedia(properties));
            futures.put("unity-ads", createUnityAds(properties));

            // Video ads come before the MoPub interstitial, so the rewarded-video manager is
            // initialized first.
            videoAdsManager = createVideoAds(properties, futures, userId);
            mopub = createMoPub(properties, futures);
            offerWall = createOfferWall(properties, rewardCallback, userId);

            final Map<String, PlacementManagerData> placementManagers;
            placementManagers = Common.mutmap();
            // Playhaven is reachable as an interstitial type under the `upsight` key with
            // placements passed through unchanged. MoPub maps each placement to an ad unit id.
            placementManagers.put("upsight", new PlacementManagerData(playhaven, Functions.<String>identity()));
            placementManagers.put("mopub", mopub);

            // The `interstitial.*.type` properties choose between the two entries above. Any other
            // value fails inside `createAdvertising`.
            advertising = createAdvertising(properties, suppressionRules, placementManagers);
            manager = createNativeAdManager(properties, false);
            result = new AllAds(advertising, manager, offerWall, playhaven, videoAdsManager);
        }

        return result;
    }

    @NonNull
    public AllAds createAllAds(@NonNull Map<String, String> properties,
                               @Nullable String userId,
                               @NonNull IPlayhaven.Callbacks phCallbacks,
                               @NonNull ResultCallback<Reward> rewardCallback) {
        // Convenience overload: suppression rules come from the same properties, so a development
        // build always gets `DisabledSuppressionRules`.
        final ISuppressionRules suppressionRules = createSuppressionRules(properties, isDevelopmentBuild(properties));
        return createAllAds(properties, userId, suppressionRules, phCallbacks, rewardCallback);
    }

    /**
     * Initializes AppLovin.
     *
     * @param properties A {@link Map Map<String, String>} containing the {@code "applovin"} properties.
     * @return A Future indicating the availability of the {@code applovin} plugin.
     * @throws NullPointerException if {@code properties} is {@code null}.
     */
    @NonNull
    public Future<?> createAppLovin(Map<String, String> properties) {
        final Future<?> result;
        final String sdkKey;

        sdkKey = getProperty(properties, "applovin.sdk-key");
        if (!isKilled(properties, "applovin") && !TextUtils.isEmpty(sdkKey)) {
            // Initializes the SDK and then fetches its instance on the calling thread. The result
            // is a successful future only when `applovin.sdk-key` is non-blank and AppLovin is not
            // killed.
            AppLovinSdk.initializeSdk(mContext);
            AppLovinSdk.getInstance(mContext);
            result = Futures.successful("applovin");
        } else {
            result = disabledFuture();
        }

        return result;
    }

    @NonNull
    public Future<?> createFacebookAudienceNetwork(Map<String, String> properties, boolean developmentBuild) {
        final Future<?> result;
        final boolean enabled;
        // Only the interstitial flag matters here. Native ads from the same network are controlled
        // by `native-ads.type` and their own kill switch.
        enabled = Boolean.parseBoolean(getProperty(properties, "facebook-audience-network.interstitial.enabled", "false"));
        if (!isKilled(properties, "facebook-audience-network.interstitial") && enabled) {
            final String hash;
            // A test device is registered only in development builds, and only when the SDK has
            // already stored a device hash.
            if (developmentBuild) {
                hash = getFacebookAdsDeviceIdHash(mContext);
            } else {
                hash = null;
            }
            // Test devices are cleared on every enabled setup, so a release build removes any
            // earlier registration.
            AdSettings.clearTestDevices();
            if (!TextUtils.isEmpty(hash)) {
                AdSettings.addTestDevice(hash);
            }
            result = Futures.successful("facebook-audience-network");
        } else {
            result = disabledFuture();
        }
        return result;
    }

    @NonNull
    public INativeAdManager createFacebookNativeAdManagerOrDie(@NonNull Map<String, String> properties, boolean developmentBuild) {
        final INativeAdManager result;
        // Unlike the `create…` methods that fall back to dummies, the `OrDie` variants fail
        // outright when killed or misconfigured.
        Common.require(!isKilled(properties, "facebook-audience-network.native-ads"), "facebook-audience-network.native-ads is disabled.");
        final Map<String, String> placementMapping;
        final String defaultPlacementId;
        placementMapping = getMapProperty(properties, "facebook-audience-network.native-ads.placement-mapping");
        Common.require(!placementMapping.isEmpty(), "facebook-audience-network.native-ads.placement-mapping can't be empty.");
        // The `*` entry is removed from the map and becomes the fallback placement id. Without
        // one, the default is null and only mapped placements have ids.
        defaultPlacementId = placementMapping.remove("*");
        result = new FacebookNativeAdManager(mPlatformEnvironment, placementMapping, defaultPlacementId);
        return result;
    }

    @NonNull
    public IOfferWall createFyberOfferWallOrDie(@NonNull Map<String, String> properties, boolean developmentBuild, @Nullable String userId, @NonNull ResultCallback<Reward> callback) {
        final IOfferWall result;
        final List<String> appIds;
        final List<String> securityTokens;
        List<String> currencyNames;
        List<String> currencyIds;
        final List<String> publisherDefinedParams;
        final Fyber fyber;

        // All lists are parsed before any check. The kill switch is then checked first, followed
        // by the app-id and token rules.
        appIds = getListProperty(properties, "AADS_FYBER_APPIDS");
        securityTokens = getListProperty(properties, "AADS_FYBER_SECURITY_TOKENS");
        currencyNames = getListProperty(properties, "AADS_FYBER_CURRENCY_NAMES");
        currencyIds = getListProperty(properties, "AADS_FYBER_CURRENCY_IDS");
        publisherDefinedParams = getListProperty(properties, "AADS_FYBER_OFFERWALL_PUB_ARGUMENTS");

        Common.require(!isKilled(properties, "fyber.offer-wall"), "Fyber is disabled.");
        Common.require(!appIds.isEmpty(), "AADS_FYBER_APPIDS can't be empty.");
        Common.require(!securityTokens.isEmpty(), "AADS_FYBER_SECURITY_TOKENS can't be empty.");
        // App ids and security tokens must pair up one to one. Currency lists need not match and
        // are resized below instead.
        Common.require(appIds.size() == securityTokens.size(), "appIds.size() != securityTokens.size().");

        // Currency names are padded with null or truncated to the app-id count. With two app ids
        // and one name, the second name becomes null.
        currencyNames = setListSize(currencyNames, appIds.size(), null);
        // Currency ids are padded the same way but with `hc`. For example, app ids `[a1, a2]` and
        // currency ids `[c1]` give `[c1, hc]`.
        currencyIds = setListSize(currencyIds, appIds.size(), "hc");

        fyber = new Fyber(mPlatformEnvironment, callback, currencyIds, appIds, securityTokens, currencyNames,
                userId, publisherDefinedParams, developmentBuild);

        fyber.initialize();
        result = fyber;

        return result;
    }

    @NonNull
    public Future<?> createMillennialMedia(Map<String, String> properties) {
        final Future<?> result;

        final boolean enabled;
        // `Boolean.valueOf` gives the same true/false result as `parseBoolean`: true only for
        // `true`, ignoring case.
        enabled = Boolean.valueOf(getProperty(properties, "millennial-media.enabled", "false"));

        final boolean apiSupported;
        // Millennial Media is offered only from API 16 (Jelly Bean) upward. Older devices log the
        // API level and get a disabled future, even when the SDK is enabled.
        apiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

        if (!isKilled(properties, "millennial-media") && enabled) {
            if (!apiSupported) {
                mLog.i("LIFECYCLE", "DISABLE", "API", "l", "millennial-media", "v", Build.VERSION.SDK_INT);
                // Below API 16
                result = disabledFuture();
            } else {
                // API 16 or above
                result = new FutureTask<Object>(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Any failure in `MMSDK.initialize` is logged and then rethrown. The
                        // `FutureTask` therefore completes exceptionally, and its `get()` throws
                        // an `ExecutionException` instead of returning null.
                        try {
                            MMSDK.initialize(mPlatformEnvironment.getCurrentActivity().getApplication());
                        } catch (Throwable e) {
                            YLoggers.error(mLog, e, "LIFECYCLE", "INIT", "n", "millennial-media");
                            throw e;
                        }
                        return null;
                    }
                });
                // As with AdColony, the task runs through `Common.runOnUIThread`, and the activity
                // is read only when it executes.
                Common.runOnUIThread((Runnable) result);
            }
        } else {
            result = disabledFuture();
        }

        return result;
    }

    /**
     * Initializes MoPub.
     *
     * @param properties A {@link Map Map<String, String>} containing the {@code "mopub"} properties.
     * @param futures    A {@link Map Map<String, Object>} containing the Futures of the plugins.
     * @return A PlacementManagerData indicating the availability of the {@code mopub} plugin.
     * @throws NullPointerException     If {@code properties} is {@code null}.
     * @throws IllegalArgumentException If {@code mopub.interstitial.placement-mapping} is missing.
     */
    @NonNull
    public PlacementManagerData createMoPub(final Map<String, String> properties, final Map<String, Object> futures) {
        final PlacementManagerData result;
        final boolean enabled;
        // The interstitial is disabled by default. A kill on `mopub.interstitial` or on `mopub`
        // yields a dummy manager with identity mapping.
        enabled = Boolean.parseBoolean(getProperty(properties, "mopub.interstitial.enabled", "false"));
        if (!isKilled(properties, "mopub.interstitial") && enabled) {
            final Map<String, String> placementMapping;
            final String defAdUnitId;
            final MoPubGlu moPubGlu;
            placementMapping = getMapProperty(properties, "mopub.interstitial.placement-mapping");
            Common.require(!placementMapping.isEmpty(), "mopub.interstitial.placement-mapping can't be empty.");
            // The `*` entry becomes the fallback ad unit for placements not listed in the mapping.
            defAdUnitId = placementMapping.remove("*");

            final Map<String, Object> mopubParams;
            mopubParams = Common.mutmap();
            // MoPub receives every SDK future plus a boolean `debug` entry in one new map. The map
            // from `createAllAds` is copied, not modified.
            mopubParams.putAll(futures);
            mopubParams.put("debug", isDevelopmentBuild(properties));
            final String debugKeywords;
            debugKeywords = getProperty(properties, "mopub.interstitial.debug-keywords");
            // MoPub gets an activity getter rather than an activity, so it always asks for the
            // current one.
            moPubGlu = new MoPubGlu(activityGetter(),
                    mopubParams,
                    debugKeywords);
            moPubGlu.initialize();
            // Placement names are resolved to ad unit ids through `Common.get`, with `defAdUnitId`
            // as the fallback. With `level_end` mapped to `u1` and `*` mapped to `u0`, `level_end`
            // resolves to `u1` and `pause` resolves to `u0`.
            result = new PlacementManagerData(moPubGlu, new Func1<String, String>() {
                @Override
                public String call(String placement) {
                    return Common.get(placementMapping, placement, defAdUnitId);
                }
            });
        } else {
            result = new PlacementManagerData(new DummyPlacementManager(), Functions.<String>identity());
        }
        return result;
    }

    @NonNull
    public INativeAdManager createNativeAdManager(Map<String, String> properties, boolean developmentBuild) {
        final INativeAdManager result;
        final String nativeAdsType;
        nativeAdsType = getProperty(properties, "native-ads.type");
        // A blank `native-ads.type` or a kill on `native-ads` means no native ads, and no error.
        if (isKilled(properties, "native-ads") || TextUtils.isEmpty(nativeAdsType)) {
            result = new DummyNativeAdManager();
        } else if (TextUtils.equals(nativeAdsType, "facebook-audience-network")) {
            result = createFacebookNativeAdManagerOrDie(properties, developmentBuild);
        } else {
            // Any type other than the one supported network is a configuration error rather than a
            // silent dummy.
            throw new IllegalArgumentException("Unsupported native ads type " + nativeAdsType);
        }
        return result;
    }

    @NonNull
    public IOfferWall createOfferWall(@NonNull Map<String, String> properties, @NonNull ResultCallback<Reward> callback, @Nullable String userId) {
        final IOfferWall result;
        final String offerWallType;

        offerWallType = getProperty(properties, "offer-wall.type");
        // Same pattern as native ads: killed or blank type gives a dummy. `tapjoy` and `fyber` go
        // to their `OrDie` builders, which can fail, and any other value throws.
        if (isKilled(properties, "offer-wall") || TextUtils.isEmpty(offerWallType)) {
            result = new DummyOfferWall();
        } else if (TextUtils.equals(offerWallType, "tapjoy")) {
            result = createTapjoyOfferWallOrDie(properties, userId, callback);
        } else if (TextUtils.equals(offerWallType, "fyber")) {
            // The Fyber offer wall is always built with the development flag off.
            result = createFyberOfferWallOrDie(properties, false, userId, callback);
        } else {
            throw new IllegalArgumentException(String.format("Unsupported offer wall type %s.", offerWallType));
        }

        return result;
    }

    /**
     * Create a PlayHaven instance. If {@link #getProperty(Map, String) getProperty(properties, "PLAYHAVEN_TOKEN")} is empty
     * or {@code upsight} is killed, then a {@link DummyPlayhaven} instance is returned. Otherwise a {@link PlayhavenImpl} is returned.
     *
     * @param properties A {@code Map<String,String>} of Glu AAds-supplied properties.
     * @param phCallbacks A {@link IPlayhaven.Callbacks} implementation that handles all PlayHaven callbacks.
     * @return An {@link IPlayhaven} instance.
     * @throws NullPointerException if {@code properties == null}.
     */
    @NonNull
    public IPlayhaven createPlayhaven(@NonNull Map<String, String> properties,
                                      boolean developmentBuild,
                                      @NonNull IPlayhaven.Callbacks phCallbacks) {
        final IPlayhaven result;
        // A non-blank `PLAYHAVEN_TOKEN` is what enables Playhaven. Once a token is present,
        // `PLAYHAVEN_SECRET` becomes mandatory.
        final String token = getProperty(properties, "PLAYHAVEN_TOKEN");
        if (isKilled(properties, "upsight") || TextUtils.isEmpty(token)) {
            result = new DummyPlayhaven();
        } else {
            final String secret = getProperty(properties, "PLAYHAVEN_SECRET");
            Common.require(!TextUtils.isEmpty(secret), "PLAYHAVEN_SECRET can't be empty");

            final String playGamesAppId = getProperty(properties, "PLAYGAMES_APPID");
            PlayhavenImpl playhaven;
            // `PLAYGAMES_APPID` is optional and is passed as null when blank. Initialization runs
            // before the instance is returned.
            result = playhaven = new PlayhavenImpl(activityGetter(), phCallbacks);
            playhaven.initialize(token, secret, playGamesAppId);
        }
        return result;
    }

    @NonNull
    public IOfferWall createTapjoyOfferWallOrDie(final @NonNull Map<String, String> properties,
                                                 final @Nullable String userId,
                                                 final @NonNull ResultCallback<Reward> callback) {
        final IOfferWall result;
        final TapjoyGlu tapjoy;

        final String appId = getProperty(properties, "tapjoy.app-id");
        final String secretKey = getProperty(properties, "tapjoy.secret-key");
        // The mapping is parsed and its `*` entry removed before the checks. The default offer
        // wall id is null when no `*` entry exists.
        final Map<String, String> offerWallMapping = getMapProperty(properties, "tapjoy.offer-wall.id-mapping");
        final String defaultOfferWallId = offerWallMapping.remove("*");
        // Reads the raw map instead of `getProperty`, so an untrimmed value of only spaces still
        // counts as present here.
        final boolean enablePlayGameCenterIntegration = !TextUtils.isEmpty(properties.get("PLAYGAMES_APPID"));

        // The kill switch covers `tapjoy.offer-wall` and `tapjoy`. The two required values are
        // checked before the SDK is initialized.
        Common.require(!isKilled(properties, "tapjoy.offer-wall"), "Tapjoy is disabled.");
        Common.require(!TextUtils.isEmpty(appId), "TAPJOY_APPID can't be empty.");
        Common.require(!TextUtils.isEmpty(secretKey), "TAPJOY_SECRETKEY can't be empty.");
        tapjoy = new TapjoyGlu(mPlatformEnvironment, callback);
        tapjoy.init(appId, secretKey, enablePlayGameCenterIntegration, userId);
        // Wraps `TapjoyGlu` in an `IOfferWall` that mostly forwards calls unchanged.
        result = new IOfferWall() {
            @Override
            public void onPause() {
                tapjoy.onPause();
            }

            @Override
            public void launchOfferWall(@Nullable String placement) {
                // Only launching translates the placement into an offer wall id, falling back to
                // the `*` default.
                String offerID = Common.get(offerWallMapping, placement, defaultOfferWallId);
                tapjoy.launchOfferWall(offerID);
            }

            @Override
            public void onResume() {
                tapjoy.onResume();
            }

            @Override
            public void queryRewards() {
                tapjoy.queryRewards();
            }

            @Override
            public void reportActionComplete(@Nullable String placement) {
                // Unlike `launchOfferWall`, the placement is passed through without the id
                // mapping.
                tapjoy.reportActionComplete(placement);
            }

            @Override
            public void setUserIdentifier(@Nullable String userId) {
                tapjoy.setUserIdentifier(userId);
            }
        };
        return result;
    }

    @NonNull
    public Future<?> createUnityAds(Map<String, String> properties) {
        final Future<?> result;

        final String gameId;
        gameId = getProperty(properties, "unity-ads.game-id");

        final boolean apiSupported;
        // Unity Ads needs API 14 (Ice Cream Sandwich), the level `doCreateUnityAds` targets. This
        // is because it registers activity lifecycle callbacks.
        apiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // Enabled by a non-blank `unity-ads.game-id` when not killed. An unsupported API level
        // logs and returns a disabled future.
        if (!isKilled(properties, "unity-ads") && !TextUtils.isEmpty(gameId)) {
            if (!apiSupported) {
                mLog.i("LIFECYCLE", "DISABLE", "API", "l", "unity-ads", "v", Build.VERSION.SDK_INT);
                // Not (ICS or above)
                result = disabledFuture();
            } else {
                // (ICS or above)
                result = doCreateUnityAds(gameId, Boolean.parseBoolean(getProperty(properties, "unity-ads.debug", "false")));
            }
        } else {
            result = disabledFuture();
        }
        return result;
    }

    /**
     * Initializes the rewarded video system.
     *
     * @param properties A {@link Map Map<String, String>} containing the {@code "rewarded-video"} properties.
     * @param futures    A {@link Map Map<String, Object>} containing the Futures of the plugins.
     * @param userId     The ID to associate with all events.
     * @return A VideoAdsManager for the configured {@code rewarded-video.type}.
     * @throws NullPointerException     If {@code properties} is {@code null}.
     * @throws IllegalArgumentException If {@code rewarded-video.type} is unknown.
     */
    @NonNull
    public VideoAdsManager createVideoAds(@NonNull final Map<String, String> properties,
                                          @NonNull final Map<String, Object> futures,
                                          @Nullable final String userId) {
        final VideoAdsManager result;
        final String videoAdsType;

        videoAdsType = getProperty(properties, "rewarded-video.type");
        // A blank `rewarded-video.type` or a kill on `rewarded-video` gives a dummy manager. A
        // separate kill on `mopub.rewarded-video` or `mopub` fails setup instead.
        if (isKilled(properties, "rewarded-video") || TextUtils.isEmpty(videoAdsType)) {
            result = new DummyVideoAdsManager();
        } else if (TextUtils.equals(videoAdsType, "mopub")) {
            // mopub
            Common.require(!isKilled(properties, "mopub.rewarded-video"), "MoPub rewarded videos are disabled.");
            final Map<String, String> placementMapping;
            final String debugKeywords;
            final MoPubRewardedVideoAdManager moPubRewardedVideoAdManager;

            placementMapping = getMapProperty(properties, "mopub.rewarded-video.placement-mapping");
            debugKeywords = getProperty(properties, "mopub.rewarded-video.debug-keywords");
            moPubRewardedVideoAdManager = new MoPubRewardedVideoAdManager(mPlatformEnvironment, placementMapping, userId, debugKeywords);
            // The `KillSwitch` carries each SDK's future from `createAllAds`. That is why the
            // futures must be created before this method runs.
            moPubRewardedVideoAdManager.initialize(createKillSwitch(futures));
            result = moPubRewardedVideoAdManager;
        } else {
            // Only `mopub` is a supported rewarded-video type; anything else fails setup.
            throw new IllegalArgumentException(String.format("Unknown rewarded video type %s", videoAdsType));
        }
        return result;
    }
}

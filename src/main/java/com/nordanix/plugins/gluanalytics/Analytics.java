/*
 * Fans analytics calls out to a list of backend IAnalytics instances, turning typed game events
 * (ads, currency flows, purchases, missions, tutorial steps, device tier) into generic logEvent
 * calls with a category, an action and a parameter map. Each typed method copies the caller's
 * params into a fresh map and adds its own keys through the put helpers. It then ends in
 * doLogEvent, which forwards the event to every backend. A synchronized counter pairs startSession
 * and stopSession calls so backends only see the first start and the matching final stop, and
 * destroy settles any open count and empties the backend list. The device-data map is copied at
 * construction and read for the device-tier event on app start.
 */
package com.nordanix.plugins.gluanalytics;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Analytics implements IAnalytics, IAnalyticsParametersGetter, IUserIdSetter {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final EventBus mEventBus;
    private final Collection<IAnalytics> mAnalytics;
    private final IAnalyticsParametersGetter mGetter;
    /**
     * Flips to true on the first no-argument startSession, so only that call reports an app start.
     */
    private final AtomicBoolean mAppStarted;
    /**
     * Net count of starts minus stops, guarded by synchronized(this); it can go negative when
     * stops outnumber starts, which stopSession reports and startSession clamps back to zero.
     */
    private int mSessionStarts;

    private Map<Integer, String> mAnalyticsData;

    public Analytics(Iterable<IAnalytics> analytics, IAnalyticsParametersGetter getter,
            EventBus eventBus, Map<Integer, String> data) {
        mEventBus = eventBus;
        // Copied so later changes to the caller's map do not reach this instance.
        mAnalyticsData = CollectionUtil.shallowClone(data);
        // The backends are copied into a list owned here; destroy clears it, after which every
        // logging method reaches no backend.
        mAnalytics = new ArrayList<IAnalytics>();
        for (IAnalytics analytic : analytics) {
            mAnalytics.add(analytic);
        }
        mGetter = getter;
        mAppStarted = new AtomicBoolean();
    }

    /**
     * Matching is exact and case-sensitive: "hc" gives HC_SINK, "sc" gives SC_SINK, and everything
     * else, including null or "HC", falls to TC_SINK; currencyToSource below follows the same
     * rule.
     */
    private static String currencyToSink(String currency) {
        if (isHC(currency)) {
            return "HC_SINK";
        } else if (isSC(currency)) {
            return "SC_SINK";
        }
        return "TC_SINK";
    }

    private static String currencyToSource(String currency) {
        if (isHC(currency)) {
            return "HC_SOURCE";
        } else if (isSC(currency)) {
            return "SC_SOURCE";
        }
        return "TC_SOURCE";
    }

    /**
     * Only category, action and label go through Common.emptyToNull; name, values and params reach
     * each backend as given.
     */
    private void doLogEvent(String name, String category, String action, String label, Integer value,
            Integer secondaryValue, Map<String, ? extends Object> params) {
        for (IAnalytics analytic : mAnalytics) {
            analytic.logEvent(name, Common.emptyToNull(category), Common.emptyToNull(action),
                    Common.emptyToNull(label), value, secondaryValue, params);
        }
    }

    private void doStopSession(Iterable<IAnalytics> analytics) {
        for (IAnalytics analytic : analytics) {
            analytic.stopSession();
        }
    }

    /**
     * Every backend gets the revenue call, with empty product strings passed through
     * Common.emptyToNull.
     */
    private void doTrackRevenueInUsd(double price, String productName, String productId,
            String productSku, Map<String, ? extends Object> params) {
        Common.require(price >= 0, "price < 0");
        for (IAnalytics analytic : mAnalytics) {
            analytic.trackRevenueInUsd(price, Common.emptyToNull(productName),
                    Common.emptyToNull(productId), Common.emptyToNull(productSku), params);
        }
    }

    private static boolean isHC(String currency) {
        return "hc".equals(currency);
    }

    private static boolean isSC(String currency) {
        return "sc".equals(currency);
    }

    /**
     * True for null and for any string other than exactly "hc" or "sc", matching the TC branch of
     * currencyToSink and currencyToSource.
     */
    private static boolean isTC(String currency) {
        return !isHC(currency) && !isSC(currency);
    }

    private void logDeviceTier(String tier, String fallback) {
        final Map<String, Object> params = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(params, "make", mAnalyticsData.get(AnalyticsData.DEVICE_MANUFACTURER));
        CollectionUtil.putIfNotEmpty(params, "device", mAnalyticsData.get(AnalyticsData.DEVICE_MODEL));
        CollectionUtil.putIfNotEmpty(params, "tier", tier);

        // Send the following only if tiering failed
        if (TextUtils.equals(fallback, "1")) {
            CollectionUtil.putIfNotEmpty(params, "tierfb", fallback);
            CollectionUtil.putIfNotEmpty(params, "gpuv", mAnalyticsData.get(AnalyticsData.GPU_VENDOR));
            CollectionUtil.putIfNotEmpty(params, "gpur", mAnalyticsData.get(AnalyticsData.GPU_RENDERER));
            CollectionUtil.putIfNotEmpty(params, "cores", mAnalyticsData.get(AnalyticsData.CPU_CORES_COUNT));
        }

        // The tier string itself is the event name, so each distinct tier value shows up as a
        // separate event name under SDK/ANDROID/DEVICE_TIER.
        doLogEvent(tier, "SDK", "ANDROID", "DEVICE_TIER", null, null, params);
    }

    private void logMissionResolution(String action, String label, String missionId,
            String missionType, String tier, int hcBalance, int scBalance, int secondsInGame,
            Map<String, ? extends Object> params) {
        // Caller params go in first, so the mission, balance and time keys added after them
        // replace caller entries with the same key when they are set.
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        putMission(eventParams, missionId, missionType, tier);
        putBalance(eventParams, hcBalance, scBalance);
        putSecondsInGame(eventParams, secondsInGame);
        doLogEvent(null, "PROG", action, Common.emptyToNull(label), null, null, eventParams);
    }

    private static void putAdInfo(Map<String, Object> params, String placement, String network,
            String type) {
        CollectionUtil.putIfNotEmpty(params, "game_placement", placement);
        CollectionUtil.putIfNotEmpty(params, "network", network);
        CollectionUtil.putIfNotEmpty(params, "ad_type", type);
    }

    private static void putBalance(Map<String, Object> params, int hc, int sc) {
        // Integer.MIN_VALUE means no balance was given: with hc = 50 and sc = Integer.MIN_VALUE
        // only "hc" is added.
        CollectionUtil.putIf(params, hc != Integer.MIN_VALUE, "hc", hc);
        CollectionUtil.putIf(params, sc != Integer.MIN_VALUE, "sc", sc);
    }

    private static void putMission(Map<String, Object> params, String missionId, String missionType,
            String tier) {
        CollectionUtil.putIfNotEmpty(params, "mid", missionId);
        CollectionUtil.putIfNotEmpty(params, "mt", missionType);
        CollectionUtil.putIfNotEmpty(params, "tier", tier);
    }

    private static void putSecondsInGame(Map<String, Object> params, int secondsInGame) {
        // Negative values such as -1 are left out; zero is kept.
        CollectionUtil.putIf(params, secondsInGame >= 0, "tig", secondsInGame);
    }

    public void destroy() {
        YLoggers.method(mLog);
        mEventBus.unsubscribe(this);

        // The count is read and reset under the lock, and the backends are stopped outside it.
        final int sessionStarts;
        synchronized (this) {
            sessionStarts = mSessionStarts;
            mSessionStarts = 0;
        }

        // With a count of 3, a warning is logged and the backends are stopped once; with 0 or less
        // nothing is stopped.
        if (sessionStarts > 0) {
            if (sessionStarts > 1) {
                mLog.w("LIFECYCLE", "DESTROY", "ERROR",
                        "m", "stop-session-early",
                        "v", sessionStarts);
            }
            doStopSession(mAnalytics);
        }

        // Cleared last so the stop above still reaches the backends.
        mAnalytics.clear();
    }

    @Override
    public String getDeviceId() {
        // A null from the getter becomes an empty string; the two getters below do the same.
        final String id = mGetter.getDeviceId();
        return id != null ? id : "";
    }

    @Override
    public String getEnvironment() {
        final String env = mGetter.getEnvironment();
        return env != null ? env : "";
    }

    @Override
    public String getGameName() {
        final String name = mGetter.getGameName();
        return name != null ? name : "";
    }

    public void logAdClicked(String placement, String network, String type,
            Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        putAdInfo(eventParams, placement, network, type);
        doLogEvent(null, "AD", "AD_CLICKED", null, null, null, eventParams);
    }

    public void logAdDismissed(String placement, String network, String type,
            Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        putAdInfo(eventParams, placement, network, type);
        doLogEvent(null, "AD", "AD_DISMISSED", null, null, null, eventParams);
    }

    public void logAdLoaded(String placement, String network, boolean filled, String type,
            Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        putAdInfo(eventParams, placement, network, type);
        // Fill state is sent as the string "1" or "0" rather than as a boolean.
        eventParams.put("filled", filled ? "1" : "0");
        doLogEvent(null, "AD", "AD_REQUEST", null, null, null, eventParams);
    }

    public void logAdShown(String placement, String network, String type,
            Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        putAdInfo(eventParams, placement, network, type);
        doLogEvent(null, "AD", "AD_IMPRESSION", null, null, null, eventParams);
    }

    public void logCurrencySink(int amount, String currency, String item, String itemType,
            String missionId, String missionType, String tier, int hcBalance, int scBalance,
            int secondsInGame, Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        CollectionUtil.putIfNotEmpty(eventParams, "item", item);
        CollectionUtil.putIfNotEmpty(eventParams, "item_category", itemType);
        // The currency code is added only when it is neither "hc" nor "sc", since those two are
        // already carried by the action name.
        CollectionUtil.putIf(eventParams, isTC(currency), "cur", currency);
        putMission(eventParams, missionId, missionType, tier);
        putBalance(eventParams, hcBalance, scBalance);
        putSecondsInGame(eventParams, secondsInGame);
        doLogEvent(null, "ECO", currencyToSink(currency), null, amount, null, eventParams);
    }

    public void logCurrencySource(int amount, String currency, String source, String sourceType,
            String missionId, String missionType, String tier, int hcBalance, int scBalance,
            int secondsInGame, Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        CollectionUtil.putIfNotEmpty(eventParams, "source", source);
        CollectionUtil.putIfNotEmpty(eventParams, "source_type", sourceType);
        CollectionUtil.putIf(eventParams, isTC(currency), "cur", currency);
        putMission(eventParams, missionId, missionType, tier);
        putBalance(eventParams, hcBalance, scBalance);
        putSecondsInGame(eventParams, secondsInGame);
        doLogEvent(null, "ECO", currencyToSource(currency), null, amount, null, eventParams);
    }

    @Override
    public void logEvent(String name, String category, String action, String label, Integer value,
            Integer secondaryValue, Map<String, ? extends Object> params) {
        doLogEvent(name, category, action, label, value, secondaryValue, params);
    }

    public void logInAppPurchaseInCents(int priceInCents, String iapPack, String missionId,
            String missionType, String tier, int hcBalance, int scBalance, int secondsInGame,
            Map<String, ? extends Object> params) {
        // Converts with Conversion.centsToUsd and reuses the USD path, which converts back to
        // cents for the event value.
        logInAppPurchaseInUsd(Conversion.centsToUsd(priceInCents), iapPack, missionId, missionType,
                tier, hcBalance, scBalance, secondsInGame, params);
    }

    public void logInAppPurchaseInUsd(double priceInUsd, String iapPack, String missionId,
            String missionType, String tier, int hcBalance, int scBalance, int secondsInGame,
            Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        CollectionUtil.putIfNotEmpty(eventParams, "iap_pack", iapPack);
        putMission(eventParams, missionId, missionType, tier);
        putBalance(eventParams, hcBalance, scBalance);
        putSecondsInGame(eventParams, secondsInGame);
        // The event value carries the price in cents, while the revenue call below carries the USD
        // amount with no product details.
        doLogEvent(null, "IAP", "IAP_SUCCESS", null, Conversion.usdToCents(priceInUsd),
                null, eventParams);
        // Runs after the IAP event is logged, so its price >= 0 check only applies once that event
        // has already been sent.
        doTrackRevenueInUsd(priceInUsd, null, null, null, null);
    }

    public void logMissionCompleted(String missionId, String missionType, String tier,
            int hcBalance, int scBalance, int secondsInGame, Map<String, ? extends Object> params) {
        logMissionResolution("MISSION_COMPLETED", null, missionId, missionType, tier,
                hcBalance, scBalance, secondsInGame, params);
    }

    public void logMissionFailed(String reason, String missionId, String missionType, String tier,
            int hcBalance, int scBalance, int secondsInGame, Map<String, ? extends Object> params) {
        logMissionResolution("MISSION_FAILED", reason, missionId, missionType, tier,
                hcBalance, scBalance, secondsInGame, params);
    }

    public void logMissionStarted(String missionId, String missionType, String tier,
            int hcBalance, int scBalance, int secondsInGame, Map<String, ? extends Object> params) {
        logMissionResolution("MISSION_STARTED", null, missionId, missionType, tier,
                hcBalance, scBalance, secondsInGame, params);
    }

    public void logTutorialStepCompleted(String stepName, int stepNumber, String tutorialId,
            int secondsInGame, Map<String, ? extends Object> params) {
        final Map<String, Object> eventParams = CollectionUtil.createMap();
        CollectionUtil.putAll(eventParams, params);
        CollectionUtil.putIfNotEmpty(eventParams, "tid", tutorialId);
        putSecondsInGame(eventParams, secondsInGame);
        // An empty step name is sent as null, and a stepNumber of Integer.MIN_VALUE becomes a null
        // secondary value.
        doLogEvent(Common.emptyToNull(stepName), "PROG", "TUTORIAL_STEP_COMPLETED", null, null,
                stepNumber != Integer.MIN_VALUE ? stepNumber : null, eventParams);
    }

    @Override
    public void setUserId(String userId) {
        for (IAnalytics analytic : mAnalytics) {
            // Backends that do not implement IUserIdSetter are skipped without notice.
            if (analytic instanceof IUserIdSetter) {
                ((IUserIdSetter) analytic).setUserId(userId);
            }
        }
    }

    public void startSession() {
        // getAndSet returns false only on the first call, so the first call passes appStart = true
        // and every later one passes false.
        startSession(!mAppStarted.getAndSet(true));
    }

    @Override
    public void startSession(boolean appStart) {
        YLoggers.method(mLog, appStart);

        final int sessionStarts;
        synchronized (this) {
            // A negative count left by unmatched stops is clamped to 0 first: from -2 this gives
            // 1, so the backends start again.
            mSessionStarts = Math.max(0, mSessionStarts) + 1;
            sessionStarts = mSessionStarts;
        }

        // Only the call that brings the count to 1 starts the backends; nested starts just raise
        // the count.
        if (sessionStarts == 1) {
            for (IAnalytics analytic : mAnalytics) {
                analytic.startSession(appStart);
            }
        }

        // The device-tier event and the event bus subscription depend only on appStart, not on
        // whether backends were started by this call.
        if (appStart) {
            final String tier = mAnalyticsData.get(AnalyticsData.DEVICE_TIER);
            final String fallback = mAnalyticsData.get(AnalyticsData.DEVICE_TIER_FALLBACK);
            if (!TextUtils.isEmpty(tier)) {
                logDeviceTier(tier, fallback);
            }
            // Subscribes this instance to the event bus; destroy is where it unsubscribes.
            AnalyticsSubscriber.subscribe(mEventBus, this, this);
        }
    }

    @Override
    public void stopSession() {
        YLoggers.method(mLog);

        final int sessionStarts;
        synchronized (this) {
            mSessionStarts--;
            sessionStarts = mSessionStarts;
        }

        // The backends stop only when the count returns exactly to 0; below 0 a warning is logged
        // and nothing is stopped.
        if (sessionStarts == 0) {
            doStopSession(mAnalytics);
        } else if (sessionStarts < 0) {
            mLog.w("LIFECYCLE", "STOP", "ERROR",
                    "m", "no-matching-start-for-stop",
                    "v", sessionStarts);
        }
    }

    @Override
    public void trackRevenueInUsd(double price, String productName, String productId,
            String productSku, Map<String, ? extends Object> params) {
        doTrackRevenueInUsd(price, productName, productId, productSku, params);
    }
}

package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.ads.AdSettings;
import com.jirbo.adcolony.AdColony;
import com.mopub.mobileads.AdapterUtil;
import com.mopub.mobileads.KillSwitch;
import com.mopub.mobileads.MoPubInterstitial;
import com.nordanix.plugins.aads.facebook.FacebookNativeAdManager;
import com.nordanix.plugins.aads.fyber.DummyOfferWall;
import com.nordanix.plugins.aads.mopub.MoPubRewardedVideoAdManager;
import com.nordanix.plugins.aads.nativeads.DummyNativeAdManager;
import com.nordanix.plugins.aads.playhaven.DummyPlayhaven;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.aads.playhaven.PlayhavenImpl;
import com.nordanix.plugins.aads.video.DummyVideoAdsManager;
import com.sponsorpay.SponsorPay;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.android.UnityAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AAdsFactoryTest implements IPlayhaven.Callbacks, ResultCallback<Reward> {
    /**
     * Each onResult call adds either the error message or "amount item", for example "3 hc".
     */
    private final List<String> mRewards = new ArrayList<>();
    private Activity mActivity;
    private AAdsFactory mFactory;

    @Before
    public void setUp() {
        MoPubInterstitial.sLoads.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The factory gets the activity through a supplier, so it always sees the activity built
        // just above.
        mFactory = new AAdsFactory(() -> mActivity);
    }

    @Override
    public void onCustomAction(String sku) {
    }

    @Override
    public void onRewardReceived(Reward reward) {
    }

    @Override
    public void onResult(Throwable error, Reward reward) {
        mRewards.add(error != null ? error.getMessage() : reward.getAmount() + " " + reward.getItem());
    }

    private static Map<String, String> props(String... keysAndValues) {
        final Map<String, String> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Full configuration for every network. Placement mappings are "placement;id" entries joined
     * by "|", with "*" as the fallback placement. Lists are comma-separated with optional spaces,
     * as in "z1, z2".
     */
    private static Map<String, String> all() {
        return props("adcolony.app-id", "app", "adcolony.ad-zones", "z1, z2", "admob.enabled", "true",
                "applovin.sdk-key", "key", "facebook-audience-network.interstitial.enabled", "true",
                "millennial-media.enabled", "true", "unity-ads.game-id", "game",
                "mopub.interstitial.enabled", "true", "mopub.interstitial.placement-mapping", "level;unit-1|*;unit-0",
                "rewarded-video.type", "mopub", "mopub.rewarded-video.placement-mapping", "video;unit-v",
                "offer-wall.type", "tapjoy", "tapjoy.app-id", "tj", "tapjoy.secret-key", "tjs",
                "tapjoy.offer-wall.id-mapping", "store;wall-1|*;wall-0", "native-ads.type", "facebook-audience-network",
                "facebook-audience-network.native-ads.placement-mapping", "feed;fb-1",
                "PLAYHAVEN_TOKEN", "token", "PLAYHAVEN_SECRET", "secret", "interstitial.non-advertisement.type", "upsight",
                "interstitial.advertisement.type", "mopub", "interstitial.advertisement.placements", "level, menu");
    }

    /**
     * Gives "ok <value>" for a future that completed, "pending" for one not yet done, and
     * otherwise the cause's message from the ExecutionException that get throws, for example
     * "disabled".
     */
    private static String state(Future<?> future) {
        try {
            return future.isDone() ? "ok " + future.get() : "pending";
        } catch (Exception e) {
            return e.getCause().getMessage();
        }
    }

    /**
     * Expects createAllAds to throw IllegalArgumentException and returns its message for
     * comparison.
     */
    private String failure(Map<String, String> properties) {
        return assertThrows(IllegalArgumentException.class,
                () -> mFactory.createAllAds(properties, null, this, this)).getMessage();
    }

    @Test
    public void createsEveryComponentAndPreloadsAdvertisementsThroughMoPub() {
        final AllAds ads = mFactory.createAllAds(all(), "player-1", this, this);
        // Network futures are settled through posted work, so the main looper is drained before
        // their states are read.
        shadowOf(Looper.getMainLooper()).idle();
        final KillSwitch kill = AdapterUtil.killSwitchForRewardedVideos();
        // Each completed future holds its network's name, except Millennial Media, whose future
        // completes with null and so reads "ok null".
        assertEquals(Arrays.asList("ok adcolony", "ok admob", "ok applovin", "ok facebook-audience-network",
                "ok null", "ok unity-ads"), Arrays.asList(state(kill.adColonyEnabled), state(kill.adMobEnabled),
                state(kill.appLovinEnabled), state(kill.facebookAudienceNetworkEnabled),
                state(kill.millennialMediaEnabled), state(kill.unityAdsEnabled)));
        assertEquals("player-1", AdColony.sCustomId);
        // Placements "level, menu": level maps to unit-1, and menu has no entry so it falls back
        // to "*", giving unit-0, in that order.
        assertEquals(Arrays.asList("unit-1", "unit-0"), MoPubInterstitial.sLoads);
        assertTrue(ads.playhaven instanceof PlayhavenImpl);
        assertTrue(ads.videoAdsManager instanceof MoPubRewardedVideoAdManager);
        assertTrue(ads.nativeAdManager instanceof FacebookNativeAdManager);
        assertFalse(ads.offerWall instanceof DummyOfferWall);

        // Unity Ads follows the resumed activity.
        assertSame(Robolectric.buildActivity(Activity.class).setup().get(), UnityAds.sActivity);
    }

    @Test
    public void nothingSetOrAadsKilledGivesDummiesAndDisabledFutures() {
        final Map<String, String> killed = all();
        // kill-switch.aads turns off the whole ads layer even with every network configured.
        killed.put("kill-switch.aads", "true");
        for (Map<String, String> properties : Arrays.asList(props(), killed)) {
            final AllAds ads = mFactory.createAllAds(properties, null, this, this);
            assertTrue(ads.playhaven instanceof DummyPlayhaven);
            assertTrue(ads.videoAdsManager instanceof DummyVideoAdsManager);
            assertTrue(ads.nativeAdManager instanceof DummyNativeAdManager);
            assertTrue(ads.offerWall instanceof DummyOfferWall);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the empty nor the killed configuration preloads any MoPub interstitial.
        assertEquals(Collections.emptyList(), MoPubInterstitial.sLoads);

        final Map<String, String> none = props();
        // With no properties, each single-network factory method returns a future that fails with
        // "disabled".
        assertEquals(Collections.nCopies(6, "disabled"), Arrays.asList(state(mFactory.createAdColony(none, null)),
                state(mFactory.createAdMob(none)), state(mFactory.createAppLovin(none)),
                state(mFactory.createFacebookAudienceNetwork(none, false)),
                state(mFactory.createMillennialMedia(none)), state(mFactory.createUnityAds(none))));
    }

    @Test
    public void killSwitchKillsKeyAndChildrenOnlyWhenTrue() {
        final Map<String, String> properties = all();
        // "true" and "TRUE" both kill their key, while "yes" does not: AdColony stays live, and
        // its future is only pending because the looper hasn't run.
        properties.put("kill-switch.facebook-audience-network", "true");
        properties.put("kill-switch.mopub.interstitial", "TRUE");
        properties.put("kill-switch.adcolony", "yes");
        assertEquals("disabled", state(mFactory.createFacebookAudienceNetwork(properties, false)));
        assertTrue(mFactory.createMoPub(properties, new HashMap<>()).manager instanceof DummyPlacementManager);
        assertEquals("pending", state(mFactory.createAdColony(properties, null)));
        // Killing facebook-audience-network also kills its child
        // facebook-audience-network.native-ads. Since native-ads.type asks for that network,
        // createAllAds fails instead of falling back to a dummy.
        assertEquals("facebook-audience-network.native-ads is disabled.", failure(properties));
    }

    @Test
    public void unsupportedTypesAndMissingSettingsFail() {
        // Each row gives a key, a bad value and the expected message. Every row starts from the
        // full configuration, so only one setting is wrong at a time, and a blank " " counts as
        // empty.
        final String[][] cases = {
                {"native-ads.type", "other", "Unsupported native ads type other"},
                {"offer-wall.type", "other", "Unsupported offer wall type other."},
                {"rewarded-video.type", "other", "Unknown rewarded video type other"},
                {"interstitial.advertisement.type", "other", "Unknown advertisement type other"},
                {"interstitial.non-advertisement.type", "other", "Unknown non-advertisement type other"},
                {"adcolony.ad-zones", " ", "adcolony.ad-zones can't be empty."},
                {"mopub.interstitial.placement-mapping", "", "mopub.interstitial.placement-mapping can't be empty."},
                {"PLAYHAVEN_SECRET", "", "PLAYHAVEN_SECRET can't be empty"}};
        for (String[] c : cases) {
            final Map<String, String> properties = all();
            properties.put(c[0], c[1]);
            assertEquals(c[2], failure(properties));
        }
    }

    /**
     * Prints the seven rule values in a fixed order so a whole rule set compares as one string.
     */
    private static String describe(ISuppressionRules rules) {
        final DefaultSuppressionRules r = (DefaultSuppressionRules) rules;
        return r.minSessions + " " + r.minLTV + " " + r.minCurrentSessionDurationMillis + " "
                + r.minCumulativeDurationMillis + " " + r.useTutorialCheck + " " + r.refreshAllowanceMillis + " "
                + r.frequencyMillis;
    }

    @Test
    public void suppressionRulesReadSevenValuesUnlessDevelopmentOrKilled() {
        final String prefix = "interstitial.suppression-rules.";
        // With no properties the defaults print as 2 0 60 600 true 120 300.
        assertEquals("2 0 60 600 true 120 300", describe(AAdsFactory.createSuppressionRules(props(), false)));
        final Map<String, String> set = props(prefix + "required-session-count", "5",
                prefix + "lifetime-value-threshold", "7", prefix + "required-current-launch-duration", "30",
                prefix + "required-cumulative-session-duration", "900", prefix + "tutorial-check-enabled", "yes",
                prefix + "refresh-allowance", "10", prefix + "frequency", " ");
        // Given values print exactly as set. "yes" turns the tutorial check off, and a blank
        // frequency falls back to the default 300.
        assertEquals("5 7 30 900 false 10 300", describe(AAdsFactory.createSuppressionRules(set, false)));

        // A development build or kill-switch.interstitial skips parsing and gives
        // DisabledSuppressionRules.
        assertTrue(AAdsFactory.createSuppressionRules(props(), true) instanceof DisabledSuppressionRules);
        assertTrue(AAdsFactory.createSuppressionRules(props("kill-switch.interstitial", "true"), false)
                instanceof DisabledSuppressionRules);
        set.put(prefix + "frequency", "5m");
        // A value with a unit suffix such as "5m" is not a number and throws
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> AAdsFactory.createSuppressionRules(set, false));
    }

    @Test
    public void adColonyStoreOnlyForGoogleAndAmazonAndFacebookTestDeviceOnlyForDevelopment() {
        // The package's versionName 1.2 is what shows up as "version:1.2" in AdColony's client
        // options.
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .versionName = "1.2";
        // The Facebook device hash is planted in FBAdPrefs so the run shows when it gets
        // registered as a test device.
        mActivity.getSharedPreferences("FBAdPrefs", 0).edit().putString("deviceIdHash", "hash-1").commit();
        final List<String> seen = new ArrayList<>();
        for (String[] build : new String[][]{{"google", "true"}, {"amazon", "false"}, {"debug", "true"}}) {
            mFactory.createAllAds(props("adcolony.app-id", "app", "adcolony.ad-zones", "z1", "BUILD_TYPE", build[0],
                    "DEVELOPMENT_BUILD", build[1], "facebook-audience-network.interstitial.enabled", "true"),
                    null, this, this);
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(AdColony.sClientOptions + " " + AdSettings.sTestDevices);
        }
        // google gets store:google, amazon gets store:amazon, and debug gets no store option. The
        // hash is a test device only for the two development builds, google and debug.
        assertEquals(Arrays.asList("version:1.2,store:google [hash-1]", "version:1.2,store:amazon []",
                "version:1.2 [hash-1]"), seen);
    }

    @Test
    public void tapjoyWallOpensThePlacementsMappedIdElseStar() {
        // store maps to wall-1; menu has no entry, so it falls back to the "*" id wall-0.
        final IOfferWall wall = mFactory.createTapjoyOfferWallOrDie(all(), "player-1", this);
        for (String[] placementAndId : new String[][]{{"store", "wall-1"}, {"menu", "wall-0"}}) {
            wall.launchOfferWall(placementAndId[0]);
            assertEquals(placementAndId[1],
                    shadowOf(mActivity).getNextStartedActivity().getStringExtra(Tapjoy.EXTRA_OFFER_WALL_ID));
        }
    }

    @Test
    public void fyberPadsCurrencyNamesAndIdsToTheAppIds() {
        // Two app ids and tokens but a single currency id. The wall still pays coins earned
        // through the second app, and launching it adds no currency name extra.
        final Map<String, String> properties = props("AADS_FYBER_APPIDS", "a1, a2", "AADS_FYBER_SECURITY_TOKENS",
                "t1, t2", "AADS_FYBER_CURRENCY_IDS", "gems");
        final IOfferWall wall = mFactory.createFyberOfferWallOrDie(properties, false, "player-1", this);
        SponsorPay.earnCoins("a2", "player-1", "hc", 3);
        wall.queryRewards();
        assertEquals(Arrays.asList("3 hc"), mRewards);
        wall.launchOfferWall("any");
        assertNull(shadowOf(mActivity).getNextStartedActivity().getStringExtra(SponsorPay.EXTRA_CURRENCY_NAME));
    }
}

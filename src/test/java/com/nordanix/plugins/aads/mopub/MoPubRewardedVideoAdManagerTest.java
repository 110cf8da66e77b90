/*
 * Checks the rewarded-video manager by recording each VideoAdsManager callback as one line of
 * text, so a whole load and show sequence can be compared with a single list. The static
 * sNextError and sReward on MoPubRewardedVideoManager decide whether the next request fails and
 * what a show pays, so setUp clears them before building a manager that maps placement "level" to
 * unit "unit-1". events() hands back what was recorded and clears it, so each assertion sees only
 * the events since the previous one.
 */
package com.nordanix.plugins.aads.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.KillSwitch;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.video.VideoAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoPubRewardedVideoAdManagerTest implements VideoAdsManager.Callbacks {
    private final List<String> mEvents = new ArrayList<>();
    private MoPubRewardedVideoAdManager mManager;

    @Before
    public void setUp() {
        MoPubRewardedVideoManager.sNextError = null;
        MoPubRewardedVideoManager.sReward = null;
        final Activity activity = Robolectric.setupActivity(Activity.class);
        mManager = new MoPubRewardedVideoAdManager(() -> activity,
                Collections.singletonMap("level", "unit-1"), "player-1", "kw");
        mManager.initialize(new KillSwitch());
        // Runs the work that initialize posted to the main looper before this test registers as
        // callbacks, so nothing from initialization is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        mManager.addCallbacks(this);
    }

    @Override
    public void onVideoLoadFinished(String source, String placement, Throwable error) {
        mEvents.add("loaded " + placement + " " + error);
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
        mEvents.add("reward " + reward.getSource() + " " + reward.getAmount() + " " + reward.getItem());
    }

    @Override
    public void onVideoShowFinished(String source, String placement, Throwable error) {
        mEvents.add("finished " + placement + " " + error);
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        mEvents.add("started " + source + " " + placement);
    }

    private List<String> events() {
        // The list is copied before clearing it; returning mEvents itself would hand back a list
        // that the next clear empties.
        final List<String> result = new ArrayList<>(mEvents);
        mEvents.clear();
        return result;
    }

    @Test
    public void loadsShowsAndRewards() {
        mManager.setUserIdentifier("player-2");
        mManager.load("level");
        assertEquals(Arrays.asList("loaded level null"), events());
        // The request carries the identifier set after construction, not the "player-1" passed to
        // the constructor.
        assertEquals("player-2", MoPubRewardedVideoManager.sLastRequest.mCustomerId);
        assertTrue(mManager.isLoaded("level"));

        // With a successful reward of 5 coins set, the show reports started, then the reward, then
        // finished, in that order.
        MoPubRewardedVideoManager.sReward = MoPubReward.success("coins", 5);
        mManager.show("level");
        assertEquals(Arrays.asList("started mopub level", "reward mopub 5 coins", "finished level null"), events());
        // A show uses up the loaded ad, so the placement must be loaded again before the next
        // show.
        assertFalse(mManager.isLoaded("level"));
    }

    @Test
    public void finishesWithErrors() {
        // "other" has no unit mapping, so both load and show fail with IllegalArgumentException;
        // the error is delivered through the callbacks rather than thrown.
        mManager.load("other");
        mManager.show("other");
        // Showing a placement that was never loaded finishes with IllegalStateException.
        mManager.show("level");
        // The error is set before the load, so that request fails and is reported as an Exception
        // whose message carries the code.
        MoPubRewardedVideoManager.sNextError = MoPubErrorCode.NO_FILL;
        mManager.load("level");
        assertEquals(Arrays.asList(
                "loaded other java.lang.IllegalArgumentException: No mapping for other",
                "finished other java.lang.IllegalArgumentException: No mapping for other",
                "finished level java.lang.IllegalStateException: level is not loaded",
                "loaded level java.lang.Exception: Error code=NO_FILL"), events());

        mManager.load("level");
        // Loaded: answered without a request, which would fail.
        MoPubRewardedVideoManager.sNextError = MoPubErrorCode.NO_FILL;
        mManager.load("level");
        // The NO_FILL error is still set because the load above made no request, so this show
        // finishes with it.
        mManager.show("level");
        assertEquals(Arrays.asList("loaded level null", "loaded level null",
                "finished level java.lang.Exception: Error code=NO_FILL"), events());
    }

    @Test
    public void noRewardUnlessSuccessfulAndNothingForRemovedCallbacks() {
        mManager.load("level");
        mManager.show("level");
        // sReward is still null from setUp, so the show above paid no reward; after the callbacks
        // are removed, the second load produces no event at all.
        mManager.removeCallbacks(this);
        mManager.load("level");
        assertEquals(Arrays.asList("loaded level null", "started mopub level", "finished level null"), events());
    }
}

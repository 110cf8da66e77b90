/*
 * Checks how TapjoyGlu connects to the Tapjoy class, whose static sEvents lists the connect,
 * action and lifecycle calls it received, and how it reports rewards. This test's reward callback
 * records either the error message or "source amount item". Earned currency is held per user id,
 * and queryRewards pays out what is waiting for the current user.
 */
package com.nordanix.plugins.aads.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyGluTest {
    private final List<String> mResults = new ArrayList<>();
    private Activity mActivity;
    private TapjoyGlu mTapjoy;

    @Before
    public void setUp() {
        Tapjoy.sEvents.clear();
        mActivity = Robolectric.setupActivity(Activity.class);
        mTapjoy = new TapjoyGlu(() -> mActivity, (error, reward) -> mResults.add(error != null
                ? error.getMessage() : reward.getSource() + " " + reward.getAmount() + " " + reward.getItem()));
    }

    @Test
    public void connectsOpensWallAndPaysEarnedCurrencyOnce() {
        mTapjoy.init("app-1", "secret-1", true, "player-1");
        Tapjoy.earnCurrency("player-1", "gems", 5);
        mTapjoy.queryRewards();
        // The second query pays nothing, because the 5 gems have already been paid.
        mTapjoy.queryRewards();
        Tapjoy.earnCurrency("player-2", "gems", 3);
        // Switching users is what lets the 3 gems earned by "player-2" be paid on the next query.
        mTapjoy.setUserIdentifier("player-2");
        mTapjoy.queryRewards();
        assertEquals(Arrays.asList("tapjoy 5 gems", "tapjoy 3 gems"), mResults);

        mTapjoy.launchOfferWall("wall-7");
        // The offer wall opens as an activity that carries the wall id as an extra.
        assertEquals("wall-7", shadowOf(mActivity).getNextStartedActivity().getStringExtra(Tapjoy.EXTRA_OFFER_WALL_ID));
        mTapjoy.reportActionComplete("level-1");
        mTapjoy.onPause();
        mTapjoy.onResume();
        assertEquals(Arrays.asList("connect app-1 secret-1 user=player-1 playGames=true",
                "action level-1", "pause", "resume"), Tapjoy.sEvents);
    }

    @Test
    public void connectsWithoutUserAndPassesFailures() {
        // An empty secret and a null user still connect, which shows as two spaces and user=null,
        // but queryRewards then reports "Not connected".
        mTapjoy.init("app-1", "", false, null);
        mTapjoy.queryRewards();
        assertEquals(Arrays.asList("connect app-1  user=null playGames=false"), Tapjoy.sEvents);
        assertEquals(Arrays.asList("Not connected"), mResults);
    }
}

/*
 * Exercises PlayhavenImpl against the static state of the PlayHaven classes: PlayHaven.sSent lists
 * the calls the SDK received, and Placement.sFailNextLoad makes the next content load fail.
 * Results from the ResultCallback and from this class's IPlayhaven.Callbacks all go into one list
 * of Objects. results() idles the main looper first, so any work that was posted has run before
 * the list is read. Full-screen content is started as an activity for result. finish() takes the
 * intent recorded by the shadow activity and feeds it back through onActivityResult with a dismiss
 * type and a data bundle, as the game's activity would.
 */
package com.nordanix.plugins.aads.playhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.Reward;
import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.view.PlayHavenView.DismissType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlayhavenTest implements IPlayhaven.Callbacks {
    private final List<Object> mResults = new ArrayList<>();
    /**
     * Records the error's message when there is one, otherwise the result itself, which is null
     * for a successful load.
     */
    private final ResultCallback<Integer> mCallback = (error, result) -> mResults.add(error != null ? error.getMessage() : result);
    private Activity mActivity;
    private PlayhavenImpl mPlayhaven;

    @Before
    public void setUp() {
        PlayHaven.sSent.clear();
        // These statics outlive a single test, so they are reset before a new PlayhavenImpl is
        // initialized.
        Placement.sFailNextLoad = false;
        mActivity = Robolectric.setupActivity(Activity.class);
        mPlayhaven = new PlayhavenImpl(() -> mActivity, this);
        mPlayhaven.initialize("token", "secret", "4321");
    }

    @Override
    public void onCustomAction(String sku) {
        mResults.add("action " + sku);
    }

    @Override
    public void onRewardReceived(Reward reward) {
        mResults.add(reward.getSource() + " " + reward.getAmount() + " " + reward.getItem());
    }

    private List<Object> results() {
        shadowOf(Looper.getMainLooper()).idle();
        final List<Object> result = new ArrayList<>(mResults);
        mResults.clear();
        return result;
    }

    /** Ends the full-screen content last started, as the game's activity hands its result on. */
    private void finish(DismissType type, Bundle data) {
        // getNextStartedActivityForResult consumes the recorded start, so a second finish needs a
        // second started activity.
        final ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Reusing the started request code is what lets the result match the pending show.
        mPlayhaven.onActivityResult(mActivity, started.requestCode, Activity.RESULT_OK,
                started.intent.putExtra("dismissType", type).putExtra("data", data));
    }

    @Test
    public void initializeConfiguresAndOpensRefusingNullKeys() {
        // Initializing in setUp opened the SDK session once with the token.
        assertEquals(Arrays.asList("open token"), PlayHaven.sSent);
        final List<String> errors = new ArrayList<>();
        for (String[] keys : new String[][]{{null, "secret"}, {"token", null}}) {
            try {
                // Each case throws IllegalArgumentException naming the null key, even though the
                // third argument is also null.
                new PlayhavenImpl(() -> mActivity, this).initialize(keys[0], keys[1], null);
            } catch (IllegalArgumentException e) {
                errors.add(e.getMessage());
            }
        }
        assertEquals(Arrays.asList("token == null", "secret == null"), errors);
    }

    @Test
    public void loadsAndShows() {
        mPlayhaven.load("p", null, mCallback);
        // Content arrives through the main looper, so the placement only counts as loaded after
        // results() has idled it.
        assertFalse(mPlayhaven.isLoaded("p"));
        assertEquals(Arrays.asList((Object) null), results());
        assertTrue(mPlayhaven.isLoaded("p"));
        // Loaded already: answered without waiting for content again.
        mPlayhaven.load("p", null, mCallback);
        // mResults is read without idling, which shows the second answer was given synchronously.
        assertEquals(Arrays.asList((Object) null), mResults);

        mResults.clear();
        mPlayhaven.show("p", mCallback);
        // Showing uses up the loaded content.
        assertFalse(mPlayhaven.isLoaded("p"));
        finish(DismissType.Launch, null);
        // 10 is reported when the show starts, and 30 and 50 arrive after the Launch dismissal.
        assertEquals(Arrays.<Object>asList(10, 30, 50), results());
    }

    @Test
    public void dummyAnswersDisabled() {
        final DummyPlayhaven dummy = new DummyPlayhaven();
        dummy.load("p", null, mCallback);
        // Both calls are answered with an error whose message is "disabled".
        dummy.show("p", mCallback);
        assertEquals(Arrays.<Object>asList("disabled", "disabled"), mResults);
    }

    @Test
    public void passesPurchasesAndRewardsOn() {
        final Purchase purchase = new Purchase();
        purchase.setSKU("gem");
        final Bundle purchases = new Bundle();
        // Only the purchase with SKU "gem" becomes a custom action; the one without a SKU and the
        // null entry produce nothing.
        purchases.putParcelableArrayList("data.purchase", new ArrayList<>(Arrays.asList(purchase, new Purchase(), null)));
        mPlayhaven.show("a", mCallback);
        assertEquals(Arrays.<Object>asList(10), results());
        final ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Request code 1 does not match the started content, so nothing is reported for this
        // result.
        mPlayhaven.onActivityResult(mActivity, 1, Activity.RESULT_OK,
                started.intent.putExtra("dismissType", DismissType.Purchase).putExtra("data", purchases));
        assertEquals(Collections.emptyList(), results());
        // putExtra changed started.intent in place, so this call carries the Purchase dismissal
        // and the bundle with the correct request code, and produces 30, 50 and the action for
        // "gem".
        mPlayhaven.onActivityResult(mActivity, started.requestCode, Activity.RESULT_OK, started.intent);
        assertEquals(Arrays.<Object>asList(30, 50, "action gem"), results());
        // The pending purchase itself is reported.
        mPlayhaven.reportResolution("gem", 2, "buy");
        assertEquals("gem 2 Bought", purchase.toString());

        final Bundle rewards = new Bundle();
        // The two "coins" rewards, 2.5 and 0.4, yield a single reward of 3; the reward with a null
        // tag and the null entry yield none.
        rewards.putParcelableArrayList("data.reward", new ArrayList<>(Arrays.asList(
                new com.playhaven.android.data.Reward("coins", 2.5),
                new com.playhaven.android.data.Reward("coins", 0.4),
                new com.playhaven.android.data.Reward(null, 5), null)));
        mPlayhaven.show("b", mCallback);
        // Discards the 10 reported when the show starts.
        results();
        finish(DismissType.Reward, rewards);
        assertEquals(Arrays.<Object>asList(30, 50, "playhaven 3 coins"), results());
    }

    @Test
    public void asyncShowIsDroppedWhenContentComesTooLate() throws InterruptedException {
        mPlayhaven.show("late", mCallback);
        // Real time, not the shadow clock, passes before results() idles the looper, so the
        // content comes too late: no activity starts and nothing is reported, yet the placement
        // stays loaded for a later show.
        Thread.sleep(3100);
        assertEquals(Collections.emptyList(), results());
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        assertTrue(mPlayhaven.isLoaded("late"));
    }

    @Test
    public void adTimerSpacesAsyncShowsButNotMoreGames() {
        mPlayhaven.show("p", mCallback);
        results();
        finish(null, null);
        // A null dismiss type gives only 50, without the 30 that the typed dismissals add.
        assertEquals(Arrays.<Object>asList(50), results());
        // A second show right after the first does nothing and reports nothing.
        mPlayhaven.show("p", mCallback);
        assertEquals(Collections.emptyList(), results());
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        // Moving the system clock on 30 s lets the next show through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        mPlayhaven.show("p", mCallback);
        assertEquals(Arrays.<Object>asList(10), results());
        finish(null, null);

        // Shown at once, without content, and again inside the interval.
        for (int i = 0; i < 2; i++) {
            mPlayhaven.show("more_games", mCallback);
            assertNotNull(shadowOf(mActivity).getNextStartedActivityForResult());
            // The fixed request code together with the placementTag extra routes this result to
            // the more_games show.
            mPlayhaven.onActivityResult(mActivity, 89092, Activity.RESULT_OK, mActivity.getIntent().putExtra("placementTag", "more_games"));
        }
        // Read without idling: the first 50 is the last timed show's dismissal, followed by 10 and
        // 50 for each more_games round.
        assertEquals(Arrays.<Object>asList(50, 10, 50, 10, 50), mResults);
    }

    @Test
    public void contentFailureDropsThePlacement() {
        mPlayhaven.load(null, null, mCallback);
        // A null placement is refused with the same message by load and by show.
        mPlayhaven.show(null, mCallback);
        Placement.sFailNextLoad = true;
        mPlayhaven.show("p", mCallback);
        // The failed content load reaches the show as "No content for p".
        assertEquals(Arrays.<Object>asList("placement can't be null", "placement can't be null", "No content for p"), results());
        // The failed show is not pending any more: a load only loads.
        mPlayhaven.load("p", null, mCallback);
        assertEquals(Arrays.asList((Object) null), results());
        // No content was started, which confirms the failed show was dropped.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void reportsResolutionsAndGcm() {
        // Resolutions map "buy" to Bought, "cancel" to Cancelled and "error" to Error; any other
        // value or null gives Unset, and a null SKU sends nothing.
        mPlayhaven.reportResolution("a", 1, "buy");
        mPlayhaven.reportResolution("b", 2, "cancel");
        mPlayhaven.reportResolution("c", 3, "error");
        mPlayhaven.reportResolution("d", 4, "other");
        mPlayhaven.reportResolution("e", 5, null);
        mPlayhaven.reportResolution(null, 6, "buy");
        // Both GCM calls use the third argument given to initialize, "4321".
        mPlayhaven.registerWithGCM();
        mPlayhaven.deregisterWithGCM();
        assertEquals(Arrays.asList("open token", "purchase a 1 Bought", "purchase b 2 Cancelled", "purchase c 3 Error",
                "purchase d 4 Unset", "purchase e 5 Unset", "gcm register 4321", "gcm deregister 4321"), PlayHaven.sSent);
    }
}

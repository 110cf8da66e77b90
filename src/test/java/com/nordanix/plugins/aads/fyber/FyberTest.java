package com.nordanix.plugins.aads.fyber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sponsorpay.SponsorPay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FyberTest {

    @Test
    public void startsEachAppShowsWallAndPaysNewCoinsPerCurrency() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> results = new ArrayList<>();
        // The lists are read by index: currency gems, app-1, st-1 and name "Gems" form one set,
        // and hc, app-2, st-2 and no name form the other. "x" and "y" come out as the pub0 and
        // pub1 extras.
        final Fyber fyber = new Fyber(() -> activity, (error, reward) -> results.add(error != null
                ? error.getMessage() : reward.getSource() + " " + reward.getAmount() + " " + reward.getItem()),
                Arrays.asList("gems", "hc"), Arrays.asList("app-1", "app-2"), Arrays.asList("st-1", "st-2"),
                Arrays.asList("Gems", null), "player-1", Arrays.asList("x", "y"), false);
        fyber.initialize();
        // One start per app, in list order, each with the user id and that app's own token.
        assertEquals(Arrays.asList("app-1 player-1 st-1", "app-2 player-1 st-2"), SponsorPay.sStarted);

        SponsorPay.earnCoins("app-1", "player-1", "gems", 4);
        SponsorPay.earnCoins("app-2", "player-1", "hc", 2);
        // app-2's currency is hc, so these 9 gems are never paid. The second query finds nothing
        // new and adds no second payment.
        SponsorPay.earnCoins("app-2", "player-1", "gems", 9);
        fyber.queryRewards();
        fyber.queryRewards();
        assertEquals(Arrays.asList("fyber 4 gems", "fyber 2 hc"), results);

        fyber.setUserIdentifier("player-2");
        // After the user changes, coins earned by player-2 are paid on the next query.
        SponsorPay.earnCoins("app-2", "player-2", "hc", 7);
        fyber.queryRewards();
        assertEquals("fyber 7 hc", results.get(2));

        fyber.launchOfferWall("any");
        final Intent wall = shadowOf(activity).getNextStartedActivity();
        // The wall uses the first app and its currency name together with the current user,
        // player-2.
        assertEquals(Arrays.asList("app-1", "player-2", "Gems", "x", "y"), Arrays.asList(
                wall.getStringExtra(SponsorPay.EXTRA_APP_ID), wall.getStringExtra(SponsorPay.EXTRA_USER_ID),
                wall.getStringExtra(SponsorPay.EXTRA_CURRENCY_NAME), wall.getStringExtra("pub0"),
                wall.getStringExtra("pub1")));
    }
}

package com.nordanix.plugins.aads;

import android.support.annotation.Nullable;

/**
 * An offer wall: the player earns currency there, and queryRewards passes what was earned to the
 * reward callback the offer wall was created with.
 */
public interface IOfferWall {
    void launchOfferWall(@Nullable String placement);

    void onPause();

    void onResume();

    void queryRewards();

    void reportActionComplete(@Nullable String placement);

    void setUserIdentifier(@Nullable String userId);
}

package com.nordanix.plugins.aads.fyber;

import com.nordanix.plugins.aads.IOfferWall;

/**
 * The offer wall when none is configured or it is killed: it opens nothing and pays nothing.
 */
public class DummyOfferWall implements IOfferWall {

    @Override
    public void launchOfferWall(String placement) {
        // Empty
    }

    @Override
    public void onPause() {
        // Empty
    }

    @Override
    public void onResume() {
        // Empty
    }

    @Override
    public void queryRewards() {
        // Empty
    }

    @Override
    public void reportActionComplete(String placement) {
        // Empty
    }

    @Override
    public void setUserIdentifier(String userId) {
        // Empty
    }
}

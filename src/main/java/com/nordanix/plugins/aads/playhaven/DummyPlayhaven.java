package com.nordanix.plugins.aads.playhaven;

import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.aads.DummyPlacementManager;

/**
 * PlayHaven when it is off: nothing loads, and each load and show answers with an
 * IllegalStateException "disabled".
 */
public class DummyPlayhaven extends DummyPlacementManager implements IPlayhaven {

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Empty
    }

    @Override
    public void reportResolution(String sku, int quantity, String resolution) {
        // Empty
    }

    @Override
    public void registerWithGCM() {
        // Empty
    }

    @Override
    public void deregisterWithGCM() {
        // Empty
    }
}

package com.nordanix.plugins.aads.playhaven;

import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.aads.IPlacementManager;

/**
 * PlayHaven placements. The game forwards its activity results here, so that the full-screen
 * content's clicks, purchases and rewards are told, and reports how each custom action's purchase
 * ended.
 */
public interface IPlayhaven extends IPlacementManager {

    interface Callbacks extends PlayHaven2x.Callbacks {
    }

    void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    void reportResolution(String sku, int quantity, String resolution);

    void registerWithGCM();

    void deregisterWithGCM();
}

package com.nordanix.plugins.aads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Interstitials when none are configured: nothing loads, and each load and show answers with an
 * IllegalStateException "disabled".
 */
public class DummyPlacementManager implements IPlacementManager {

    @Override
    public boolean isLoaded(@Nullable String placement) {
        return false;
    }

    @Override
    public void load(@Nullable String placement, @Nullable Map<String, Object> params, @NonNull ResultCallback<?> callback) {
        callback.onResult(new IllegalStateException("disabled"), null);
    }

    @Override
    public void show(@Nullable String placement, @NonNull ResultCallback<Integer> callback) {
        callback.onResult(new IllegalStateException("disabled"), null);
    }
}

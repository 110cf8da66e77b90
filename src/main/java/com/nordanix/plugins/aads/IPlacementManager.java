package com.nordanix.plugins.aads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Loads and shows the ads of named placements; each answer comes through the given callback.
 */
public interface IPlacementManager {
    boolean isLoaded(@Nullable String placement);

    void load(@Nullable String placement, @Nullable Map<String, Object> params, @NonNull ResultCallback<?> callback);

    void show(@Nullable String placement, @NonNull ResultCallback<Integer> callback);
}

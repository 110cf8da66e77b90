package com.nordanix.plugins.aads.playhaven;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nordanix.plugins.aads.ResultCallback;

import java.util.Map;

/**
 * PlayHaven when it is off: nothing loads, and each load and show answers with an
 * IllegalStateException "disabled".
 */
public class DummyPlayhaven implements IPlayhaven {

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

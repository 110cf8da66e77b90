package com.nordanix.plugins.aads;

import android.support.annotation.Nullable;

/**
 * Answers an asynchronous call: a non-null error on failure, else the result.
 */
public interface ResultCallback<T> {
    void onResult(@Nullable Throwable error, @Nullable T result);
}

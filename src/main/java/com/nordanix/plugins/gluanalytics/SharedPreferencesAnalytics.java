/*
 * Implements IAnalytics by updating running totals in the given preferences, not by sending
 * anything. All four methods are synchronized, so each read-add-write of a total runs alone within
 * this instance. mSessionStart links startSession to stopSession, which adds the time elapsed
 * since the last start.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Map;

/**
 * Keeps the player's running totals in its preferences: launches, session time in milliseconds,
 * lifetime value in cents from tracked revenue, and the last tutorial step completed.
 */
public class SharedPreferencesAnalytics implements IAnalytics {

    private final SharedPreferences mPreferences;
    /**
     * Set by startSession from the monotonic clock. It is zero until then, so a stopSession before
     * any start adds all realtime elapsed since boot.
     */
    private long mSessionStart;

    public SharedPreferencesAnalytics(Context context, SharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public synchronized void logEvent(String name, String category, String action, String label,
            Integer value, Integer secondaryValue, Map<String, ? extends Object> params) {
        // Only the step number in secondaryValue is kept, and a later event overwrites an earlier
        // one even when its step is lower.
        if ("TUTORIAL_STEP_COMPLETED".equals(action) && secondaryValue != null) {
            mPreferences.edit().putInt("last_tutorial_step", secondaryValue).apply();
        }
    }

    @Override
    public synchronized void startSession(boolean appStart) {
        mSessionStart = SystemClock.elapsedRealtime();
        if (appStart) {
            // Counted on app starts only, not on every session start.
            mPreferences.edit()
                    .putInt("launch_count", mPreferences.getInt("launch_count", 0) + 1).apply();
        }
    }

    @Override
    public synchronized void stopSession() {
        // elapsedRealtime ignores wall-clock changes; a start at 1000 and a stop at 61000 add
        // 60000 ms.
        mPreferences.edit().putLong("session_time", mPreferences.getLong("session_time", 0)
                + SystemClock.elapsedRealtime() - mSessionStart).apply();
    }

    @Override
    public synchronized void trackRevenueInUsd(double price, String productName, String productId,
            String productSku, Map<String, ? extends Object> params) {
        // usdToCents rounds first, so 0.99 adds 99 cents to the long total.
        mPreferences.edit().putLong("lifetime_value_cents",
                mPreferences.getLong("lifetime_value_cents", 0) + Conversion.usdToCents(price))
                .apply();
    }
}

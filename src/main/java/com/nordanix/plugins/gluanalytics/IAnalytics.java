/*
 * Contract for each analytics backend: events and revenue feed the backend, startSession and
 * stopSession bracket a session, and appStart marks a start at launch.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * An analytics backend.
 */
public interface IAnalytics {

    void logEvent(String name, String category, String action, String label, Integer value,
            Integer secondaryValue, Map<String, ? extends Object> params);

    void startSession(boolean appStart);

    void stopSession();

    void trackRevenueInUsd(double price, String productName, String productId, String productSku,
            Map<String, ? extends Object> params);
}

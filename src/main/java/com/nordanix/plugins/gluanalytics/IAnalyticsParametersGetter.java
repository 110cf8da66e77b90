/*
 * Read access to identity values a backend attaches to its records.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter {

    String getDeviceId();

    String getEnvironment();

    String getGameName();
}

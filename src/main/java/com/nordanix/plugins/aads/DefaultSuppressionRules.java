/*
 * A plain value holder. The constructor copies each threshold into a public final field, and
 * nothing in this class compares, converts or validates them. Any decision about holding back
 * interstitials must read these fields itself.
 */
package com.nordanix.plugins.aads;

/**
 * The thresholds a player must pass before interstitial advertisements are shown, as the factory
 * reads them from the properties.
 */
public class DefaultSuppressionRules implements ISuppressionRules {
    public final int minSessions;
    public final long minLTV;
    /**
     * These durations are kept in milliseconds exactly as given; nothing here converts them from
     * other units.
     */
    public final long minCurrentSessionDurationMillis;
    public final long minCumulativeDurationMillis;
    public final boolean useTutorialCheck;
    public final long refreshAllowanceMillis;
    public final long frequencyMillis;

    /**
     * Argument order matches field order, and values are not range-checked, so a zero or negative
     * threshold is stored as given.
     */
    public DefaultSuppressionRules(int minSessions,
                                   long minLTV,
                                   long minCurrentSessionDurationMillis,
                                   long minCumulativeDurationMillis,
                                   boolean useTutorialCheck,
                                   long refreshAllowanceMillis,
                                   long frequencyMillis) {
        this.minSessions = minSessions;
        this.minLTV = minLTV;
        this.minCurrentSessionDurationMillis = minCurrentSessionDurationMillis;
        this.minCumulativeDurationMillis = minCumulativeDurationMillis;
        this.useTutorialCheck = useTutorialCheck;
        this.refreshAllowanceMillis = refreshAllowanceMillis;
        this.frequencyMillis = frequencyMillis;
    }
}

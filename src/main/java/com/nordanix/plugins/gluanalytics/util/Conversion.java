package com.nordanix.plugins.gluanalytics.util;

public final class Conversion {

    private Conversion() {
    }

    public static double centsToUsd(int cents) {
        return cents / 100.0;
    }

    /**
     * Rounds to the nearest cent, so 0.29 gives 29 despite its binary form.
     */
    public static int usdToCents(double usd) {
        return (int) Math.round(usd * 100);
    }
}

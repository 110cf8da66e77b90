package com.nordanix.plugins.gluanalytics.util;

import android.os.HandlerThread;
import android.os.Looper;

public final class Common {

    private Common() {
    }

    /**
     * Throws IllegalArgumentException with the message when the condition does not hold.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static String emptyToNull(String value) {
        return value != null && value.isEmpty() ? null : value;
    }

    public static <T> T or(T value, T def) {
        return value != null ? value : def;
    }

    /**
     * Starts a HandlerThread with the name and returns its looper.
     */
    public static Looper createLooper(String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }
}

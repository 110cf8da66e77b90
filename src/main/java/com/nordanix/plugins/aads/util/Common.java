package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class Common {

    private Common() {
    }

    /**
     * Runs the callable, passing its exception on unchecked (see {@link #propagate}).
     */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return get(map, key, null);
    }

    /**
     * The value under key, or defaultValue when the map is null or holds no value for it.
     */
    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        final V value = map != null ? map.get(key) : null;
        return or(value, defaultValue);
    }

    /**
     * A new, empty map that keeps its insertion order.
     */
    public static <K, V> Map<K, V> mutmap() {
        return new LinkedHashMap<>();
    }

    public static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Gives an unchecked exception to throw: a RuntimeException as it is, an Error thrown at once,
     * anything else wrapped.
     */
    public static RuntimeException propagate(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    /**
     * @throws IllegalArgumentException with the message when the condition is false.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Posts the runnable to the main looper; it runs when that looper next handles its queue.
     */
    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The text of the value, "" for null.
     */
    public static String str(Object value) {
        return value != null ? value.toString() : "";
    }

    public static String stringJoin(char separator, Object[] parts) {
        return stringJoin(separator, Arrays.asList(parts));
    }

    public static String stringJoin(char separator, Iterable<?> parts) {
        return TextUtils.join(String.valueOf(separator), parts);
    }
}

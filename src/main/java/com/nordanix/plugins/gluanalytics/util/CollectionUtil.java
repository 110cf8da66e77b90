/*
 * Static helpers that build and fill String-keyed maps, each insertion guarded by a condition, a
 * null check on the source, or an empty check on the value.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    /**
     * Copies only the mappings; keys and values are the same objects as in the source map.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        return new HashMap<K, V>(map);
    }

    /**
     * A null source adds nothing.
     */
    public static void putAll(Map<String, Object> map, Map<String, ? extends Object> source) {
        if (source != null) {
            map.putAll(source);
        }
    }

    /**
     * The value is stored as given, null included, whenever the condition holds.
     */
    public static void putIf(Map<String, Object> map, boolean condition, String key, Object value) {
        if (condition) {
            map.put(key, value);
        }
    }

    /**
     * Null and empty strings are both skipped.
     */
    public static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
}

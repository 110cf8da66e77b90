package com.nordanix.plugins.aads.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The trimmed, non-empty items of a comma-separated list; null gives an empty list.
     */
    public static List<String> parseList(String text) {
        final List<String> result = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                item = item.trim();
                if (!item.isEmpty()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * A mutable map from text such as "a;1|b;2" with the separators "\\|" and ";" (both regular
     * expressions). Keys and values are trimmed; an entry without the key-value separator is
     * skipped, and null or empty text gives an empty map.
     */
    public static Map<String, String> parseMap(String text, String entrySeparator, String keyValueSeparator) {
        final Map<String, String> result = Common.mutmap();
        if (!TextUtils.isEmpty(text)) {
            for (String entry : text.split(entrySeparator)) {
                final String[] keyValue = entry.split(keyValueSeparator, 2);
                if (keyValue.length == 2) {
                    result.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return result;
    }
}

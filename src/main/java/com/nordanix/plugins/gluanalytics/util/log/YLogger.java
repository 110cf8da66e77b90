package com.nordanix.plugins.gluanalytics.util.log;

import android.util.Log;

/**
 * Writes structured lines to the Android log under the owner's class name: category, action, an
 * optional result, then key=value pairs.
 */
public class YLogger {

    final String mTag;

    YLogger(String tag) {
        mTag = tag;
    }

    static String format(String category, String action, String result, Object... keyValues) {
        final StringBuilder line = new StringBuilder(category).append(' ').append(action);
        if (result != null) {
            line.append(' ').append(result);
        }
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return line.toString();
    }

    public void w(String category, String action, String result, Object... keyValues) {
        Log.w(mTag, format(category, action, result, keyValues));
    }
}

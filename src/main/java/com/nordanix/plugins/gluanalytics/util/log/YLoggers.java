/*
 * Static entry points that write error, debug and info lines to the Android log under a logger's
 * tag.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import android.util.Log;

import java.util.Arrays;

public final class YLoggers {

    private YLoggers() {
    }

    public static void error(YLogger log, Throwable e, String category, String action,
            Object... keyValues) {
        Log.e(log.mTag, YLogger.format(category, action, "ERROR", keyValues), e);
    }

    /**
     * Logs, at debug level, the calling method's name and its arguments.
     */
    public static void method(YLogger log, Object... args) {
        // Frame 1 of a fresh stack trace is the caller of method, so a call from foo with 1 and x
        // logs foo[1, x].
        Log.d(log.mTag, new Throwable().getStackTrace()[1].getMethodName() + Arrays.toString(args));
    }

    public static void pluginVersion(YLogger log, String name, String version) {
        // Writes an info line LIFECYCLE INIT n=<name> v=<version>, with no result field.
        Log.i(log.mTag, YLogger.format("LIFECYCLE", "INIT", null, "n", name, "v", version));
    }
}

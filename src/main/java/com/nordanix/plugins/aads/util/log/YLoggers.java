package com.nordanix.plugins.aads.util.log;

import java.util.Arrays;

/**
 * The log lines the ads code writes: constructor and method calls with their arguments, errors and
 * the plugin's version.
 */
public final class YLoggers {

    private YLoggers() {
    }

    public static void ctor(YLogger log, Object... args) {
        log.d("CTOR", Arrays.toString(args));
    }

    public static void error(YLogger log, Throwable error, Object... parts) {
        log.e(error, parts);
    }

    /**
     * Logs the calling method's name with the given arguments.
     */
    public static void method(YLogger log, Object... args) {
        log.d("METHOD", new Throwable().getStackTrace()[1].getMethodName(), Arrays.toString(args));
    }

    public static void pluginVersion(YLogger log, String name, String version) {
        log.i("PLUGIN", "VERSION", name, version);
    }
}

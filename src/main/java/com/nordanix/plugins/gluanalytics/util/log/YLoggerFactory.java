/*
 * Gives each class a new logger tagged with the class's simple name.
 */
package com.nordanix.plugins.gluanalytics.util.log;

public final class YLoggerFactory {

    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> owner) {
        return new YLogger(owner.getSimpleName());
    }
}

/*
 * Builds YLoggers on SLF4J loggers, named by a class's fully qualified name or by a given name;
 * each call wraps a new YLogger.
 */
package com.nordanix.plugins.aads.util.log;

import org.slf4j.LoggerFactory;

public final class YLoggerFactory {

    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static YLogger getLogger(String name) {
        return new YLogger(LoggerFactory.getLogger(name));
    }
}

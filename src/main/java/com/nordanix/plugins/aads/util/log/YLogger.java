/*
 * Message parts are passed as varargs and joined with single spaces before they reach SLF4J.
 */
package com.nordanix.plugins.aads.util.log;

import com.nordanix.plugins.aads.util.Common;

import org.slf4j.Logger;

/**
 * Logs a line of parts joined by spaces through an SLF4J logger.
 */
public class YLogger {
    private final Logger mLogger;

    YLogger(Logger logger) {
        mLogger = logger;
    }

    public void d(Object... parts) {
        // The level check comes first, so no string is built when debug is off; i works the same
        // way for info.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(Common.stringJoin(' ', parts));
        }
    }

    /**
     * Errors are joined and logged with their throwable, with no level check at this point.
     */
    public void e(Throwable error, Object... parts) {
        mLogger.error(Common.stringJoin(' ', parts), error);
    }

    public void i(Object... parts) {
        if (mLogger.isInfoEnabled()) {
            mLogger.info(Common.stringJoin(' ', parts));
        }
    }
}

package com.wn.log.liblogger;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

/**
 * Creates the {@link WNLogger}s of the libraries below the services, such as the FwApi layer.
 */
public final class WNLibLoggerFactory {
    private WNLibLoggerFactory() {
    }

    /**
     * @param name name of the java.util.logging logger, e.g. "DAL-IBUTTON"
     * @return the logger
     */
    public static WNLogger getLogger(final String name) {
        return WNLoggerFactory.getLogger(name, name);
    }
}

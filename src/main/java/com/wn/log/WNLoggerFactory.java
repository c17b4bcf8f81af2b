package com.wn.log;

/**
 * Creates the {@link WNLogger}s of the device services.
 */
public final class WNLoggerFactory {
    private WNLoggerFactory() {
    }

    /**
     * @param name name of the java.util.logging logger, e.g. "Keylock.KL1"
     * @param className class name written as source of the log records
     * @return the logger
     */
    public static WNLogger getLogger(final String name, final String className) {
        return new WNLogger(name, className);
    }
}

package com.wn.retail.dal.logging;

import java.util.HashMap;

/**
 * Logging of the FwApi layer. A message belongs to a numeric source (1 errors, 2 warnings, 3 IO
 * traffic, 4 connection details, 5 and 6 API calls), and each adapter decides which sources it logs.
 */
public abstract class ALoggingAdapter {

    /**
     * Creates the logging adapter named by the Configuration entry <code>LoggingAdapter</code>.
     *
     * @param className name of a subclass with a public constructor without arguments
     * @param config the configuration values (the adapters here need none of them)
     * @return the new adapter
     * @throws IllegalArgumentException if the class cannot be created as logging adapter
     */
    public static ALoggingAdapter getInstance(final String className, final HashMap config) {
        try {
            return (ALoggingAdapter) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create logging adapter '" + className + "': " + e, e);
        }
    }

    public abstract boolean isLogEnabledForSource(int source);

    public abstract void log(int source, String msg);

    public abstract void log(int source, StringBuffer msg);

    public abstract void log(int source, String msg, Exception ex);

    public abstract void log(int source, StringBuffer msg, Exception ex);
}

/*
 * Turns logging off: isLogEnabledForSource is false for every source, and each of the four log
 * overloads ignores its message and exception.
 */
package com.wn.retail.dal.logging;

/**
 * Logging adapter that logs nothing.
 */
public class LoggingAdapterNoLogging extends ALoggingAdapter {

    @Override
    public boolean isLogEnabledForSource(final int source) {
        // This is false even for source 1, so errors are dropped too.
        return false;
    }

    @Override
    public void log(final int source, final String msg) {
    }

    @Override
    public void log(final int source, final StringBuffer msg) {
    }

    @Override
    public void log(final int source, final String msg, final Exception ex) {
    }

    @Override
    public void log(final int source, final StringBuffer msg, final Exception ex) {
    }
}

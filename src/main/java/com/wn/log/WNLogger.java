package com.wn.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the services, handed on to java.util.logging: error is SEVERE, warn WARNING, debug
 * FINE and trace FINER. A message is formatted with {@link String#format} only when arguments
 * follow it, so a plain message may hold a '%'.
 */
public final class WNLogger {
    private final Logger logger;
    private final String className;

    WNLogger(final String name, final String className) {
        this.logger = Logger.getLogger(name);
        this.className = className;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void error(final String format, final Object... args) {
        log(Level.SEVERE, format, args);
    }

    public void error(final String msg, final Throwable t) {
        logger.logp(Level.SEVERE, className, null, msg, t);
    }

    public void warn(final String msg, final Throwable t) {
        logger.logp(Level.WARNING, className, null, msg, t);
    }

    public void debug(final String format, final Object... args) {
        log(Level.FINE, format, args);
    }

    public void debug(final String msg, final Throwable t) {
        logger.logp(Level.FINE, className, null, msg, t);
    }

    /**
     * Logs the call of a method with its arguments at debug level. A name that already ends with
     * its argument list, such as "close()", is logged as it is.
     */
    public void debugCall(final String method, final Object... args) {
        if (isDebugEnabled()) {
            log(Level.FINE, (method.endsWith(")") ? method : method + "(" + text(args) + ")") + " called");
        }
    }

    public void debugReturn(final String method) {
        log(Level.FINE, method + " returns");
    }

    /** Logs the value that a method returns at debug level, and returns it. */
    public Object debugReturnValue(final String method, final Object value) {
        if (isDebugEnabled()) {
            log(Level.FINE, method + " returns " + text(value));
        }
        return value;
    }

    public void traceCall(final String method) {
        log(Level.FINER, method + " called");
    }

    public void traceReturn(final String methodAndResult) {
        log(Level.FINER, methodAndResult);
    }

    /** Logs the value that a method returns at trace level, and returns it. */
    public int traceReturnValue(final String method, final int value) {
        log(Level.FINER, method + " returns " + value);
        return value;
    }

    /** The values separated by ", ", arrays with their elements. */
    private static String text(final Object... values) {
        final String list = Arrays.deepToString(values);
        return list.substring(1, list.length() - 1);
    }

    private void log(final Level level, final String format, final Object... args) {
        if (logger.isLoggable(level)) {
            logger.logp(level, className, null, args.length == 0 ? format : String.format(format, args));
        }
    }
}

/*
 * Prints the message of every source to standard output. The three other log overloads all end in
 * the String-with-exception one.
 */
package com.wn.retail.dal.logging;

/**
 * Logging adapter that writes the messages of every source to standard output.
 */
public class LoggingAdapterStdout extends ALoggingAdapter {

    @Override
    public boolean isLogEnabledForSource(final int source) {
        return true;
    }

    @Override
    public void log(final int source, final String msg) {
        log(source, msg, null);
    }

    @Override
    public void log(final int source, final StringBuffer msg) {
        log(source, msg.toString(), null);
    }

    @Override
    public void log(final int source, final String msg, final Exception ex) {
        // For source 3 and message "tx", this prints "[3] tx". An exception's stack trace then
        // follows on standard output as well.
        System.out.println("[" + source + "] " + msg);
        if (ex != null) {
            ex.printStackTrace(System.out);
        }
    }

    @Override
    public void log(final int source, final StringBuffer msg, final Exception ex) {
        log(source, msg.toString(), ex);
    }
}

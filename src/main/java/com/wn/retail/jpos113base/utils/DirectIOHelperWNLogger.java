package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Checks of directIO parameters that log what they refuse.
 */
public final class DirectIOHelperWNLogger {
    private DirectIOHelperWNLogger() {
    }

    /**
     * @param command the directIO command
     * @param data the data parameter of the call
     * @param length the number of ints the command needs in data
     * @param logger logger of the service
     * @throws JposException E_ILLEGAL if data is null or shorter than length
     */
    public static void checkDirectIODataParameter(final int command, final int[] data, final int length, final WNLogger logger) throws JposException {
        if (data == null || data.length < length) {
            final String msg = "directIO(" + command + "): data must be an int[] of at least " + length + " elements";
            logger.error(msg);
            throw new JposException(JposConst.JPOS_E_ILLEGAL, msg);
        }
    }
}

/*
 * Declares the contract of a byte-level device port: open and close, reads and writes that take a
 * timeout, a state code and a description, with the integer state values collected in PortState.
 */
package com.wn.retail.dal.skh300.ibutton.fwapi.io;

import jpos.JposException;

public interface IIOAdapter {
    class PortState{
        public static int CLOSED = 0;
        public static int DISCONNECTED = -1;
        public static int IDLE = 1;
        public static int ERROR = -2;
        public static int state = 0;
    }

    void open() throws JposException;

    void close() throws JposException;

    int read (byte[] buffer, int timeout) throws JposException;

    void write (byte[] buffer, int timeout) throws JposException;

    int getState();

    String getDescription();

}

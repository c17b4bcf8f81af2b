package com.wn.retail.dal.skh300.ibutton.fwapi;

import com.wn.retail.dal.logging.ALoggingAdapter;
import com.wn.retail.dal.skh300.ibutton.config.Configuration;
import com.wn.retail.dal.skh300.ibutton.fwapi.io.IIOAdapter;
import com.wn.retail.dal.skh300.ibutton.fwapi.io.IOAdapterLogger;
import com.wn.retail.dal.skh300.ibutton.message.Command;
import com.wn.retail.dal.skh300.ibutton.message.Response;
import com.wn.retail.dal.skh300.ibutton.message.StandardMessage;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;

/**
 * This class holds the low level communication with the device
 * through the configured IO adapter.
 */
public final class DeviceProxy {

    /** logger used for tracing **/
    private ALoggingAdapter logger = null;

    /** Adapter for device I/O communication, as specified in the configuration */
    private IIOAdapter io = null;

    /** The current Configuration object */
    private Configuration configuration = null;

    /**
     * Mirror of the port state kept by this proxy. It is set on open, close and on every
     * non-negative read, and getState() reports it instead of asking the adapter.
     */
    private int state = IIOAdapter.PortState.CLOSED;

    /**
     * Private: instances are created through getInstance, and every call creates a new proxy.
     */
    private DeviceProxy(final Configuration configuration, final ALoggingAdapter logger) {
        this.configuration = configuration;
        this.logger = logger;
    }

    /**
     * @param configuration current configuration
     * @param logger current logger
     * @return a new DeviceProxy object
     */
    public static DeviceProxy getInstance(final Configuration configuration, final ALoggingAdapter logger) {
        return new DeviceProxy(configuration, logger);
    }

    /**
     * Attempt to establish a connection to the device. If the connection is
     * already established, this method should simply return without action.
     * If the connection is not yet established, it should be established
     * within this method.
     *
     * @throws JposException
     */
    public synchronized void startConnection() throws JposException {

        try {
            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.startConnection() called");
            }

            // The adapter is created once per proxy and reused by later stop/start cycles. Any
            // reflection failure, such as a missing class, no matching constructor or the wrong
            // type, becomes JPOS_E_FAILURE with the cause attached.
            if (io == null) {
                String className = configuration.getIOAdapterName();
                try {
                    Class ioAdapterClass = Class.forName(className);
                    Constructor ctor = ioAdapterClass.getConstructor(Configuration.class);
                    io = (IIOAdapter) ctor.newInstance(configuration);

                    // add logging around the IO adapter for IO traffic logging:
                    io = new IOAdapterLogger(io, logger);

                } catch (Exception e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "start connection failed: cannot instantiate IOAdapter: " + e.getMessage(), e);
                }
            }
            // Opening only a CLOSED port makes repeated startConnection() calls harmless.
            if (io.getState() == IIOAdapter.PortState.CLOSED) {
                io.open();
                state = IIOAdapter.PortState.IDLE;
            }

            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.startConnection() returns");
            }

        } catch (JposException je) {
            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.startConnection() throws Exception", je);
            }
            // A JposException is rethrown unchanged so its error code survives. Any other
            // exception is wrapped as JPOS_E_FAILURE below.
            throw je;
        } catch (Exception e) {
            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.startConnection() throws Exception", e);
            }
            throw new JposException(JposConst.JPOS_E_FAILURE, "Unexpected Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Close the connection to the device.
     */
    public synchronized void stopConnection() {

        // CAUTION: Method Throws NO EXCEPTION !!

        try {
            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.stopConnection() called");
            }

            // If close() fails, the failure is only logged and the state still becomes CLOSED.
            // Callers such as the reconnection logic rely on this method never throwing.
            if (io.getState() != IIOAdapter.PortState.CLOSED) {
                try {
                    io.close();
                } catch (JposException e) {
                    // here we can ignore the error, so just log it:
                    if (logger.isLogEnabledForSource(2)) {
                        logger.log(2, "DeviceProxy.ConnectionThread close() failed (ignored): " + e.getMessage(), e);
                    }
                }
                state = IIOAdapter.PortState.CLOSED;
            }

            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "stopConnection() returns");
            }

        } catch (Exception de) {
            // ignore errors occurring during stopConnection()
            if (logger.isLogEnabledForSource(4)) {
                logger.log(4, "DeviceProxy.stopConnection() throws Exception (ignored): " + de.getMessage(), de);
            }

            // here we can ignore the error, so just log it:
            if (logger.isLogEnabledForSource(2)) {
                logger.log(2, "DeviceProxy.stopConnection() throws Exception (ignored): " + de.getMessage(), de);
            }
        }
    }

    /**
     * Sends the command to the device, reads the answer and stores it
     * as the response of the command.
     */
    public void sendCommand(final Command command, final int writeTimeout,
                            final int readTimeout) throws JposException {

        // startConnection() must have opened the port first. Otherwise JPOS_E_CLOSED is thrown,
        // which the status thread treats like offline and answers with a reconnection attempt.
        if (io != null && io.getState() != IIOAdapter.PortState.CLOSED) {

            Response rsp = null;

            try {
                // write the command to the device:
                io.write(command.getSequence(), writeTimeout);

                // read the answer of the device:
                byte[] readBuffer = new byte[StandardMessage.MESSAGE_LENGTH];
                // The buffer holds one StandardMessage.MESSAGE_LENGTH message. A negative count is
                // only logged and a count of zero builds no Response, so both end in the
                // JPOS_E_OFFLINE below.
                int retRead = io.read(readBuffer, readTimeout);

                if (retRead < 0) {
                    // ignore communication errors
                    if (logger.isLogEnabledForSource(4)) {
                        logger.log(4,
                                "DeviceProxy.ConnectionThread read() returned unexpected result !!! : " + retRead);
                    }
                    // and log it in the error channel:
                    if (logger.isLogEnabledForSource(2)) {
                        logger.log(2,
                                "DeviceProxy.ConnectionThread read() returned unexpected result !!! : " + retRead);
                    }

                } else {
                    if (retRead >= 0) {
                        state = IIOAdapter.PortState.IDLE;
                        if (retRead > 0) {
                            rsp = new Response(readBuffer, retRead);
                        }
                    }
                }

                // now we should have a concrete response for the command
                if (rsp == null) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE,
                            "Device disconnected?: Device did not answer "
                            + "after having received the command '" + command.getMnemonic() + "'");
                }
                command.setResponse(rsp);

            } catch (JposException je) {
                if (logger.isLogEnabledForSource(4)) {
                    logger.log(4,
                            "DeviceProxy.sendCommand() failed: " + je.getMessage(), je);
                }
                // Only JPOS_E_OFFLINE keeps its code. Every other JposException, including those
                // from write() or read(), is reported as JPOS_E_FAILURE. RuntimeExceptions are not
                // caught here.
                if (je.getErrorCode() == JposConst.JPOS_E_OFFLINE) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "send command failed: device disconnected", je);
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "send command failed: " + je.getMessage(), je);
                }
            }

        } else {
            throw new JposException(JposConst.JPOS_E_CLOSED, "communication with device not opened");
        }

    }

    public int getState() {
        return state;
    }

    /** @return description of the IO connection, or an empty string if there is none */
    public String getConnectionDescription() {
        if (io != null) {
            return io.getDescription();
        }
        return "";
    }

}

/*
 * Builds the JavaPOS keylock device service that the service loader requests for a logical name.
 * createInstance passes the loader's entry registry to OSServiceConfiguration, makes the device
 * adapter from the JposEntry and hands it to a new WNKeylock. When debug logging is on for the
 * "Keylock.<logicalName>" logger, both the adapter and the service are wrapped in logging proxies.
 * Any failure while building them is logged and rethrown as a JposException with JPOS_E_NOSERVICE.
 * The nested proxy traces each keylock getter and waitForKeylockChange, forwards the call to the
 * wrapped WNKeylock and passes every failure through handleException.
 */
package com.wn.retail.jpos113.keylock;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos.JposConstString;
import com.wn.retail.jpos113.ALoggedBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.KeylockService113;

/**
 * WNKeylockServiceInstanceFactory - create the instances of {@link WNKeylock}
 */
public final class WNKeylockServiceInstanceFactory implements JposServiceInstanceFactory {
    /**
     * {@inheritDoc}<br>
     * Creates {@link JposServiceInstance} of {@link WNKeylock}.
     * @see jpos.loader.JposServiceInstanceFactory#createInstance(java.lang.String, jpos.config.JposEntry)
     */
    @Override
    public final JposServiceInstance createInstance(final String logicalName, final JposEntry entry) throws JposException {
        final WNLogger log = WNLoggerFactory.getLogger("Keylock." + logicalName, WNKeylock.class.getSimpleName());
        log.debug("trying to create Device Service instance of %s for logical open name '%s'", WNKeylock.class.getName(), logicalName);
        final JposServiceManager jposServiceManager = JposServiceLoader.getManager();
        // Set before the try block, so the registry is in place before the adapter and service are
        // built, and stays set even if building them fails.
        OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());
        JposServiceInstance serviceInstance = null;
        try {
            // The adapter is built from the registry entry; it is not final because debug mode
            // replaces it with a logging wrapper below.
            IWNKeylockDeviceAdapter deviceAdapter = WNCommonDevice.Util.instantiateDeviceAdapter(IWNKeylockDeviceAdapter.class, entry);
            if (log.isDebugEnabled()) {
                // Adapter logs go to a logger named separately from the service logger, for
                // example "Keylock.KL1.DS" when the logical name is "KL1".
                final WNLogger adapterLogger = WNLoggerFactory.getLogger(buildDSLoggerBaseName(logicalName), IWNKeylockDeviceAdapter.class.getSimpleName());
                deviceAdapter = IWNKeylockDeviceAdapterFactory.createLoggingIWNKeylockDeviceAdapter(deviceAdapter, adapterLogger);
            }
            final WNKeylock deviceService = new WNKeylock(deviceAdapter, log);
            // The debug level is checked only once, at creation, so changing the log level later
            // neither adds nor removes the logging proxy for this instance.
            if (log.isDebugEnabled()) {
                serviceInstance = new LoggedWNKeylock(deviceService, log);
            } else {
                serviceInstance = deviceService;
            }
        } catch (final Throwable t) {
            log.error("exception caught during Device Servcie instance creation: " + t.getMessage(), t);
            final String msg = "create service instance with logicalName '" + logicalName +  "' failed dut to " + t.getMessage();
            // A Throwable that is not an Exception, such as an Error, is wrapped in a new
            // Exception carrying its message and itself as cause, so the original stays reachable.
            final JposException je = new JposException(JposConst.JPOS_E_NOSERVICE, msg, (t instanceof Exception) ? (Exception)t : new Exception(t.getMessage(), t));
            log.error("follow up JposException: ", je);
            throw je;
        }
        log.debug("instance of %s for logical open name '%s' successfully created", WNKeylock.class.getName(), logicalName);
        return serviceInstance;
    }
    
    /**
     * Creates the basename for device service loggers for a certain logical name
     * @param logicalName logical name
     * @return the basename for device service loggers
     */
    protected static String buildDSLoggerBaseName(final String logicalName) {
        // For logical name "KL1" this yields "Keylock.KL1.DS".
        return String.format("Keylock.%s.DS", logicalName);
    }
    
    /**
     * Device Service Proxy adding Logging to all JavaPOS 1.13 calls.
     */    
    private static final class LoggedWNKeylock extends ALoggedBaseService<WNKeylock> implements KeylockService113 {
        /**
         * Kept as its own field, although it is also passed to the base class, so the proxy
         * methods can call the trace and debug methods directly.
         */
        private final WNLogger logger;
        
        private LoggedWNKeylock(final WNKeylock keylock, final WNLogger logger) {
            super(keylock, logger);
            this.logger = logger;
        }

        @Override public int getCapKeylockType() throws JposException {
            final String me = "getCapKeylockType()";
            logger.traceCall(me);
            try {
                final int ret = device().getCapKeylockType();
                // The raw int is turned into its keylock-type constant name for the trace line
                // only; the caller still gets the number.
                logger.traceReturn(me + " returns " + JposConstString.Keylock.keylockType(ret));
                return ret;
            } catch (final JposException je) {
                // handleException returns the exception to throw, so each catch throws its result;
                // JposExceptions and other throwables take separate overloads.
                throw handleException(me, je);
            } catch (final Throwable t) {
                throw handleException(me, t);
            }
        }
        
        @Override public byte[] getElectronicKeyValue() throws JposException {
            final String me = "getElectronicKeyValue()";
            logger.traceCall(me);
            try {
                final byte[] ret = device().getElectronicKeyValue();
                // The returned key bytes are logged as a hex string.
                logger.traceReturn(me + " returns " + ByteArrayConverter.byteArrayToHexString(ret));
                return ret;
            } catch (final JposException je) {
                throw handleException(me, je);
            } catch (final Throwable t) {
                throw handleException(me, t);
            }
        }
        
        @Override public int getKeyPosition() throws JposException {
            final String me = "getKeyPosition()";
            logger.traceCall(me);
            try {
                final int ret = device().getKeyPosition();
                logger.traceReturn(me + " returns " + JposConstString.Keylock.keyPosition(ret));
                return ret;
            } catch (final JposException je) {
                throw handleException(me, je);
            } catch (final Throwable t) {
                throw handleException(me, t);
            }
        }
        
        @Override public int getPositionCount() throws JposException {
            final String me = "getPositionCount()";
            logger.traceCall(me);
            try {
                // traceReturnValue hands the count back, so the value is logged and returned in
                // one step.
                return logger.traceReturnValue(me, device().getPositionCount());
            } catch (final JposException je) {
                throw handleException(me, je);
            } catch (final Throwable t) {
                throw handleException(me, t);
            }
        }
        
        @Override public void waitForKeylockChange(final int keyPosition, final int timeout) throws JposException {
            // The message is built before the call, naming the key position constant and the
            // timeout, so the same text labels the call, the return and any failure.
            final String me = "waitForKeylockChange(keyPosition=" + JposConstString.Keylock.keyPosition(keyPosition) + ", timeout=" + timeout + ")";
            // Uses debugCall rather than traceCall, so this blocking wait is logged at debug level
            // while the getters log only at trace level.
            logger.debugCall(me);
            try {
                device().waitForKeylockChange(keyPosition, timeout);
                logger.debugReturn(me);
            } catch (final JposException je) {
                throw handleException(me, je);
            } catch (final Throwable t) {
                throw handleException(me, t);
            }
        }
    }
}

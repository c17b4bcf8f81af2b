/*
 * Wraps any keylock device adapter in a tracing decorator that logs each interface call on entry,
 * on return and on exception, then passes control on unchanged. Callers get the decorator from the
 * single static method and use it wherever the plain adapter would go. Every method forwards to
 * the wrapped adapter with the same arguments. The wrapper keeps no state beyond the wrapped
 * object and the logger, so call order and threading rules are whatever the wrapped adapter needs.
 */
package com.wn.retail.jpos113.keylock;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

/**
 * A factory class for different implementations of {@link IWNKeylockDeviceAdapter}.
 * 
 */
final class IWNKeylockDeviceAdapterFactory {

    /**
     * Private constructor to prevent instantiation.
     */
    private IWNKeylockDeviceAdapterFactory() {
    }

    /**
     * Neither argument is checked here; both are stored as given. The result is typed as the
     * interface, so callers treat it exactly like the adapter it wraps.
     */
    static final IWNKeylockDeviceAdapter createLoggingIWNKeylockDeviceAdapter(IWNKeylockDeviceAdapter objectToBeLogged, WNLogger logger){
        return new IWNKeylockDeviceAdapterLogWrapper(objectToBeLogged, logger);
    }

    /**
     * Each method follows one pattern: debugCall with the method name and its arguments in an
     * Object array, then the delegated call, then debugReturn for void methods or debugReturnValue
     * for methods with a result. The return is logged inside the try, so a failing call logs its
     * exception and no return entry.
     */
    private static final class IWNKeylockDeviceAdapterLogWrapper implements IWNKeylockDeviceAdapter {
        private final IWNKeylockDeviceAdapter objectToTrace;
        private final WNLogger logger;

        /**
         * The enclosing class is private and nested, so only code inside the factory can build a
         * wrapper.
         */
        IWNKeylockDeviceAdapterLogWrapper(IWNKeylockDeviceAdapter objectToTrace, WNLogger logger) {
            this.objectToTrace = objectToTrace;
            this.logger = logger;
        }
        /**
         * On JposException or RuntimeException the trace shows the call and a debug entry with the
         * exception. The same exception object is then rethrown, so the caller's error handling
         * and JPOS error code are unchanged. Errors and other Throwables pass through without a
         * log entry, since only these two types are caught.
         */
        public final void openDeviceSpecific(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException {
            logger.debugCall("openDeviceSpecific", new Object[]{logicalName, deviceConfiguration});
        	try {
                objectToTrace.openDeviceSpecific(logicalName, deviceConfiguration);
            	logger.debugReturn("openDeviceSpecific");
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        /**
         * This method declares no checked exception, so only runtime exceptions are caught and
         * logged.
         */
        public final void setWNKeylockBackReference(WNKeylock.BackReference backRef) {
            logger.debugCall("setWNKeylockBackReference", new Object[]{backRef});
        	try {
                objectToTrace.setWNKeylockBackReference(backRef);
            	logger.debugReturn("setWNKeylockBackReference");
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final void closeDeviceSpecific() throws JposException {
            // An empty Object array is passed so the call entry is still written for methods
            // without arguments.
            logger.debugCall("closeDeviceSpecific", new Object[]{});
        	try {
                objectToTrace.closeDeviceSpecific();
            	logger.debugReturn("closeDeviceSpecific");
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final void enableDeviceSpecific(boolean powerNotify) throws JposException {
            // The boolean argument is autoboxed so it can go into the Object array for logging.
            logger.debugCall("enableDeviceSpecific", new Object[]{powerNotify});
        	try {
                objectToTrace.enableDeviceSpecific(powerNotify);
            	logger.debugReturn("enableDeviceSpecific");
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final void disableDeviceSpecific() throws JposException {
            logger.debugCall("disableDeviceSpecific", new Object[]{});
        	try {
                objectToTrace.disableDeviceSpecific();
            	logger.debugReturn("disableDeviceSpecific");
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final int getPositionCount() {
            logger.debugCall("getPositionCount", new Object[]{});
        	try {
                // The int result is boxed for debugReturnValue, and the Object it returns is cast
                // back to Integer and unboxed. The caller therefore gets whatever value
                // debugReturnValue hands back.
                return (Integer) logger.debugReturnValue("getPositionCount", objectToTrace.getPositionCount());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final int getCapPowerReporting() {
            logger.debugCall("getCapPowerReporting", new Object[]{});
        	try {
                // Same pattern as getPositionCount; the power reporting constant passes through
                // the logger before reaching the caller.
                return (Integer) logger.debugReturnValue("getCapPowerReporting", objectToTrace.getCapPowerReporting());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final String getPhysicalDeviceDescription() {
            logger.debugCall("getPhysicalDeviceDescription", new Object[]{});
        	try {
                // The String cast relies on debugReturnValue giving back the description it was
                // passed.
                return (String) logger.debugReturnValue("getPhysicalDeviceDescription", objectToTrace.getPhysicalDeviceDescription());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final String getPhysicalDeviceName() {
            logger.debugCall("getPhysicalDeviceName", new Object[]{});
        	try {
                return (String) logger.debugReturnValue("getPhysicalDeviceName", objectToTrace.getPhysicalDeviceName());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final String checkHealthInternal() throws JposException {
            logger.debugCall("checkHealthInternal", new Object[]{});
        	try {
                // The health text is produced before debugReturnValue runs, so a JposException
                // from the device skips the return entry and is logged by the catch below.
                return (String) logger.debugReturnValue("checkHealthInternal", objectToTrace.checkHealthInternal());
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final String checkHealthExternal() throws JposException {
            logger.debugCall("checkHealthExternal", new Object[]{});
        	try {
                // Identical to checkHealthInternal except for the method name written to the log
                // and the delegated call.
                return (String) logger.debugReturnValue("checkHealthExternal", objectToTrace.checkHealthExternal());
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final String checkHealthInteractive() throws JposException {
            logger.debugCall("checkHealthInteractive", new Object[]{});
        	try {
                return (String) logger.debugReturnValue("checkHealthInteractive", objectToTrace.checkHealthInteractive());
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        @SuppressWarnings("unchecked")
        public final List<DirectIOCommandDescriptor> getAllPublicDirectIOCalls() {
            logger.debugCall("getAllPublicDirectIOCalls", new Object[]{});
        	try {
                // The cast cannot check the list's element type at runtime, which is why the
                // unchecked warning is suppressed on this method.
                return (List<DirectIOCommandDescriptor>) logger.debugReturnValue("getAllPublicDirectIOCalls", objectToTrace.getAllPublicDirectIOCalls());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final void directIO(int command, int[] data, Object obj ) throws JposException {
            // command is boxed, while the int array and obj are logged as references. The same
            // data array is forwarded, so anything the adapter writes into it reaches the caller.
            logger.debugCall("directIO", new Object[]{command, data, obj});
        	try {
                objectToTrace.directIO(command, data, obj);
            	logger.debugReturn("directIO");
            } catch(JposException je) {
                logger.debug("checked exception of type 'jpos.JposException' happened", je);
                throw je;
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

        public final boolean isElectronicKeylock() {
            logger.debugCall("isElectronicKeylock", new Object[]{});
        	try {
                // The boolean result is boxed for logging, then cast to Boolean and unboxed on
                // return.
                return (Boolean) logger.debugReturnValue("isElectronicKeylock", objectToTrace.isElectronicKeylock());
            } catch(RuntimeException ex) {
                logger.debug("runtime exception happened", ex);
                throw ex;
            }
        }

    }

}

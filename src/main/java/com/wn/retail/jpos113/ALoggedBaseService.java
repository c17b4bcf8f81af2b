/*
 * Wraps a device service so that each IBaseService call is logged as it goes in and comes out, and
 * the result is handed back unchanged. Getters go through get, which logs at FINER, including the
 * returned value. Methods and setters go through call, which logs at FINE, including the
 * arguments. Both send failures to handleException: a JposException is logged and rethrown as it
 * is, and any other Throwable is turned into a JposException with E_FAILURE. Subclasses reach the
 * wrapped service through device() and can reuse handleException for the members of their
 * category.
 */
package com.wn.retail.jpos113;

import com.wn.log.WNLogger;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * Device service proxy that logs every {@link IBaseService} call and hands it on to the device
 * service: property getters at trace level, methods and setters at debug level. A subclass adds
 * the members of its device category in the same way.
 *
 * @param <T> type of the device service
 */
public abstract class ALoggedBaseService<T extends IBaseService> implements IBaseService {
    /**
     * Set once in the constructor; every forwarded call goes to this instance.
     */
    private final T device;
    private final WNLogger logger;

    protected ALoggedBaseService(final T device, final WNLogger logger) {
        this.device = device;
        this.logger = logger;
    }

    /** @return the device service that the calls are handed on to */
    protected final T device() {
        return device;
    }

    /**
     * Logs a JposException of the device service.
     *
     * @return the same exception, to be thrown by the caller
     */
    protected final JposException handleException(final String me, final JposException je) {
        // The same exception object is returned, so the caller sees the error code and extended
        // code that the device service set.
        logger.debug(me + " throws JposException errorCode=" + je.getErrorCode() + ", errorCodeExtended=" + je.getErrorCodeExtended(), je);
        return je;
    }

    /**
     * Logs any other Throwable of the device service.
     *
     * @return a JposException E_FAILURE with the throwable as cause, to be thrown by the caller
     */
    protected final JposException handleException(final String me, final Throwable t) {
        logger.error(me + " failed", t);
        // The JposException constructor takes an Exception, so an Error such as OutOfMemoryError
        // is wrapped in a new Exception that carries its message and keeps it as cause.
        return new JposException(JposConst.JPOS_E_FAILURE, me + " failed: " + t, (t instanceof Exception) ? (Exception) t : new Exception(t.getMessage(), t));
    }

    /** A property read from the device service. */
    private interface Getter<R> {
        R get() throws JposException;
    }

    /** A method or setter called on the device service. */
    private interface Action {
        void run() throws JposException;
    }

    /**
     * The logged return line uses the value's toString, so for getState it reads, for example,
     * "getState() returns 2".
     */
    private <R> R get(final String me, final Getter<R> getter) throws JposException {
        logger.traceCall(me);
        try {
            final R ret = getter.get();
            logger.traceReturn(me + " returns " + ret);
            return ret;
        } catch (final JposException je) {
            // JposException must be caught before Throwable, or the service's own error codes
            // would be replaced by E_FAILURE.
            throw handleException(me, je);
        } catch (final Throwable t) {
            throw handleException(me, t);
        }
    }

    /**
     * Every name passed here already ends with ")", so debugCall logs it as it is, for example
     * "claim(timeout=1000) called".
     */
    private void call(final String me, final Action action) throws JposException {
        logger.debugCall(me);
        try {
            action.run();
            // The return is logged only when the action did not throw; otherwise handleException
            // writes the failure instead.
            logger.debugReturn(me);
        } catch (final JposException je) {
            throw handleException(me, je);
        } catch (final Throwable t) {
            throw handleException(me, t);
        }
    }

    @Override public String getCheckHealthText() throws JposException {
        return get("getCheckHealthText()", () -> device.getCheckHealthText());
    }

    @Override public boolean getClaimed() throws JposException {
        return get("getClaimed()", () -> device.getClaimed());
    }

    @Override public boolean getDeviceEnabled() throws JposException {
        return get("getDeviceEnabled()", () -> device.getDeviceEnabled());
    }

    @Override public void setDeviceEnabled(final boolean deviceEnabled) throws JposException {
        call("setDeviceEnabled(" + deviceEnabled + ")", () -> device.setDeviceEnabled(deviceEnabled));
    }

    @Override public String getDeviceServiceDescription() throws JposException {
        return get("getDeviceServiceDescription()", () -> device.getDeviceServiceDescription());
    }

    @Override public int getDeviceServiceVersion() throws JposException {
        return get("getDeviceServiceVersion()", () -> device.getDeviceServiceVersion());
    }

    @Override public boolean getFreezeEvents() throws JposException {
        return get("getFreezeEvents()", () -> device.getFreezeEvents());
    }

    @Override public void setFreezeEvents(final boolean freezeEvents) throws JposException {
        call("setFreezeEvents(" + freezeEvents + ")", () -> device.setFreezeEvents(freezeEvents));
    }

    @Override public String getPhysicalDeviceDescription() throws JposException {
        return get("getPhysicalDeviceDescription()", () -> device.getPhysicalDeviceDescription());
    }

    @Override public String getPhysicalDeviceName() throws JposException {
        return get("getPhysicalDeviceName()", () -> device.getPhysicalDeviceName());
    }

    @Override public int getState() throws JposException {
        return get("getState()", () -> device.getState());
    }

    @Override public void claim(final int timeout) throws JposException {
        call("claim(timeout=" + timeout + ")", () -> device.claim(timeout));
    }

    @Override public void close() throws JposException {
        call("close()", () -> device.close());
    }

    @Override public void checkHealth(final int level) throws JposException {
        call("checkHealth(level=" + level + ")", () -> device.checkHealth(level));
    }

    @Override public void directIO(final int command, final int[] data, final Object object) throws JposException {
        // data is shown with Arrays.toString, so a null array prints "null". object is shown
        // through its own toString.
        call("directIO(command=" + command + ", data=" + Arrays.toString(data) + ", object=" + object + ")", () -> device.directIO(command, data, object));
    }

    @Override public void open(final String logicalName, final EventCallbacks cb) throws JposException {
        // Only the logical name is logged; the callbacks object is handed on without being shown.
        call("open(logicalName=" + logicalName + ")", () -> device.open(logicalName, cb));
    }

    @Override public void release() throws JposException {
        call("release()", () -> device.release());
    }

    @Override public void deleteInstance() throws JposException {
        call("deleteInstance()", () -> device.deleteInstance());
    }

    @Override public int getCapPowerReporting() throws JposException {
        return get("getCapPowerReporting()", () -> device.getCapPowerReporting());
    }

    @Override public int getPowerNotify() throws JposException {
        return get("getPowerNotify()", () -> device.getPowerNotify());
    }

    @Override public void setPowerNotify(final int powerNotify) throws JposException {
        call("setPowerNotify(" + powerNotify + ")", () -> device.setPowerNotify(powerNotify));
    }

    @Override public int getPowerState() throws JposException {
        return get("getPowerState()", () -> device.getPowerState());
    }

    @Override public boolean getCapStatisticsReporting() throws JposException {
        return get("getCapStatisticsReporting()", () -> device.getCapStatisticsReporting());
    }

    @Override public boolean getCapUpdateStatistics() throws JposException {
        return get("getCapUpdateStatistics()", () -> device.getCapUpdateStatistics());
    }

    @Override public void resetStatistics(final String statisticsBuffer) throws JposException {
        call("resetStatistics(" + statisticsBuffer + ")", () -> device.resetStatistics(statisticsBuffer));
    }

    @Override public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
        // The buffer is logged before the call, so the statistics that the service writes into it
        // do not appear in the log.
        call("retrieveStatistics(" + Arrays.toString(statisticsBuffer) + ")", () -> device.retrieveStatistics(statisticsBuffer));
    }

    @Override public void updateStatistics(final String statisticsBuffer) throws JposException {
        call("updateStatistics(" + statisticsBuffer + ")", () -> device.updateStatistics(statisticsBuffer));
    }

    @Override public boolean getCapCompareFirmwareVersion() throws JposException {
        return get("getCapCompareFirmwareVersion()", () -> device.getCapCompareFirmwareVersion());
    }

    @Override public boolean getCapUpdateFirmware() throws JposException {
        return get("getCapUpdateFirmware()", () -> device.getCapUpdateFirmware());
    }

    @Override public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        // The result array is filled by the service after this log line is written, so the
        // comparison result is not logged.
        call("compareFirmwareVersion(" + firmwareFileName + ")", () -> device.compareFirmwareVersion(firmwareFileName, result));
    }

    @Override public void updateFirmware(final String firmwareFileName) throws JposException {
        call("updateFirmware(" + firmwareFileName + ")", () -> device.updateFirmware(firmwareFileName));
    }
}

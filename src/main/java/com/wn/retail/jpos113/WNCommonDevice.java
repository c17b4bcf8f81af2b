package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * The JavaPOS 1.13 side of a device service: state, open and close, claim, enable, the event queue
 * with its delivery thread, FreezeEvents, power reporting, checkHealth, directIO and the
 * statistics and firmware members. The device dependent part is reached through the abstractions
 * that a subclass returns from {@link #getCommon()}, {@link #getFirmware()} and
 * {@link #getStatistics()}.
 */
public abstract class WNCommonDevice {

    /** Version of the JavaPOS 1.13 services. */
    private static final int DEVICE_SERVICE_VERSION = 1013000;

    /** The directIO command that hands back the public directIO calls in a {@link List} passed as object. */
    private static final int DIRECTIO_GET_PUBLIC_CALLS = 999;

    private final WNLogger logger;
    private EventCallbacks eventCallbacks = null;
    private volatile int state = JposConst.JPOS_S_CLOSED;
    private boolean claimed = false;
    private volatile boolean deviceEnabled = false;
    private int powerNotify = JposConst.JPOS_PN_DISABLED;
    private volatile int powerState = JposConst.JPOS_PS_UNKNOWN;
    private String checkHealthText = "";

    /** Events not yet delivered; also the lock of freezeEvents and eventThread. */
    private final LinkedList<QueuedEvent> eventQueue = new LinkedList<QueuedEvent>();
    private boolean freezeEvents = false;
    /** The thread that delivers the events while the device is open. */
    private Thread eventThread = null;

    protected WNCommonDevice(final WNLogger logger) {
        this.logger = logger;
    }

    protected WNLogger getLogger() {
        return logger;
    }

    protected abstract ICommon getCommon();

    protected abstract IOutputDevice getOutputDevice();

    protected abstract IInputDevice getInputDevice();

    protected abstract IFirmware getFirmware();

    protected abstract IStatistics getStatistics();

    /** @return the class that the DeviceServiceDescription names */
    protected abstract Class<?> getClassForDeviceServiceVersionDetermination();

    /** @throws JposException E_CLOSED if the device is not open */
    protected void checkIsOpen() throws JposException {
        if (state == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "device is not open");
        }
    }

    /** @throws JposException E_NOTCLAIMED if the device is not claimed */
    protected void checkIsClaimed() throws JposException {
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device is not claimed");
        }
    }

    /** @throws JposException E_DISABLED if the device is not enabled */
    protected void checkIsEnabled() throws JposException {
        if (!deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "device is not enabled");
        }
    }

    // // EVENTS ///////////////////////////

    protected void addStatusUpdateEventToQueue(final int status) {
        addStatusUpdateEventToQueue(status, null);
    }

    /**
     * Queues a StatusUpdateEvent. A JPOS_SUE_POWER_* status also sets PowerState.
     *
     * @param additionalData handed to the pre and post delivery of the event
     */
    protected void addStatusUpdateEventToQueue(final int status, final Object additionalData) {
        if (status >= JposConst.JPOS_SUE_POWER_ONLINE && status <= JposConst.JPOS_SUE_POWER_OFF_OFFLINE) {
            powerState = status;
        }
        queue(new StatusUpdateEvent(eventCallbacks.getEventSource(), status), additionalData);
    }

    protected void addDirectIOEventToQueue(final int eventNumber, final int data, final Object object) {
        queue(new DirectIOEvent(eventCallbacks.getEventSource(), eventNumber, data, object), null);
    }

    private void queue(final JposEvent event, final Object additionalData) {
        synchronized (eventQueue) {
            eventQueue.add(new QueuedEvent(event, additionalData));
            eventQueue.notifyAll();
        }
    }

    /** Body of the delivery thread: delivers the queued events in order while events are not frozen. */
    private void deliverEvents() {
        while (true) {
            final QueuedEvent next;
            synchronized (eventQueue) {
                while (eventThread == Thread.currentThread() && (freezeEvents || eventQueue.isEmpty())) {
                    try {
                        eventQueue.wait();
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
                if (eventThread != Thread.currentThread()) {
                    return;
                }
                next = eventQueue.removeFirst();
            }
            if (next.event instanceof StatusUpdateEvent) {
                final StatusUpdateEvent sue = (StatusUpdateEvent) next.event;
                getCommon().preEventDelivery(sue, next.additionalData);
                eventCallbacks.fireStatusUpdateEvent(sue);
                getCommon().postEventDelivery(sue, next.additionalData);
            } else {
                final DirectIOEvent dioe = (DirectIOEvent) next.event;
                getCommon().preEventDelivery(dioe, next.additionalData);
                eventCallbacks.fireDirectIOEvent(dioe);
                getCommon().postEventDelivery(dioe, next.additionalData);
            }
        }
    }

    private static final class QueuedEvent {
        private final JposEvent event;
        private final Object additionalData;

        private QueuedEvent(final JposEvent event, final Object additionalData) {
            this.event = event;
            this.additionalData = additionalData;
        }
    }

    // // BASE SERVICE ///////////////////////////

    public void open(final String logicalName, final EventCallbacks cb) throws JposException {
        getCommon().open(logicalName, new OSServiceConfiguration(logicalName));
        eventCallbacks = cb;
        synchronized (eventQueue) {
            eventQueue.clear();
            eventThread = new Thread(this::deliverEvents, "events of " + logicalName);
            eventThread.setDaemon(true);
            eventThread.start();
        }
        state = JposConst.JPOS_S_IDLE;
    }

    public void close() throws JposException {
        checkIsOpen();
        if (deviceEnabled) {
            setDeviceEnabled(false);
        }
        getCommon().close();
        synchronized (eventQueue) {
            eventThread = null;
            eventQueue.clear();
            freezeEvents = false;
            eventQueue.notifyAll();
        }
        claimed = false;
        powerNotify = JposConst.JPOS_PN_DISABLED;
        checkHealthText = "";
        state = JposConst.JPOS_S_CLOSED;
    }

    public void claim(final int timeout) throws JposException {
        checkIsOpen();
        getCommon().claim(timeout);
        claimed = true;
    }

    public void release() throws JposException {
        checkIsOpen();
        getCommon().release();
        claimed = false;
    }

    public boolean getClaimed() throws JposException {
        checkIsOpen();
        return claimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        checkIsOpen();
        return deviceEnabled;
    }

    public void setDeviceEnabled(final boolean enable) throws JposException {
        checkIsOpen();
        if (enable && !deviceEnabled) {
            // set first: the events that enabling brings may reach the application before it returns
            deviceEnabled = true;
            try {
                getCommon().setDeviceEnabledTrue(powerNotify == JposConst.JPOS_PN_ENABLED);
            } catch (final JposException je) {
                deviceEnabled = false;
                throw je;
            }
        } else if (!enable && deviceEnabled) {
            getCommon().setDeviceEnabledFalse();
            deviceEnabled = false;
            powerState = JposConst.JPOS_PS_UNKNOWN;
        }
    }

    public int getState() {
        return state;
    }

    public void checkHealth(final int level) throws JposException {
        checkIsOpen();
        checkIsEnabled();
        switch (level) {
            case JposConst.JPOS_CH_INTERNAL:
                checkHealthText = getCommon().checkHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                checkHealthText = getCommon().checkHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:
                checkHealthText = getCommon().checkHealthInteractive();
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth: invalid level " + level);
        }
    }

    public String getCheckHealthText() throws JposException {
        checkIsOpen();
        return checkHealthText;
    }

    /**
     * Command 999 adds the public directIO calls as {@link DirectIOCommandDescriptor}s to the
     * {@link List} passed as object; every other command goes to the device.
     */
    @SuppressWarnings("unchecked")
    public void directIO(final int command, final int[] data, final Object object) throws JposException {
        checkIsOpen();
        if (command != DIRECTIO_GET_PUBLIC_CALLS) {
            getCommon().directIO(command, data, object);
        } else if (object instanceof List) {
            ((List<Object>) object).addAll(getCommon().directIO999());
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(999): object must be a java.util.List");
        }
    }

    public String getPhysicalDeviceName() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceName();
    }

    public String getPhysicalDeviceDescription() throws JposException {
        checkIsOpen();
        return getCommon().getPhysicalDeviceDescription();
    }

    public String getDeviceServiceDescription() {
        return "JavaPOS 1.13 device service " + getClassForDeviceServiceVersionDetermination().getName();
    }

    public int getDeviceServiceVersion() {
        return DEVICE_SERVICE_VERSION;
    }

    public boolean getFreezeEvents() throws JposException {
        checkIsOpen();
        synchronized (eventQueue) {
            return freezeEvents;
        }
    }

    /** While events are frozen they stay in the queue; unfreezing delivers them in order. */
    public void setFreezeEvents(final boolean freeze) throws JposException {
        checkIsOpen();
        synchronized (eventQueue) {
            freezeEvents = freeze;
            eventQueue.notifyAll();
        }
    }

    // // POWER ///////////////////////////

    public int getCapPowerReporting() throws JposException {
        checkIsOpen();
        return getCommon().getCapPowerReporting();
    }

    public int getPowerNotify() throws JposException {
        checkIsOpen();
        return powerNotify;
    }

    /** @throws JposException E_ILLEGAL while the device is enabled */
    public void setPowerNotify(final int powerNotify) throws JposException {
        checkIsOpen();
        if (deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "PowerNotify can only be set while the device is disabled");
        }
        this.powerNotify = powerNotify;
    }

    public int getPowerState() throws JposException {
        checkIsOpen();
        return powerState;
    }

    // // STATISTICS AND FIRMWARE ///////////////////////////

    public boolean getCapStatisticsReporting() throws JposException {
        checkIsOpen();
        return getStatistics().getCapStatisticsReporting();
    }

    public boolean getCapUpdateStatistics() throws JposException {
        checkIsOpen();
        return getStatistics().getCapUpdateStatistics();
    }

    public void resetStatistics(final String statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().resetStatistics(statisticsBuffer);
    }

    public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().retrieveStatistics(statisticsBuffer);
    }

    public void updateStatistics(final String statisticsBuffer) throws JposException {
        checkIsOpen();
        getStatistics().updateStatistics(statisticsBuffer);
    }

    public boolean getCapCompareFirmwareVersion() throws JposException {
        checkIsOpen();
        return getFirmware().getCapCompareFirmwareVersion();
    }

    public boolean getCapUpdateFirmware() throws JposException {
        checkIsOpen();
        return getFirmware().getCapUpdateFirmware();
    }

    public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        checkIsOpen();
        getFirmware().compareFirmwareVersion(firmwareFileName, result);
    }

    public void updateFirmware(final String firmwareFileName) throws JposException {
        checkIsOpen();
        getFirmware().updateFirmware(firmwareFileName);
    }

    // // ABSTRACTIONS ///////////////////////////

    /** The device dependent members that every device service has. */
    public interface ICommon {
        int getCapPowerReporting();

        void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException;

        void setDeviceEnabledFalse() throws JposException;

        String getPhysicalDeviceDescription() throws JposException;

        String getPhysicalDeviceName() throws JposException;

        void open(String logicalDeviceName, OSServiceConfiguration oSServiceConfiguration) throws JposException;

        void close() throws JposException;

        void claim(int timeout) throws JposException;

        void release() throws JposException;

        String checkHealthInternal() throws JposException;

        String checkHealthExternal() throws JposException;

        String checkHealthInteractive() throws JposException;

        /** @return the public directIO calls of the device */
        List<DirectIOCommandDescriptor> directIO999();

        void directIO(int command, int[] data, Object object) throws JposException;

        /** Runs just before the event reaches the application. */
        void preEventDelivery(StatusUpdateEvent event, Object additionalData);

        /** Runs just after the event reached the application. */
        void postEventDelivery(StatusUpdateEvent event, Object additionalData);

        void preEventDelivery(DirectIOEvent event, Object additionalData);

        void postEventDelivery(DirectIOEvent event, Object additionalData);
    }

    /** The members of output devices (none of them is used by the services here). */
    public interface IOutputDevice {
    }

    /** The members of input devices (none of them is used by the services here). */
    public interface IInputDevice {
    }

    /** The firmware members. */
    public interface IFirmware {
        boolean getCapCompareFirmwareVersion();

        boolean getCapUpdateFirmware();

        void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException;

        void updateFirmware(String firmwareFileName) throws JposException;
    }

    /** The statistics members. */
    public interface IStatistics {
        boolean getCapStatisticsReporting();

        boolean getCapUpdateStatistics();

        void resetStatistics(String statisticsBuffer) throws JposException;

        void retrieveStatistics(String[] statisticsBuffer) throws JposException;

        void updateStatistics(String statisticsBuffer) throws JposException;
    }

    /** A device without output. */
    public static class NonFunctionalOutputDevice implements IOutputDevice {
    }

    /** A device without input. */
    public static class NonFunctionalInputDevice implements IInputDevice {
    }

    /** A device without firmware update: the capabilities are false and the methods fail with E_ILLEGAL. */
    public static class NonFunctionalFirmwareDevice implements IFirmware {
        @Override
        public boolean getCapCompareFirmwareVersion() {
            return false;
        }

        @Override
        public boolean getCapUpdateFirmware() {
            return false;
        }

        @Override
        public void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
            throw notSupported("compareFirmwareVersion");
        }

        @Override
        public void updateFirmware(final String firmwareFileName) throws JposException {
            throw notSupported("updateFirmware");
        }
    }

    /** A device without statistics: the capabilities are false and the methods fail with E_ILLEGAL. */
    public static class NonFunctionalStatisticsDevice implements IStatistics {
        @Override
        public boolean getCapStatisticsReporting() {
            return false;
        }

        @Override
        public boolean getCapUpdateStatistics() {
            return false;
        }

        @Override
        public void resetStatistics(final String statisticsBuffer) throws JposException {
            throw notSupported("resetStatistics");
        }

        @Override
        public void retrieveStatistics(final String[] statisticsBuffer) throws JposException {
            throw notSupported("retrieveStatistics");
        }

        @Override
        public void updateStatistics(final String statisticsBuffer) throws JposException {
            throw notSupported("updateStatistics");
        }
    }

    private static JposException notSupported(final String method) {
        return new JposException(JposConst.JPOS_E_ILLEGAL, method + " is not supported by this device");
    }

    /** Helpers of the services and their device layers. */
    public static final class Util {

        /** The property of the jpos.xml entry that names the device adapter class. */
        public static final String PROP_DEVICE_ADAPTER_CLASS = "deviceAdapterClass";

        private Util() {
        }

        /** @return true unless both arrays are null or hold the same bytes */
        public static boolean arrayIsDifferent(final byte[] a, final byte[] b) {
            return !Arrays.equals(a, b);
        }

        /** @return a copy of the array, or null for null */
        public static byte[] getArrayCopyOf(final byte[] array) {
            return (array == null) ? null : array.clone();
        }

        /**
         * Creates the device adapter that the property {@value #PROP_DEVICE_ADAPTER_CLASS} of the
         * jpos.xml entry names.
         *
         * @param type the type the adapter must have
         * @param entry the jpos.xml entry of the logical name
         * @return the new adapter
         * @throws JposException E_NOSERVICE if the class cannot be created or has another type
         */
        public static <T> T instantiateDeviceAdapter(final Class<T> type, final JposEntry entry) throws JposException {
            final String className = String.valueOf(entry.getPropertyValue(PROP_DEVICE_ADAPTER_CLASS)).trim();
            final Object adapter;
            try {
                adapter = Class.forName(className).newInstance();
            } catch (final ReflectiveOperationException e) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot create the device adapter '" + className
                        + "' that the property " + PROP_DEVICE_ADAPTER_CLASS + " names: " + e, e);
            }
            if (!type.isInstance(adapter)) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "device adapter " + className + " is no " + type.getName());
            }
            return type.cast(adapter);
        }
    }
}

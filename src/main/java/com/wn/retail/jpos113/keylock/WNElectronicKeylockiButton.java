package com.wn.retail.jpos113.keylock;

import com.wn.retail.dal.skh300.ibutton.config.Configuration;
import com.wn.retail.dal.skh300.ibutton.fwapi.FwApiFactory;
import com.wn.retail.dal.skh300.ibutton.fwapi.IFwApi;
import com.wn.retail.dal.skh300.ibutton.fwapi.io.IIOAdapter;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * The adapter is needed to forward the received calls from the keylock toolkit to the hardware.<br>
 * There MUST be no duplication of the toolkit logic in the adapter.<p>
 * 
 */
public final class WNElectronicKeylockiButton implements IWNKeylockDeviceAdapter {
    
    /** The svn revision of the last commit */
    public static final String SVN_REVISION = "$Revision: 13835 $";
    /** The svn date of the last commit */
    public static final String SVN_DATE = "$LastChangedDate:: 2013-12-05 10:52:16#$";

    /* * * * * * * * * * *  MEMBERS    * * * * * * * * * */

    /** Set via setWNKeylockBackReference(). */
    private WNKeylock.BackReference wnKeylock;

    /** Wraps around the keylock toolkit on adapter.enable() */
    private WNKeylockReference wnKeylockReference = null;

    /** Relays events to the keylock references which again relay the events to the correct toolkits. */
    private EventHandler eventHandler = new EventHandler();

    /** The API class for the hardware access */
    private IFwApi device = null;

    /**
     * This is the number of ints returned by directIO command 1. It is 8 when showCompleteKey is
     * true and 6 otherwise, and it is set in openDeviceSpecific.
     */
    private int keyLength;
    
    /* * * * * * * * * *  METHODS    * * * * * * * * * */
    
    /** {@inheritDoc} */
    @Override
	public void setWNKeylockBackReference(WNKeylock.BackReference keylock) {
        this.wnKeylock = keylock;
    }

    /** @return 0 (there are no positions at all) */
    @Override
	public int getPositionCount() {
        return 0; // for electronic keylocks, the key position is not used
    }

    /** {@inheritDoc} */
    @Override
	public void openDeviceSpecific(String logicalName, OSServiceConfiguration deviceConfiguration) throws JposException {
        Configuration config = new Configuration();
        // Each unset option falls back to a default here: a polling interval of 200, no complete
        // key, and the JavaPOS logging adapter.
        config.set(Configuration.PROP_POLLING_INTERVAL, deviceConfiguration.getOptionalValue("pollingInterval", "200"));
        config.set(Configuration.PROP_SHOW_COMPLETE_KEY, deviceConfiguration.getOptionalValue("showCompleteKey", "false"));
        config.setLoggingAdapter(deviceConfiguration.getOptionalValue("LoggingAdapter",
                "com.wn.retail.dal.skh300.ibutton.logging.LoggingAdapterJpos"));
        // This only decides how many ints of the key directIO exposes. For example, with
        // showCompleteKey=true the caller gets 8 values.
        if (config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, false)) {
            keyLength = 8;
        } else {
            keyLength = 6;
        }
        device = FwApiFactory.getInstance(config);
    }

    /** {@inheritDoc} */
    @Override
	public void closeDeviceSpecific() throws JposException {
    }

    /** {@inheritDoc} */
    @Override
	public void enableDeviceSpecific(boolean powerNotifyEnabled) throws JposException {
        try{
            this.wnKeylockReference = new WNKeylockReference(wnKeylock, powerNotifyEnabled);
            eventHandler.addToolkit(wnKeylockReference);
            device.addEventListener(eventHandler);
            // Opened after registering, so the first poll of a starting device reaches this toolkit.
            device.open();
            // This runs after registering, so a re-enabled toolkit gets the current power state
            // and key without waiting for the next hardware event.
            eventHandler.resendEvents();
        }catch(JposException je) {
            wnKeylock.trace_User_Exception("Could not open the device!", je);
            // remove the event handlers in case of an error
            eventHandler.removeToolkit(wnKeylockReference);
            device.removeEventListener(eventHandler);
            // Cached values are cleared only if the port really ended up closed. Otherwise they
            // still describe the device and are kept for the next resend.
            if (device.getIOState() == IIOAdapter.PortState.CLOSED) {
                eventHandler.resetLastKnown();
            }
            throw je;
        }
    }

    /** {@inheritDoc} */
    @Override
	public void disableDeviceSpecific() throws JposException {
        try{
            device.close();
            device.removeEventListener(eventHandler);
            eventHandler.removeToolkit(wnKeylockReference);
            // The same rule as on a failed enable: stale power and key values are dropped only
            // when the port is closed.
            if (device.getIOState() == IIOAdapter.PortState.CLOSED) {
                eventHandler.resetLastKnown();
            }
        }catch(JposException je) {
            wnKeylock.trace_User_Exception("Could not close the device!", je);
            throw je;
        }
    }

    /** {@inheritDoc} */
    @Override
	public int getCapPowerReporting() {
        return JposConst.JPOS_PR_STANDARD;
    }

    /** {@inheritDoc} */
    @Override
	public String getPhysicalDeviceDescription() {
        return "Electronic Keylock SKH301-001 iButton key reader";
    }

    /** {@inheritDoc} */
    @Override
	public String getPhysicalDeviceName() {
        return "Electronic Keylock iButton";
    }

    /** {@inheritDoc} */
    @Override
	public String checkHealthInternal() throws JposException {
        return parseAndReturnVersionString();
    }

    /** {@inheritDoc} */
    @Override
	public String checkHealthExternal() throws JposException {
        return parseAndReturnVersionString();
    }

    /** Interactive checkhealth is not supported */
    @Override
	public String checkHealthInteractive() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Interactive checkhealth not supported!");
    }

    /** {@inheritDoc} */
    @Override
	public List<DirectIOCommandDescriptor> getAllPublicDirectIOCalls() {
        List<DirectIOCommandDescriptor> ret = new ArrayList<DirectIOCommandDescriptor>();
        // This advertises command 1 with a data array sized to the current keyLength, so it should
        // be called after openDeviceSpecific.
        ret.add(new DirectIOCommandDescriptor(1,"Get key number as int[]", new int[keyLength], null));
        return ret;
    }

    /** {@inheritDoc} */
    @Override
	public void directIO(int command, int[] data, Object object) throws JposException {
        // directIO requires an opened and enabled device, because device.open() is called only in
        // enableDeviceSpecific.
        wnKeylock.checkIsOpen();
        wnKeylock.checkIsEnabled();
        switch (command) {
            case 1:{
                DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, keyLength, wnKeylock.logger());
                try{
                    byte[] keyData = device.doReadKeyValue();
                    int[] keyDataInt = WNKeylock.convertKeycodeByteToIntArray(keyData);
                    // Only the first keyLength values are copied. Both the converted key and the
                    // caller's data array must hold at least keyLength ints.
                    System.arraycopy(keyDataInt, 0, data, 0, keyLength);
                }catch (JposException je) {
                    String errMsg = "directIO(command=" + command + ") failed: '" + je.getMessage() + "'";
                    wnKeylock.trace_User_Exception(errMsg, je);
                    throw new JposException(JposConst.JPOS_E_FAILURE, errMsg, je);
                }
                break;
            }
            default:{
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "this directIO cmd is not supported by this device / device service");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
	public boolean isElectronicKeylock() {
        return true;
    }

    /* * * * * * * * * * * *  IMPLEMENTATION METHODS   * * * * * * * * * * * */

    private String parseAndReturnVersionString() throws JposException {
        // The firmware version must contain at least one ';'. For example, "A;B" yields "Hardware
        // version = A, Software version = B", and any fields after the second are ignored.
        String[] version = device.doGetVersion().split(";");
        return "Hardware version = " + version[0] + ", Software version = " + version[1];
    }

    /* * * * * * * * * * * * *  NESTED CLASSES   * * * * * * * * * * * * * */

    private class WNKeylockReference {
        private final WNKeylock.BackReference wnKeylock;
        private final boolean powerNotifyEnabled;
        /**
         * -1 is not a JavaPOS power state, so the first report always differs and is always
         * relayed.
         */
        private int lastPowerStatus = -1;
        private byte[] lastKeyValue = null;

        private WNKeylockReference(WNKeylock.BackReference wnKeylock, boolean powerNotifyEnabled) {
            this.wnKeylock = wnKeylock;
            this.powerNotifyEnabled = powerNotifyEnabled;
        }

        private synchronized void powerStateChanged(int powerState) {
            StringBuffer traceMessage = new StringBuffer("WNKeylockReference.powerStateChanged(").append(powerState).append("): ");
            if (powerNotifyEnabled) {
                // A power state is relayed only when it differs from the last one sent to this
                // toolkit, so the replay from resendEvents produces no duplicates.
                if (powerState != lastPowerStatus) {
                    traceMessage.append("powerState changed and relayed to the WNKeylock toolkit");
                    wnKeylock.addStatusUpdateEvent(powerState);
                    this.lastPowerStatus = powerState;
                }else {
                    traceMessage.append("powerState unchanged, so nothing is done");
                }
            }else {
                traceMessage.append("do nothing since powerNotification is disabled");
            }
            wnKeylock.trace_User_Event(traceMessage.toString());
        }

        public synchronized void keyChanged(byte[] keyValue) {
            StringBuffer traceMessage = new StringBuffer("WNKeylockReference.keyChanged(").append(
                    ByteArrayConverter.byteArrayToHexString(keyValue)).append("): ");
            // The key is relayed only when it differs from the last value sent to this toolkit.
            // That value is stored afterwards for the next comparison.
            if (WNCommonDevice.Util.arrayIsDifferent(keyValue, lastKeyValue)) {
                traceMessage.append("key value changed and relayed to the WNKeylock toolkit");
                wnKeylock.electronicKeyValueChanged(keyValue);
                lastKeyValue = WNCommonDevice.Util.getArrayCopyOf(keyValue);
            }
            wnKeylock.trace_User_Event(traceMessage.toString());
        }
    }

    /** Event handler that is called by the firmware API and relays to the correct references */
    private static class EventHandler implements IFwApi.IiButtonEventListener {
        // the following attributes are static because all event handlers should be notified if ANY iButton event is received;
        // so they are used under the lock of the class, that all event handlers share

        /** All references are needed for broadcasting events. A simple list keeps the order of elements for the event
         * notification order. */
        private static List keylockReferences = new ArrayList();

        /** Attribute used if a new toolkit was re-enabled and needs the correct power state. */
        private static int lastKnownPowerState = JposConst.JPOS_PS_UNKNOWN;

        /** Attribute used if a new toolkit was re-enabled and needs the correct electronic key. Stored as byte array, since it can
         * be transmitted to a toolkit by giving the array directly. */
        private static byte[] lastKnownElectronicKey = null;

        /** Adds a WNKeylockReference to which it relays the events. */
        public void addToolkit(WNKeylockReference keylockReference) {
            synchronized (EventHandler.class) {
                keylockReferences.add(keylockReference);
            }
        }

        /** Removes the given WNKeylockReference from the event relay list. */
        public void removeToolkit(WNKeylockReference keylockReference) {
            synchronized (EventHandler.class) {
                keylockReferences.remove(keylockReference);
            }
        }

        /** {@inheritDoc} */
        @Override
		public void powerStateChanged(int powerState) {
            synchronized (EventHandler.class) {
                Iterator i = keylockReferences.iterator();
                while (i.hasNext()) {
                    ((WNKeylockReference) i.next()).powerStateChanged(powerState);
                }
                // The state is stored after relaying so that it can be replayed to toolkits enabled
                // later. JPOS_PS_UNKNOWN stored here is never replayed.
                lastKnownPowerState = powerState;
            }
        }

        /** {@inheritDoc} */
        @Override
		public void keyChanged(byte[] keyValue) {
            synchronized (EventHandler.class) {
                Iterator i = keylockReferences.iterator();
                while (i.hasNext()) {
                    ((WNKeylockReference) i.next()).keyChanged(keyValue);
                }
                // The last key is remembered only after every reference has been notified;
                // resendEvents hands it to references enabled later.
                lastKnownElectronicKey = WNCommonDevice.Util.getArrayCopyOf(keyValue);
            }
        }

        /** Resends all events so that the newly opened toolkit works with the actual state of the device */
        public void resendEvents() {
            synchronized (EventHandler.class) {
                Iterator i = keylockReferences.iterator();
                // Every registered reference gets the replay, not just the new one. References that
                // already hold these values ignore them, because they drop repeats of their last power
                // state and key.
                while (i.hasNext()) {
                    WNKeylockReference ref = (WNKeylockReference) i.next();
                    // Power is replayed only once a real state has been reported, but the key is
                    // replayed even when none is known yet.
                    if (lastKnownPowerState != JposConst.JPOS_PS_UNKNOWN) {
                        ref.powerStateChanged(lastKnownPowerState);
                    }
                    ref.keyChanged(lastKnownElectronicKey);
                }
            }
        }

        /** Resets attributes for last known things. This should be done for example if the {@link IIOAdapter} was closed. This
         * prevents from re-sending "stale" values which are no longer actual. */
        public void resetLastKnown() {
            synchronized (EventHandler.class) {
                lastKnownElectronicKey = null;
                lastKnownPowerState = JposConst.JPOS_PS_UNKNOWN;
            }
        }
    }
}
